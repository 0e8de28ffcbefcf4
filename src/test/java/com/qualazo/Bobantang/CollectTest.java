/*
 * Covers the favourites screen reached from the fourth bottom tab. open builds CollectActivity
 * from the intent MainActivity records and waits for its loading popup to close. It then returns
 * the news and daily list views through the caller's array. The tests sign in as accounts the
 * server has seeded and check list contents and order, opening an article, removing a favourite,
 * and sending a daily favourite back to MainActivity. Every test starts signed out, so no account
 * carries over between tests.
 */
package com.qualazo.Bobantang;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.qualazo.Bobantang.Activity.Info.ArticleDetailsActivity;
import com.qualazo.Bobantang.Activity.MainActivity;
import com.qualazo.Bobantang.Activity.User.CollectActivity;
import com.qualazo.Bobantang.Base.MyWebView;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.Fragment.OtherFragment.CollectFragment;
import com.qualazo.Bobantang.data.DailyBean;
import com.qualazo.Bobantang.data.NewsBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CollectTest {
    @Before
    public void signOut() {
        Utils.accountSignOut();
    }

    /** 我 → 收藏: the opened CollectActivity, once the waiting popup has closed; lists[0] news, lists[1] daily. */
    static CollectActivity open(MainActivity main, ListView[] lists) throws Exception {
        ((ViewGroup) main.findViewById(R.id.main_bottomNavigation)).getChildAt(3).performClick();
        // A short fixed pump lets the page switch settle before the collect entry is looked up.
        AppHost.waitUntil(() -> false, 100);
        main.findViewById(R.id.user_collect).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // A started activity is only recorded, so CollectActivity is built by hand from the
        // recorded intent.
        CollectActivity collect = Robolectric.buildActivity(CollectActivity.class, intent).setup().get();
        AppHost.waitUntil(() -> false, 100);
        // The latest popup is taken as the waiting indicator, and the wait below needs it to close
        // before the lists are read.
        PopupWindow waiting = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(AppHost.waitUntil(() -> !waiting.isShowing()));
        // Fragments are read by position: index 0 must be the news page and index 1 the daily
        // page.
        List<Fragment> pages = collect.getSupportFragmentManager().getFragments();
        for (int i = 0; i < 2; i++) {
            lists[i] = (ListView) pages.get(i).getView().findViewById(R.id.collect_lv);
        }
        return collect;
    }

    @Test
    public void favouritesListOpenAndRemove() throws Exception {
        InfoTest.signIn("201630610101");
        MainActivity main = AppHost.start();
        ListView[] lists = new ListView[2];
        CollectActivity collect = open(main, lists);
        List<Integer> news = new ArrayList<>();
        for (int i = 0; i < lists[0].getCount(); i++) news.add(((NewsBean) lists[0].getItemAtPosition(i)).getID());
        // The first seeded account holds news favourites 12 and 3, with 12 listed first, and one
        // daily favourite, 2.
        assertTrue(news.containsAll(List.of(12, 3)));
        assertTrue(news.indexOf(12) < news.indexOf(3));
        assertEquals(1, lists[1].getCount());
        assertEquals(2, ((DailyBean) lists[1].getItemAtPosition(0)).getID());

        // a news favourite opens its article page
        int row = news.indexOf(3);
        // The row index is passed as both position and id, with the row's current child as the
        // clicked view.
        lists[0].performItemClick(lists[0].getChildAt(row), row, row);
        Intent article = shadowOf(collect).getNextStartedActivity();
        assertEquals(ArticleDetailsActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(3, article.getIntExtra("ID", 0));

        // removing one: it is gone when the page is opened again
        row = news.indexOf(12);
        // The long press goes straight to the listener; confirming the dialog's positive button
        // performs the removal.
        lists[0].getOnItemLongClickListener().onItemLongClick(lists[0], lists[0].getChildAt(row), row, row);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The removal's request needs time to finish before the screen is closed and reopened, or
        // the reopened list might still hold 12.
        AppHost.waitUntil(() -> false, 300);
        collect.finish();
        // Reopening fetches the favourites again, so the check reads what the server now holds.
        collect = open(main, lists);
        for (int i = 0; i < lists[0].getCount(); i++) assertFalse(((NewsBean) lists[0].getItemAtPosition(i)).getID() == 12);

        // a daily favourite returns to 资讯 → 每日一文 showing it
        lists[1].performItemClick(lists[1].getChildAt(0), 0, 0);
        // A daily favourite finishes CollectActivity with a result instead of starting an
        // activity, and the result is handed to MainActivity by hand.
        assertTrue(collect.isFinishing());
        shadowOf(main).receiveResult(collect.getIntent(), shadowOf(collect).getResultCode(), shadowOf(collect).getResultIntent());
        AppHost.waitUntil(() -> false, 300);
        assertTrue(main.findViewById(R.id.info_view_pager).isShown());
        assertEquals(1, ((ViewPager) main.findViewById(R.id.info_view_pager)).getCurrentItem());
        String url = shadowOf((MyWebView) main.findViewById(R.id.DA_wv_details_info)).getLastLoadedUrl();
        // The URL is the failure message, so a wrong address shows up in the report.
        assertTrue(url, url.endsWith("ID=2&articleType=dailySoup"));
    }

    @Test
    public void noFavouritesShowsEmptyPagesAndClosesTheWait() throws Exception {
        InfoTest.signIn("201830630303");
        ListView[] lists = new ListView[2];
        // This second account has no favourites, so both lists must be empty and the waiting popup
        // must still close.
        open(AppHost.start(), lists);
        assertEquals(0, lists[0].getCount());
        assertEquals(0, lists[1].getCount());
    }
}
