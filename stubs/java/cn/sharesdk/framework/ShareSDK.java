// Stand-in for the ShareSDK library, which no registry serves: only the members this app calls (no-ops).
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static void initSDK(Context context) {
    }

    public static void stopSDK(Context context) {
    }
}
