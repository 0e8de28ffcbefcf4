/*
 * Holds one process-wide Context in a static field, so getContext returns null until setContext
 * has been called.
 */
package com.prironor.photopicker;

import android.content.Context;

public class PhotoPickerApplication {

    private static Context context;

    public static void setContext(Context appContext) {
        context = appContext;
    }

    public static Context getContext(){
        return context;
    }

}
