/*
 * Checks the main screen: each of its four tabs shows one matching fragment, Back only asks for a
 * second press, and the start-up notice obeys the seen and "don't remind" choices kept in S. Each
 * test signs out and clears S first, so no earlier choice hides a notice. notice() starts the app
 * and reports any new dialog, and updateTips changes the server's notice row between starts.
 */
package com.qualazo.Bobantang;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.qualazo.Bobantang.Activity.MainActivity;
import com.qualazo.Bobantang.Base.S;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.Fragment.BusFragment;
import com.qualazo.Bobantang.Fragment.CampusToolsFragment;
import com.qualazo.Bobantang.Fragment.InfoFragment;
import com.qualazo.Bobantang.Fragment.UserFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The main screen's tabs, the notice from updateTips and Back. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Before
    public void setUp() {
        Utils.accountSignOut();
        S.clear(RuntimeEnvironment.getApplication());
    }

    @Test
    public void tabsShowTheirFragmentsAndBackAsksForASecondPress() throws Exception {
        MainActivity activity = AppHost.start();
        ViewGroup tabs = activity.findViewById(R.id.main_bottomNavigation);
        assertEquals(Arrays.asList("出行", "工具", "资讯", "我"), AppHost.texts(tabs));
        List<Class<?>> shown = Arrays.asList(BusFragment.class, CampusToolsFragment.class, InfoFragment.class, UserFragment.class);
        // Tabs are clicked out of order (3, 1, 2, 0), so each check proves the click switched the
        // fragment and did not just keep the previous tab's.
        for (int tab : new int[]{3, 1, 2, 0}) {
            tabs.getChildAt(tab).performClick();
            AppHost.waitUntil(() -> true);
            List<Class<?>> visible = new ArrayList<>();
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                // Only the four tab fragments are counted, so other fragments the manager holds
                // don't matter; exactly the clicked tab's fragment must be visible.
                if (fragment.isVisible() && shown.contains(fragment.getClass())) {
                    visible.add(fragment.getClass());
                }
            }
            assertEquals(Collections.singletonList(shown.get(tab)), visible);
        }
        // a second press within 2 s would end the process
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // One Back press only shows SECOND_PRESS_EXIT and leaves the activity running.
        assertEquals(Utils.SECOND_PRESS_EXIT, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    /** Starts the app and returns its notice dialog, or null when none shows. */
    private static AlertDialog notice() throws Exception {
        // Dialogs are counted before the start, so a dialog from an earlier start is not taken for
        // a new one; if none shows, the wait ends after 2.5 s.
        int shown = ShadowDialog.getShownDialogs().size();
        AppHost.start();
        AppHost.waitUntil(() -> ShadowDialog.getShownDialogs().size() > shown, 2500);
        return ShadowDialog.getShownDialogs().size() > shown ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    private static void updateTips(String set) throws Exception {
        // Sends a modify request for row ID 1 of updateTips to the server named by the bbt.server
        // property; opening and closing the stream sends it, and the body is never read.
        URL url = new URL(System.getProperty("bbt.server") + "/api/protype.php?table=updateTips&method=modify&data="
                + URLEncoder.encode("{\"ID\":1}", "UTF-8") + "&set=" + URLEncoder.encode(set, "UTF-8"));
        url.openStream().close();
    }

    @Test
    public void noticeShowsUntilTheUserHasSeenIt() throws Exception {
        AlertDialog dialog = notice();
        assertTrue(dialog.isShowing());
        assertEquals(Arrays.asList("新功能上线", "失物招领现在可以上传图片啦，快去看看吧！", "去看看", "我知道了"),
                AppHost.texts(dialog.getWindow().getDecorView()));
        // a screen closed before its notice came shows none
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class);
        // The destroy is posted before create runs, so it executes right after creation and before
        // the notice could arrive; the wait must then time out with the first notice still the
        // latest dialog.
        new Handler(Looper.getMainLooper()).post(closed::destroy);
        closed.create();
        assertFalse(AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != dialog, 2500));
        // Confirming marks the notice as seen, so the next start shows none.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.waitUntil(() -> !dialog.isShowing()));
        assertNull(notice());

        // an update notice comes back until "don't remind" is ticked
        S.clear(RuntimeEnvironment.getApplication());
        // Type 1 with version 2 makes the server's notice an update notice; the finally block sets
        // type 2 with version 1 again.
        updateTips("{\"type\":1,\"version\":2}");
        try {
            // Confirming without ticking message_notice still lets the next start show a notice;
            // ticking it and then confirming stops it.
            notice().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AlertDialog update = notice();
            update.findViewById(R.id.message_notice).performClick();
            update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertNull(notice());
        } finally {
            updateTips("{\"type\":2,\"version\":1}");
        }
    }
}
