/*
 * Drives the lost-and-found screens end to end under Robolectric, and checks the list adapter, the
 * date formatting and the search rules directly. Each test signs out first. The screen tests start
 * MainActivity and open lost and found from the second tab through the sign-in screen, then follow
 * each started intent by building the next activity from it. Server rows are seeded and read back
 * through HttpHelper calls that answer() turns into a blocking string result. The view checks read
 * LAFBean rows out of the list adapters, and the publish test writes a JPEG into the public
 * pictures directory so the photo picker has something to list.
 */
package com.qualazo.Bobantang;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.luseen.luseenbottomnavigation.BottomNavigation.BottomNavigationView;
import com.prironor.photopicker.PhotoPickerActivity;
import com.qualazo.Bobantang.Activity.LostAndFound.LostAndFoundActivity;
import com.qualazo.Bobantang.Activity.LostAndFound.LostDetailsActivity;
import com.qualazo.Bobantang.Activity.LostAndFound.Publish_LAF_Activity;
import com.qualazo.Bobantang.Activity.LostAndFound.Published_LAF_Activity;
import com.qualazo.Bobantang.Activity.MainActivity;
import com.qualazo.Bobantang.Activity.SignUpBBtActivity;
import com.qualazo.Bobantang.Adapter.LostAndFoundListAdapter;
import com.qualazo.Bobantang.Base.HttpHelper;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.data.LAFBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;

import cz.msebera.android.httpclient.Header;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lost and found (browse and search, publish, my posts) and the rules beneath them. */
@RunWith(RobolectricTestRunner.class)
public class LostAndFoundTest {

    /**
     * Signing out before each test means openLostAndFound meets the sign-in screen it expects,
     * whatever an earlier test left behind.
     */
    @Before
    public void signOut() {
        Utils.accountSignOut();
    }

    @Test
    public void browseLoadOlderOpenAndSearch() throws Exception {
        AppHost.server();
        // Four more rows from the default account, added to rows already there (IDs up to 20
        // appear below), make more than one page of 15, so loading older rows has something to
        // fetch.
        for (int i = 0; i < 4; i++) {
            save("201730620202", 0, "row " + i);
        }
        LostAndFoundActivity laf = openLostAndFound();
        PullToRefreshListView lostView = laf.findViewById(R.id.LAF_lv_lost);
        ListView lost = lostView.getRefreshableView();
        // The first page holds exactly 15 rows, newest first: IDs strictly fall down the list, and
        // ID 1, the oldest, is not yet shown.
        assertTrue(AppHost.waitUntil(() -> rows(lost).size() == 15));
        List<Integer> page = ids(lost);
        for (int i = 1; i < page.size(); i++) {
            assertTrue(page.get(i - 1) > page.get(i));
        }
        assertFalse(page.contains(1));
        // flung to the end (the clock run on, so the fling ends): the older rows follow
        swipe(lostView, 0, -300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(AppHost.waitUntil(() -> ids(lost).contains(1)));
        // Older rows are appended below: the first 15 IDs stay as they were and in the same order,
        // and the last row is now ID 1.
        assertEquals(page, ids(lost).subList(0, 15));
        assertEquals(Integer.valueOf(1), ids(lost).get(ids(lost).size() - 1));

        // Position 1 is the first data row, the same one rows(lost).get(0) returns, so its details
        // must appear on the details screen.
        lost.performItemClick(null, 1, 1);
        LostDetailsActivity details = follow(laf, LostDetailsActivity.class);
        assertTrue(AppHost.texts(details.getWindow().getDecorView()).contains(rows(lost).get(0).getDetails()));

        // Switches to the found tab; the searches below are checked against the found list.
        laf.findViewById(R.id.LAF_rb_found).performClick();
        ListView found = ((PullToRefreshListView) laf.findViewById(R.id.LAF_lv_found)).getRefreshableView();
        ((EditText) laf.findViewById(R.id.LAF_et_search)).setText("钥匙");
        Spinner campus = laf.findViewById(R.id.LAF_spinner_campus);
        // With the text 钥匙, campus position 1 leaves only row 20 and position 2 leaves only row
        // 15, so the campus choice narrows the text search.
        campus.setSelection(1);
        laf.findViewById(R.id.LAF_btn_search).performClick();
        assertTrue(AppHost.waitUntil(() -> ids(found).equals(Arrays.asList(20))));
        campus.setSelection(2);
        laf.findViewById(R.id.LAF_btn_search).performClick();
        assertTrue(AppHost.waitUntil(() -> ids(found).equals(Arrays.asList(15))));
        ((EditText) laf.findViewById(R.id.LAF_et_search)).setText("没有这样的东西");
        // A text that matches nothing gives a SEARCH_NO_RESULT toast.
        laf.findViewById(R.id.LAF_btn_search).performClick();
        assertTrue(AppHost.waitUntil(() -> Utils.SEARCH_NO_RESULT.equals(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * Publishes a lost item with a photo, one after a reset and a found item without a photo,
     * checking what the list and details screens show; then it checks a failed save and the
     * my-posts list.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start runs
    public void publishLostWithPhotoAndFoundWithout() throws Exception {
        LostAndFoundActivity laf = openLostAndFound();
        laf.findViewById(R.id.LAF_tv_publish).performClick();
        Publish_LAF_Activity publish = follow(laf, Publish_LAF_Activity.class);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // A 1200 by 900 picture gives the picker a photo wider than the 800 px limit checked after
        // the upload.
        Bitmap photo = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(pictures, "cup.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The picker lists pictures from external storage, so the permission is granted before the
        // first pick.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        pick(publish, 1);

        publish.findViewById(R.id.LAF_frb_south).performClick();
        fill(publish, R.id.textInputLayout_details, "丢失蓝色水杯");
        fill(publish, R.id.textInputLayout_contacter, "张同学");
        fill(publish, R.id.textInputLayout_contact, "13800138001");
        // Every field but the location is filled, so publishing must stop with an error on the
        // location layout.
        publish.findViewById(R.id.LAF_btn_publish).performClick();
        assertEquals("请填写丢失地点", ((TextInputLayout) publish.findViewById(R.id.textInputLayout_location)).getError());
        fill(publish, R.id.textInputLayout_location, "南区饭堂");
        publish.findViewById(R.id.LAF_btn_publish).performClick();
        // A successful publish returns to the list, and the upload popup reads 100%.
        LostAndFoundActivity list = follow(publish, LostAndFoundActivity.class);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("100%", ((TextView) popup.findViewById(R.id.popup_waiting_text)).getText().toString());
        ListView lost = ((PullToRefreshListView) list.findViewById(R.id.LAF_lv_lost)).getRefreshableView();
        // The new row must come first in the lost list, whose rows are newest first.
        assertTrue(AppHost.waitUntil(() -> !rows(lost).isEmpty() && rows(lost).get(0).getDetails().equals("丢失蓝色水杯")));
        LAFBean row = rows(lost).get(0);
        Calendar today = Calendar.getInstance();
        // No date was entered, so the row carries today's date; one is added to the month because
        // Calendar.MONTH counts from 0.
        assertEquals(Utils.getFormatDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DATE)), row.getDate());
        // The south campus button saves campus 1, and the untouched type spinner gives the title
        // 一卡通.
        assertEquals(1, row.getCampus());
        assertEquals("一卡通", row.getTitle());
        lost.performItemClick(null, 1, 1);
        ImageView shown = follow(list, LostDetailsActivity.class).findViewById(R.id.LAF_details_photo);
        assertTrue(AppHost.waitUntil(() -> shown.getDrawable() instanceof BitmapDrawable));
        // the upload is the picked photo made smaller
        int width = ImageIO.read(new URL(row.getOriginalPicture())).getWidth();
        assertTrue(width > 0 && width <= 800);
        // reset drops the picture and keeps the type; a later day of an earlier month (31 January) is past
        list.findViewById(R.id.LAF_tv_publish).performClick();
        publish = follow(list, Publish_LAF_Activity.class);
        pick(publish, 1);
        publish.findViewById(R.id.LAF_btn_reset).performClick();
        // After January the day is 31, so in March, for example, the date is 31 January, which is
        // earlier than today; in January today's own day is used, since 31 January could still be
        // ahead.
        String day = today.get(Calendar.MONTH) > 0 ? "31" : String.valueOf(today.get(Calendar.DATE));
        fill(publish, R.id.textInputLayout_date_month, "1");
        fill(publish, R.id.textInputLayout_date_day, day);
        // fillForm again chooses the south campus and sets the location, details, contact name and
        // phone.
        fillForm(publish, "丢失饭卡");
        publish.findViewById(R.id.LAF_btn_publish).performClick();
        list = follow(publish, LostAndFoundActivity.class);
        ListView lost2 = ((PullToRefreshListView) list.findViewById(R.id.LAF_lv_lost)).getRefreshableView();
        assertTrue(AppHost.waitUntil(() -> !rows(lost2).isEmpty() && rows(lost2).get(0).getDetails().equals("丢失饭卡")));
        row = rows(lost2).get(0);
        // After the reset the row's picture is the literal string "null", the title stays 一卡通, and
        // the date is the entered January day formatted by Utils.getFormatDate.
        assertEquals(Arrays.asList("null", "一卡通", Utils.getFormatDate(today.get(Calendar.YEAR), 1, Integer.valueOf(day))),
                Arrays.asList(row.getOriginalPicture(), row.getTitle(), row.getDate()));

        list.findViewById(R.id.LAF_tv_publish).performClick();
        publish = follow(list, Publish_LAF_Activity.class);
        // The .jpeg copy is the file picked next, so the found row below is saved with no picture.
        Files.copy(new File(pictures, "cup.jpg").toPath(), new File(pictures, "cup.jpeg").toPath());
        pick(publish, 1); // listed by the picker, refused by the form
        ((Spinner) publish.findViewById(R.id.LAF_spinner_publishType)).setSelection(1);
        ((Spinner) publish.findViewById(R.id.LAF_spinner_lostType)).setSelection(2);
        // Waits with a condition that never holds for 100 ms, so the two spinner selections take
        // effect before the district is clicked.
        AppHost.waitUntil(() -> false, 100);
        ((RadioGroup) publish.findViewById(R.id.LAF_rg_district)).getChildAt(1).performClick();
        // District child 1 is saved as campus 0, and lost-type position 2 gives the title 钥匙, as
        // the asserts below check; the other-contact field stands in for a phone number here.
        fill(publish, R.id.textInputLayout_location, "北门");
        fill(publish, R.id.textInputLayout_details, "捡到门禁卡一串");
        fill(publish, R.id.textInputLayout_contacter, "张同学");
        fill(publish, R.id.textInputLayout_otherContact, "QQ 12345678");
        publish.findViewById(R.id.LAF_btn_publish).performClick();
        list = follow(publish, LostAndFoundActivity.class);
        // The found row is read from the found list, which is shown only after switching to its
        // tab.
        list.findViewById(R.id.LAF_rb_found).performClick();
        ListView found = ((PullToRefreshListView) list.findViewById(R.id.LAF_lv_found)).getRefreshableView();
        assertTrue(AppHost.waitUntil(() -> !rows(found).isEmpty() && rows(found).get(0).getDetails().equals("捡到门禁卡一串")));
        assertEquals(0, rows(found).get(0).getCampus());
        assertEquals("钥匙", rows(found).get(0).getTitle());
        assertEquals("null", rows(found).get(0).getOriginalPicture());
        found.performItemClick(null, 1, 1);
        ImageView none = follow(list, LostDetailsActivity.class).findViewById(R.id.LAF_details_photo);
        // With no picture, the details screen shows the launcher drawable.
        assertEquals(R.drawable.ic_launcher_bbt80, shadowOf(none.getDrawable()).getCreatedFromResId());
        // a failed save is told; Back leaves the form, also once the upload's popup has closed
        list.findViewById(R.id.LAF_tv_publish).performClick();
        publish = follow(list, Publish_LAF_Activity.class);
        pick(publish, 2);
        fillForm(publish, "未保存");
        // While this property names the API path, the save is expected to fail with SERVER_ERROR;
        // the finally block clears the property so later requests go through.
        System.setProperty("stubserver.down", "/api/protype.php");
        try {
            publish.findViewById(R.id.LAF_btn_publish).performClick();
            assertTrue(AppHost.waitUntil(() -> Utils.SERVER_ERROR.equals(ShadowToast.getTextOfLatestToast())));
        } finally {
            System.clearProperty("stubserver.down");
        }
        // Back is sent as a key down and then a key up on the decor view, the way a real press
        // arrives.
        publish.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        publish.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(publish.isFinishing());
        // both rows are in my posts
        list.findViewById(R.id.LAF_tv_published).performClick();
        // My posts must list both rows saved from this account: the lost one and the found one.
        ListView mine = follow(list, Published_LAF_Activity.class).findViewById(R.id.LAF_lv_published);
        assertTrue(AppHost.waitUntil(() -> details(mine).containsAll(Arrays.asList("丢失蓝色水杯", "捡到门禁卡一串"))));
    }

    /**
     * A fresh account with one lost and one found row sees both in my posts, lost first.
     * Withdrawing both empties the list and both server tables.
     */
    @Test
    public void myPostsShowBothKindsAndWithdraw() throws Exception {
        AppHost.server();
        // a new user (a school account, maybe not yet in the app) with one post of each kind
        save("201830630303", 0, "lost");
        save("201830630303", 1, "found");
        LostAndFoundActivity laf = openLostAndFound("201830630303", "scut2018");
        laf.findViewById(R.id.LAF_tv_published).performClick();
        Published_LAF_Activity mine = follow(laf, Published_LAF_Activity.class);
        ListView list = mine.findViewById(R.id.LAF_lv_published);
        assertTrue(AppHost.waitUntil(() -> details(list).size() == 2));
        assertEquals(Arrays.asList("lost", "found"), details(list));
        // Position 1 here is the found row, the second item, so this list has no header offset.
        list.performItemClick(null, 1, 0);
        assertTrue(AppHost.texts(follow(mine, LostDetailsActivity.class).getWindow().getDecorView()).contains("found"));

        // Position 0 is withdrawn twice, because after the first withdraw the found row moves up
        // to position 0.
        withdraw(list, 0);
        withdraw(list, 0);
        assertTrue(details(list).isEmpty());
        // Tables 0 (lost) and 1 (found) both answer an empty JSON array for the account, so the
        // withdraw removed the rows on the server and not only from the view.
        for (int table = 0; table < 2; table++) {
            int lostOrFound = table;
            assertEquals("[]", answer(h -> HttpHelper.getInstance().getPublishedLAF(lostOrFound, "get", "201830630303", h)));
        }
    }

    @Test
    public void listRulesMergeOrderAndDate() {
        LinkedList<LAFBean> shown = new LinkedList<>();
        LostAndFoundListAdapter adapter = new LostAndFoundListAdapter(RuntimeEnvironment.getApplication(), shown);
        adapter.appendLAFBeans(beans(3, 5));
        // a batch is taken up to the first row already shown
        adapter.appendLAFBeans(beans(1, 5, 2));
        // Trace: of the batch 1, 5, 2, only 1 comes before 5, which is already shown, so 2 is
        // never reached and the list becomes 3, 5, 1.
        assertEquals(Arrays.asList(3, 5, 1), ids(shown));
        adapter.sortLAF();
        // sortLAF orders rows by ID from highest to lowest.
        assertEquals(Arrays.asList(5, 3, 1), ids(shown));

        // getFormatDate zero-pads the month and day; formatDate pads each to two characters with a
        // leading space instead, so 4 and 2 become " 4" and " 2", while 11 and 30 stay as they
        // are.
        assertEquals("2017-04-02", Utils.getFormatDate(2017, 4, 2));
        assertEquals(" 4月 2日", LostAndFoundListAdapter.formatDate(Utils.getFormatDate(2017, 4, 2)));
        assertEquals("11月30日", LostAndFoundListAdapter.formatDate(Utils.getFormatDate(2017, 11, 30)));
    }

    @Test
    public void searchFiltersOnlyWhatIsChosen() throws Exception {
        // searchLAF takes the table (0 lost, 1 found), the method, the search text, the campus (-1
        // for any) and the type, in that order.
        AppHost.server();
        // no text and a type: found rows of the south campus (1) that are cards (0)
        assertEquals(Arrays.asList(13, 19), ids(parse(answer(h -> HttpHelper.getInstance().searchLAF(1, "get", "", 1, 0, h)))));
        // any campus: lost keys (type 2) of both campuses
        assertEquals(Arrays.asList(2, 7, 12), ids(parse(answer(h -> HttpHelper.getInstance().searchLAF(0, "get", "", -1, 2, h)))));
    }

    // ---- helpers ----

    private static LostAndFoundActivity openLostAndFound() throws Exception {
        // The default account used by the browse and publish tests.
        return openLostAndFound("201630610101", "huagong2016");
    }

    private static LostAndFoundActivity openLostAndFound(String account, String password) throws Exception {
        MainActivity main = AppHost.start();
        ((BottomNavigationView) main.findViewById(R.id.main_bottomNavigation)).getChildAt(1).performClick();
        AppHost.waitUntil(() -> false, 100);
        main.findViewById(R.id.lostAndFind).performClick();
        // While signed out, the entry opens the sign-in screen first, and a successful sign-in
        // then starts the lost-and-found activity.
        SignUpBBtActivity signIn = follow(main, SignUpBBtActivity.class);
        fill(signIn, R.id.SU_textInputLayout_username, account);
        fill(signIn, R.id.SU_textInputLayout_password, password);
        signIn.findViewById(R.id.SU_btn_signUp).performClick();
        return follow(signIn, LostAndFoundActivity.class);
    }

    /**
     * Waits up to 10 s for from to start an activity, takes that intent, checks that it targets
     * cls, and builds the activity from the same intent so its extras arrive. Each start can be
     * followed only once, because getNextStartedActivity removes the intent.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> cls) throws InterruptedException {
        assertTrue(AppHost.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 10000));
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * The id must be the TextInputLayout, not the text field; the text goes into the EditText it
     * wraps.
     */
    private static void fill(Activity activity, int layout, String text) {
        ((TextInputLayout) activity.findViewById(layout)).getEditText().setText(text);
    }

    /** Picks the picture at this place of the photo picker (newest first) for the form. */
    private static void pick(Activity form, int position) {
        // The click starts the picker. Its intent is taken, the picker is built from it and the
        // chosen cell is clicked, and the picker's result code and data are delivered back to the
        // form as an activity result.
        form.findViewById(R.id.object_image_select).performClick();
        Intent pick = shadowOf(form).getNextStartedActivity();
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, pick).setup().get();
        ((GridView) picker.findViewById(R.id.photo_picker_grid)).performItemClick(null, position, position);
        shadowOf(form).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** The form's other required fields: south campus, place, details and a phone number. */
    private static void fillForm(Activity form, String details) {
        form.findViewById(R.id.LAF_frb_south).performClick();
        fill(form, R.id.textInputLayout_location, "南区饭堂");
        fill(form, R.id.textInputLayout_details, details);
        fill(form, R.id.textInputLayout_contacter, "张同学");
        fill(form, R.id.textInputLayout_contact, "13800138001");
    }

    /**
     * Three events 10 ms apart from the view's centre, with the move going half the distance, so
     * the gesture has both direction and speed.
     */
    private static void swipe(View view, float dx, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** Swipes the row left, taps the withdraw item of its menu and confirms. */
    private static void withdraw(ListView list, int position) throws InterruptedException {
        // setSelection scrolls the row into view and the pause lets layout place it; getChildAt
        // counts only visible rows, hence the first-visible offset.
        list.setSelection(position);
        AppHost.waitUntil(() -> false, 50);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        // A drag from x 250 to x 50 at the row's middle height is a leftward swipe, which opens
        // the row's menu.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, y, 0));
        // The menu is a dialog whose custom area's first child holds the withdraw item as its own
        // first child; the dialog that follows asks for confirmation.
        Dialog menu = ShadowDialog.getLatestDialog();
        ((ViewGroup) ((ViewGroup) menu.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> false, 100);
    }

    /**
     * Keeps only LAFBean items, so other items the adapter returns, such as headers, are skipped;
     * before an adapter is set, the result is empty.
     */
    private static List<LAFBean> rows(ListView list) {
        List<LAFBean> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof LAFBean) {
                rows.add((LAFBean) list.getAdapter().getItem(i));
            }
        }
        return rows;
    }

    private static List<Integer> ids(ListView list) {
        return ids(rows(list));
    }

    private static List<Integer> ids(List<LAFBean> beans) {
        List<Integer> ids = new ArrayList<>();
        for (LAFBean bean : beans) {
            ids.add(bean.getID());
        }
        return ids;
    }

    private static List<String> details(ListView list) {
        List<String> details = new ArrayList<>();
        for (LAFBean bean : rows(list)) {
            details.add(bean.getDetails());
        }
        return details;
    }

    /**
     * Gson fills only the ID from a minimal JSON object, which is enough for the adapter's merging
     * and sorting.
     */
    private static LinkedList<LAFBean> beans(int... ids) {
        LinkedList<LAFBean> beans = new LinkedList<>();
        for (int id : ids) {
            beans.add(new Gson().fromJson("{\"ID\":" + id + "}", LAFBean.class));
        }
        return beans;
    }

    /**
     * Expects the body to be a JSON array of rows; a "failed" answer is not valid JSON, so Gson
     * throws.
     */
    private static List<LAFBean> parse(String json) {
        return Arrays.asList(new Gson().fromJson(json, LAFBean[].class));
    }

    /** A row saved straight to the server (north campus, type "other"). */
    private static void save(String account, int lostOrFound, String details) throws InterruptedException {
        // Seeds a row without the UI; answer waits for the reply, so the row exists before any
        // screen is opened. "save" is the method name, as "get" is in the list and search calls.
        answer(h -> HttpHelper.getInstance().saveLAF(lostOrFound, "save",
                new LAFBean(account, "张同学", "2017-05-01", 0, "北区", 4, "其他", details, "13800138001", ""), h));
    }

    /**
     * Any HttpHelper request that takes the response handler as its last argument, so answer() can
     * wrap it.
     */
    private interface Call {
        void send(AsyncHttpResponseHandler handler);
    }

    /**
     * Turns an asynchronous request into a string: the body on success, or "failed" plus the
     * status code on failure, and waits until one of them arrives. The one-element array lets the
     * anonymous handler set a value the enclosing method then reads.
     */
    private static String answer(Call call) throws InterruptedException {
        String[] body = {null};
        call.send(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                body[0] = new String(responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                body[0] = "failed " + statusCode;
            }
        });
        assertTrue(AppHost.waitUntil(() -> body[0] != null));
        return body[0];
    }
}
