// Stand-in for the Baidu map SDK, which no registry serves: only the members this app calls (no-op).
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    public static void initialize(Context context) {
    }
}
