/*
 * Wraps android.util.Log at the info, error, debug and verbose levels. The static methods take a
 * tag on every call, while the instance methods use the tag fixed at construction. Every method
 * goes through the same flag.
 */
package com.qualazo.Bobantang.widget;

import android.util.Log;

public class LogController {
    private final String TAG;
    /**
     * Because this is a compile-time constant, setting it to false silences every method in the
     * class at once.
     */
    private static final boolean isLog = true;

    public LogController(String TAG) {
        this.TAG = TAG;
    }
    public static void toLogi(String TAG, String string){
        if(isLog) Log.i(TAG, string);
    }
    public static void toLoge(String TAG, String string){
        if(isLog) Log.e(TAG, string);

    }
    public static void toLogd(String TAG, String string){
        if(isLog) Log.d(TAG, string);

    }
    public static void toLogv(String TAG, String string){
        if(isLog) Log.v(TAG, string);
    }
    public  void toLogi(String string){
        if(isLog) Log.i(TAG, string);
    }
    public  void toLoge(String string){
        if(isLog) Log.e(TAG, string);

    }
    public  void toLogd(String string){
        if(isLog) Log.d(TAG, string);
    }
    public  void toLogv(String string){
        if(isLog) Log.v(TAG, string);
    }

}
