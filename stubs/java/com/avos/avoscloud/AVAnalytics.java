// Stand-in for the AVOS Cloud analytics library, which no registry serves: only the members this app calls (no-ops).
package com.avos.avoscloud;

import android.content.Context;
import android.content.Intent;

public class AVAnalytics {

    public static void trackAppOpened(Intent intent) {
    }

    public static void onPause(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onFragmentStart(String pageName) {
    }

    public static void onFragmentEnd(String pageName) {
    }
}
