/*
 * Tests the information tab: campus news paging, search and pull refresh, and opening, favouriting
 * and sharing an article. It also covers the daily article page with its more popup and history
 * list, the history pull when the server fails, the list adapters, date formatting and
 * HttpHelper.getList paging. The static helpers are shared with CollectTest. signIn stores an
 * account without the sign-in screen, drag and pullUp fake touch gestures on a
 * PullToRefreshListView, and shared unwraps the chooser a share starts. Every test starts signed
 * out.
 */
package com.qualazo.Bobantang;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qualazo.Bobantang.Activity.Info.ArticleDetailsActivity;
import com.qualazo.Bobantang.Activity.Info.DailyListActivity;
import com.qualazo.Bobantang.Activity.MainActivity;
import com.qualazo.Bobantang.Activity.SignUpBBtActivity;
import com.qualazo.Bobantang.Adapter.CampusNewsListAdapter;
import com.qualazo.Bobantang.Adapter.DailyListAdapter;
import com.qualazo.Bobantang.Base.HttpHelper;
import com.qualazo.Bobantang.Base.MyWebView;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.data.AccountBean;
import com.qualazo.Bobantang.data.DailyBean;
import com.qualazo.Bobantang.data.NewsBean;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {
    @Before
    public void signOut() {
        Utils.accountSignOut();
    }

    /** Signs in as a seeded app account, as the sign-in screen leaves it. */
    static void signIn(String account) {
        // Gson builds the account from a two-field object, so only account and nickName are set;
        // favourites load only for accounts the server knows.
        Utils.setAccount(new Gson().fromJson("{\"account\":\"" + account + "\",\"nickName\":\"n\"}", AccountBean.class));
    }

    static MainActivity startOnInfo() throws Exception {
        // The third bottom navigation item opens the info page, and the daily web view appearing
        // shows its pages are built.
        MainActivity main = AppHost.start();
        ((ViewGroup) main.findViewById(R.id.main_bottomNavigation)).getChildAt(2).performClick();
        AppHost.waitUntil(() -> main.findViewById(R.id.DA_wv_details_info) != null);
        return main;
    }

    static String url(Activity activity, int id) {
        // Reads the address the web view last loaded, not what it shows, so no page rendering is
        // needed.
        return shadowOf((MyWebView) activity.findViewById(id)).getLastLoadedUrl();
    }

    static String toastAfter(View button) throws Exception {
        // The reset makes sure any toast seen afterwards came from this click; the result is null
        // if none arrives within the default 5 s.
        ShadowToast.reset();
        button.performClick();
        AppHost.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static String title(ListView lv, int row) {
        // The row is built fresh through getView, so any position can be read whether or not it is
        // laid out.
        return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(R.id.article_title)).getText().toString();
    }

    static void drag(PullToRefreshListView ptr, int dy) {
        // All three events share one down time; the move to half the distance and the up at the
        // full distance make a pull. A positive dy drags down to refresh from the top, a negative
        // dy drags up to load more at the end.
        long t = SystemClock.uptimeMillis();
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 200 + dy / 2, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 200 + dy, 0));
    }

    /** Scrolls to the end of the list, then drags up there, as a reader reaching the end does. */
    static void pullUp(PullToRefreshListView ptr) {
        ListView lv = ptr.getRefreshableView();
        // At most 50 scrolls of 200 px, stopping once the last row is visible, so a short or empty
        // list does not loop.
        for (int i = 0; i < 50 && lv.getLastVisiblePosition() < lv.getCount() - 1; i++) {
            lv.scrollListBy(200);
        }
        drag(ptr, -200);
    }

    static Intent shared(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // A share starts a chooser, and the real send intent rides inside it as EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void campusNewsListSearchOpenCollectShare() throws Exception {
        MainActivity main = startOnInfo();
        PullToRefreshListView ptr = main.findViewById(R.id.campus_news_lv);
        ListView lv = ptr.getRefreshableView();
        // 15 newest rows between the pull header and footer, newest first
        AppHost.waitUntil(() -> lv.getCount() == 17);
        // Row 0 is the pull header, so row 1 holds the newest article and row 15 the fifteenth.
        assertEquals("期中教学检查工作安排", title(lv, 1));
        assertEquals("英语四六级考试报名通知", title(lv, 15));
        pullUp(ptr);
        // The pull at the end adds 22 - 17 = 5 older articles.
        AppHost.waitUntil(() -> lv.getCount() == 22);
        assertEquals("图书馆新学期开放时间调整", title(lv, 20));

        EditText search = main.findViewById(R.id.campus_news_search_text);
        search.setText("图书馆");
        main.findViewById(R.id.campus_news_search_btn).performClick();
        // A count of 4 means two hits plus the header and footer.
        AppHost.waitUntil(() -> lv.getCount() == 4);
        assertEquals("图书馆新增电子阅览室", title(lv, 1));
        search.setText("没有这个词");
        assertEquals(Utils.SEARCH_NO_RESULT, toastAfter(main.findViewById(R.id.campus_news_search_btn)));
        // A search without hits keeps the previous results (still 4 rows) and only toasts.
        assertEquals(4, lv.getCount());
        // Dragging down from the top drops the search results and reloads the first page of 15.
        drag(ptr, 200);
        AppHost.waitUntil(() -> lv.getCount() == 17);

        // Position 2 is the second article, ID 19, which the opened page's URL confirms.
        lv.performItemClick(lv.getChildAt(1), 2, 2);
        Intent open = shadowOf(main).getNextStartedActivity();
        ArticleDetailsActivity details = Robolectric.buildActivity(ArticleDetailsActivity.class, open).setup().get();
        assertTrue(url(details, R.id.AD_wv_details_info).endsWith("/news/index.php?ID=19&articleType=schoolInformation"));

        details.findViewById(R.id.AD_tv_collect).performClick();
        // Favouriting while signed out opens the sign-in screen for a result, carrying where it
        // came from and the article id so the favourite can finish after sign-in.
        Intent signUp = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(SignUpBBtActivity.CAMPUS_NEWS_COLLECT, signUp.getIntExtra("FromWhere", -1));
        assertEquals(19, signUp.getIntExtra("articleID", -1));
        SignUpBBtActivity signing = Robolectric.buildActivity(SignUpBBtActivity.class, signUp).setup().get();
        ((TextInputLayout) signing.findViewById(R.id.SU_textInputLayout_username)).getEditText().setText("201730620202");
        ((TextInputLayout) signing.findViewById(R.id.SU_textInputLayout_password)).getEditText().setText("siyu2017");
        ShadowToast.reset();
        signing.findViewById(R.id.SU_btn_signUp).performClick();
        AppHost.waitUntil(signing::isFinishing);
        // The result is handed back by hand; the success toast only appears once
        // ArticleDetailsActivity has processed it.
        shadowOf(details).receiveResult(signUp, shadowOf(signing).getResultCode(), shadowOf(signing).getResultIntent());
        AppHost.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        // A second favourite of the same article is refused with a different toast.
        assertEquals("您已经收藏过该文章", toastAfter(details.findViewById(R.id.AD_tv_collect)));

        details.findViewById(R.id.AD_tv_share).performClick();
        Intent send = shared(details);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("ID=19&articleType=schoolInformation"));
    }

    @Test
    public void dailyArticleCollectShareAndHistory() throws Exception {
        signIn("201730620202");
        MainActivity main = startOnInfo();
        TabLayout tabs = main.findViewById(R.id.info_tab_layout);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.info_view_pager)).getCurrentItem());
        // Article 18 is the newest daily article, loaded first.
        AppHost.waitUntil(() -> url(main, R.id.DA_wv_details_info).contains("ID=18&"));
        // reading down the page brings the more button in
        main.findViewById(R.id.DA_wv_details_info).scrollTo(0, 300);
        // The test checks only that some animation is set on the more button, not which one.
        assertTrue(main.findViewById(R.id.DA_button_more).getAnimation() != null);

        main.findViewById(R.id.DA_button_more).performClick();
        PopupWindow more = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup captured here is reused after each later click on the more button, so those
        // clicks rely on the same popup object coming back.
        assertEquals("收藏成功", toastAfter(more.getContentView().findViewById(R.id.DA_tv_collect)));
        main.findViewById(R.id.DA_button_more).performClick();
        assertEquals("您已经收藏过该文章", toastAfter(more.getContentView().findViewById(R.id.DA_tv_collect)));

        main.findViewById(R.id.DA_button_more).performClick();
        more.getContentView().findViewById(R.id.DA_tv_share).performClick();
        assertTrue(shared(main).getStringExtra(Intent.EXTRA_TEXT).endsWith("ID=18&articleType=dailySoup"));

        main.findViewById(R.id.DA_button_more).performClick();
        more.getContentView().findViewById(R.id.DA_tv_history).performClick();
        Intent history = shadowOf(main).getNextStartedActivityForResult().intent;
        DailyListActivity list = Robolectric.buildActivity(DailyListActivity.class, history).setup().get();
        PullToRefreshListView ptr = list.findViewById(R.id.DA_lv_history);
        ListView lv = ptr.getRefreshableView();
        // 15 history rows plus the header and footer.
        AppHost.waitUntil(() -> lv.getCount() == 17);
        assertEquals(18, ((DailyBean) lv.getItemAtPosition(1)).getID());
        pullUp(ptr);
        // The second page adds only 3 older entries, the last being ID 1 at row 18.
        AppHost.waitUntil(() -> lv.getCount() == 20);
        assertEquals(1, ((DailyBean) lv.getItemAtPosition(18)).getID());
        // Rows 1 to 18 hold IDs 18 down to 1 (ID = 19 - row), so position 14 is ID 5; the clicked
        // view may be null here.
        lv.performItemClick(null, 14, 14);
        assertTrue(list.isFinishing());
        // The history result is delivered by hand; MainActivity must then load article 5 in its
        // daily web view.
        shadowOf(main).receiveResult(history, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertTrue(url(main, R.id.DA_wv_details_info).endsWith("ID=5&articleType=dailySoup"));

        // the info page's view rebuilt: its pages come back and a favourite still opens there
        Fragment info = main.getSupportFragmentManager().getFragments().get(2);
        // Detaching and attaching rebuilds the fragment's view. The daily web view must come back
        // with the newest article, and showDailyArticle must still reach the rebuilt page.
        main.getSupportFragmentManager().beginTransaction().detach(info).attach(info).commitNow();
        assertTrue(AppHost.waitUntil(() -> main.findViewById(R.id.DA_wv_details_info) != null
                && url(main, R.id.DA_wv_details_info).contains("ID=18&")));
        main.showDailyArticle(new DailyBean(3, ""));
        assertTrue(url(main, R.id.DA_wv_details_info).endsWith("ID=3&articleType=dailySoup"));
    }

    /** True once the list's pull-up label is gone, i.e. its refresh has ended. */
    static boolean pullEnded(ListView lv) {
        // The last adapter row is the footer, and its first child is the pull label.
        return ((ViewGroup) lv.getAdapter().getView(lv.getCount() - 1, null, lv)).getChildAt(0).getVisibility() == View.GONE;
    }

    @Test
    public void dailyListPullEndsWhenTheServerFails() throws Exception {
        AppHost.server();
        // While the property is set, the server fails requests to that path.
        System.setProperty("stubserver.down", "/api/protype.php");
        try {
            // The history screen is built alone, without AppHost.start, so only the server is up.
            DailyListActivity list = Robolectric.buildActivity(DailyListActivity.class).setup().get();
            PullToRefreshListView ptr = list.findViewById(R.id.DA_lv_history);
            ListView lv = ptr.getRefreshableView();
            // Waits for at least the header to be laid out before pulling.
            AppHost.waitUntil(() -> lv.getChildCount() > 0);
            // nothing loaded: the pull asks for the first page again, which fails too
            pullUp(ptr);
            // The pull must end even though its request failed; otherwise pullEnded never turns
            // true and the wait returns false.
            assertTrue(AppHost.waitUntil(() -> pullEnded(lv)));
            System.clearProperty("stubserver.down");
            pullUp(ptr);
            // Once the path answers again, the same pull loads the first page.
            assertTrue(AppHost.waitUntil(() -> lv.getCount() == 17));
            // older entries fail, then come on the next pull
            System.setProperty("stubserver.down", "/api/protype.php");
            pullUp(ptr);
            assertTrue(AppHost.waitUntil(() -> pullEnded(lv)));
            System.clearProperty("stubserver.down");
            pullUp(ptr);
            // After the failed pull, the next pull still asks for the older entries and gets the 3
            // remaining.
            assertTrue(AppHost.waitUntil(() -> lv.getCount() == 20));
        } finally {
            System.clearProperty("stubserver.down");
        }
    }

    @Test
    public void adaptersKeepNewestFirstWithoutDuplicates() {
        // Both adapters start empty and receive the same three pages.
        CampusNewsListAdapter news = new CampusNewsListAdapter(RuntimeEnvironment.getApplication(), new LinkedList<NewsBean>());
        DailyListAdapter daily = new DailyListAdapter(RuntimeEnvironment.getApplication(), new LinkedList<DailyBean>());
        Gson gson = new Gson();
        // The second page repeats the first in another order and the third adds older ids. After
        // each append and sort, the lists must hold 9 down to 4 once each, newest first.
        for (String page : new String[]{"[7,9,8]", "[9,8,7]", "[4,6,5]"}) {
            LinkedList<NewsBean> n = new LinkedList<>();
            LinkedList<DailyBean> d = new LinkedList<>();
            for (int id : gson.fromJson(page, int[].class)) {
                n.add(gson.fromJson("{\"ID\":" + id + "}", NewsBean.class));
                d.add(new DailyBean(id, ""));
            }
            news.appendNewsBeans(n);
            news.sortNews();
            daily.appendDailyBeans(d);
            daily.sortDaily();
        }
        List<Integer> newsIds = new ArrayList<>(), dailyIds = new ArrayList<>();
        for (NewsBean b : news.NewsBeans) newsIds.add(b.getID());
        for (DailyBean b : daily.DailyBeans) dailyIds.add(b.getID());
        assertEquals("[9, 8, 7, 6, 5, 4]", newsIds.toString());
        // The daily adapter must end in the same order as the news adapter.
        assertEquals(newsIds, dailyIds);
    }

    @Test
    public void datesShowMonthAndDayAndFavouritesAreDatedToday() {
        // A one-digit month or day loses its zero and is padded with a leading space, so both
        // parts stay two characters wide.
        assertEquals(" 3月 7日", CampusNewsListAdapter.formatDate("2017-03-07"));
        assertEquals("12月20日", CampusNewsListAdapter.formatDate("2017-12-20"));
        assertEquals("10月 1日", DailyListAdapter.formatDate("2017-10-01"));
        // A favourite's date is today's date in yyyy-MM-dd, taken in the default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), Utils.getFormatDate());
    }

    /** The ids of the rows HttpHelper.getList answers for the given cursor and count. */
    static List<Integer> page(int minID, int count) throws Exception {
        List<Integer> ids = new ArrayList<>();
        boolean[] done = {false};
        // Asks the news table for up to count rows with IDs below minID; each callback sets done,
        // so the wait ends on failure as well as success.
        HttpHelper.getInstance().getList(HttpHelper.CAMPUS_NEWS_TABLE, "get", minID, count, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String body) {
                for (NewsBean b : new Gson().fromJson(body, NewsBean[].class)) ids.add(b.getID());
                done[0] = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String body, Throwable error) {
                done[0] = true;
            }
        });
        AppHost.waitUntil(() -> done[0]);
        // Sorted descending, so the checks do not depend on the order the server returns.
        ids.sort((a, b) -> b - a);
        return ids;
    }

    @Test
    public void getListPagesBelowTheCursor() throws Exception {
        AppHost.server();
        // A cursor of -1 means no limit, so the newest 3 come back: 20, 19, 18.
        assertEquals("[20, 19, 18]", page(-1, 3).toString());
        // Cursor 15 and count 10 give the ten IDs below 15, 14 down to 5.
        assertEquals("[14, 13, 12, 11, 10, 9, 8, 7, 6, 5]", page(15, 10).toString());
        // Below 4 only 3 rows exist, so fewer than the count asked for come back.
        assertEquals("[3, 2, 1]", page(4, 10).toString());
        // Below 1 nothing is left, so the answer is empty.
        assertEquals("[]", page(1, 10).toString());
    }
}
