/*
 * Shared keys and request codes, so that senders and receivers agree on the same values. It holds
 * intent extra names, a clip-data label, and the integers passed when starting activities for
 * results or when asking for permissions.
 */
package com.selmerex.android;

public class SelmeRexConstant {
    static public String ApplicationId = "YOUR_APPLICATION_ID";
    public static final String TWITTER_KEY = "YOUR_TWITTER_KEY";
    public static final String TWITTER_SECRET = "YOUR_TWITTER_SECRET";
    static public int requestCodeFacebook = 1000;
    static public int requestCodeGoogle = 2000;

    static public int requestTwitter = 140;

    static public int requestCodeAddText = 100;
    static public int requestCodeAddImageFromGallery = 200;
    static public int requestCodeAddImageFromCapture = 300;

    static public String paymentFromPush = "paymentFromPush";
    static public String clipDataDescriptionLabel = "SelmeRex";
    static public String mainActivityClipItemRefresh = "ClipItemRefresh";

    /**
     * Boolean intent extra key that tells MainActivityMaterial it was opened from a share.
     */
    static public String isSharingToSelmerex = "isSharingToSelmerex";
    static public String isLogin = "isLogin";

    /**
     * Passed to StaticMethods.isStoragePermissionGranted by the share screen and the clip detail
     * screen.
     */
    static public int requestCodeGrantPermissionToDownloadFile = 100;
    static public int requestCodeGrantPermissionToPreviewFile = 200;
}
