/*
 * Callback that receives the boolean outcome when DeleteClipItems finishes.
 */
package com.selmerex.android.asynctaskclasses;

public interface AsyncResponse {
    void processFinish(boolean output);
}
