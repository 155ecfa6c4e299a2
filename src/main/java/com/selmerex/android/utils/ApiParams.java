/*
 * Keeps process-wide static settings (a device serial, a device number and a base URL), each read
 * and replaced through static accessors. SetUniqueCode must run before the Base64 and substring
 * accessors, since both read the serial.
 */
package com.selmerex.android.utils;

import android.util.Base64;

public class ApiParams {
    private static String serial;
    private static String deviceNumber;
    private static String url = "https://rest.api.example/v1/";

    public static byte[] GetUniqueCodeBytes(){
        return Base64.decode(GetUniqueCode(), Base64.DEFAULT);
    }
    public static String GetUniqueCode() {
        return serial;
    }
    public static void SetUniqueCode(String serial){
        ApiParams.serial = serial;
    }
    public static String GetDeviceNumber() {
        return deviceNumber;
    }
    public static void SetDeviceNumber(String deviceNumber){
        ApiParams.deviceNumber = deviceNumber;
    }
    /**
     * Returns the serial's characters from index ks up to, but not including, kc; for example, 2
     * and 5 give three characters.
     */
    public static String GetDeviceEncryptionKey(int ks, int kc){
        return GetUniqueCode().substring(ks, kc);
    }

    public static String getUrl() {
        return url;
    }

    public static void setUrl(String url) {
        ApiParams.url = url;
    }
}
