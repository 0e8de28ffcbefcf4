/*
 * Exercises the tools tab: the spare-room search and its results, the score lookup behind sign-in,
 * and the campus map with route search. Each is reached by starting MainActivity and clicking an
 * entry on the second tab. Further tests check the pieces beneath: Chinese and Arabic numeral
 * conversion, PositionSearch suggestions and lookups, how SpareResultActivity splits and marks
 * rooms from its extras, and the date spinner around month ends. Each test signs out and clears S
 * first.
 */
package com.qualazo.Bobantang;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.qualazo.Bobantang.Activity.MainActivity;
import com.qualazo.Bobantang.Activity.Map.CampusMapActivity;
import com.qualazo.Bobantang.Activity.Map.RouteSearchActivity;
import com.qualazo.Bobantang.Activity.QueryScore.QueryScoreInfoActivity;
import com.qualazo.Bobantang.Activity.QueryScore.QueryScoreResultActivity;
import com.qualazo.Bobantang.Activity.SignUpBBtActivity;
import com.qualazo.Bobantang.Activity.SpareRoom.SpareInfoActivity;
import com.qualazo.Bobantang.Activity.SpareRoom.SpareResultActivity;
import com.qualazo.Bobantang.Base.CNNMFilter;
import com.qualazo.Bobantang.Base.NumChange;
import com.qualazo.Bobantang.Base.PositionSearch;
import com.qualazo.Bobantang.Base.S;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.data.RoomBean;
import com.baidu.mapapi.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Before
    public void clean() {
        Utils.accountSignOut();
        S.clear(RuntimeEnvironment.getApplication());
    }

    /** MainActivity's 工具 tab, then one of its entries; returns the activity that entry starts. */
    private static <T extends Activity> T openTool(int entry, Class<T> cls) throws Exception {
        MainActivity main = AppHost.start();
        ((LinearLayout) main.findViewById(R.id.main_bottomNavigation)).getChildAt(1).performClick();
        main.findViewById(entry).performClick();
        return next(main, cls);
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
        // The started intent's target is not compared; cls alone decides which activity is built
        // from it.
        AppHost.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    private static void select(Activity a, int spinner, int position) throws Exception {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        // The pause gives the spinner's selection time to take effect before the next step.
        AppHost.waitUntil(() -> false, 100);
    }

    private static List<RoomBean> rooms(Activity a, int grid) {
        List<RoomBean> rooms = new ArrayList<>();
        AdapterView<?> view = a.findViewById(grid);
        for (int i = 0; i < view.getAdapter().getCount(); i++)
            rooms.add((RoomBean) view.getAdapter().getItem(i));
        return rooms;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void spareRoomsFromToolsTab() throws Exception {
        SpareInfoActivity info = openTool(R.id.spareRoom, SpareInfoActivity.class);
        select(info, R.id.dateSpinner, 1);
        select(info, R.id.periodSpinner, 1);
        // With only a date and a period chosen, submit starts nothing and outlines item3 with the
        // border drawable, so a building must be chosen too.
        info.findViewById(R.id.spareRoomSubmit).performClick();
        assertEquals(R.drawable.border, shadowOf(info.findViewById(R.id.item3).getBackground()).getCreatedFromResId());
        assertNull(shadowOf(info).peekNextStartedActivity());

        ((RadioGroup) info.findViewById(R.id.sr_district_rg)).getChildAt(1).performClick();
        AppHost.waitUntil(() -> false, 100);
        // District child 1 and building position 1 give rooms in building 31.
        select(info, R.id.buildingSpinner, 1);
        info.findViewById(R.id.spareRoomSubmit).performClick();
        SpareResultActivity result = next(info, SpareResultActivity.class);
        // The results screen opens with the toast that explains the yellow marks, and period
        // position 1 reads 1-2节.
        assertEquals(Utils.YELLOW_MARK_CONTINUE_TIME, ShadowToast.getTextOfLatestToast());
        assertEquals("1-2节", text(result, R.id.period1));
        List<RoomBean> rooms = rooms(result, R.id.result_one);
        assertTrue(rooms.size() > 0 && rooms.get(0).getRoom().startsWith("31-"));

        // Changing the building on the result screen reloads both grids, here with building 32's
        // rooms.
        select(result, R.id.buildingSpinner, 1);
        assertTrue(AppHost.waitUntil(() -> rooms(result, R.id.result_one).get(0).getRoom().startsWith("32-")));
        assertTrue(rooms(result, R.id.result_two).get(0).getRoom().startsWith("32-"));

        // south A4 is taken every morning: no rooms, then another building shows both periods again
        ((RadioGroup) info.findViewById(R.id.sr_district_rg)).getChildAt(0).performClick();
        AppHost.waitUntil(() -> false, 100);
        select(info, R.id.buildingSpinner, 4);
        info.findViewById(R.id.spareRoomSubmit).performClick();
        SpareResultActivity full = next(info, SpareResultActivity.class);
        assertTrue(ShadowToast.showedToast(Utils.SEARCH_NO_RESULT));
        // With no rooms, the first result container is hidden.
        assertEquals(View.GONE, full.findViewById(R.id.result1_container).getVisibility());
        // Building position 0 is A1, which has rooms in both periods, so both containers show
        // again.
        select(full, R.id.buildingSpinner, 0);
        assertTrue(AppHost.waitUntil(() -> full.findViewById(R.id.result1_container).getVisibility() == View.VISIBLE));
        assertTrue(rooms(full, R.id.result_one).get(0).getRoom().startsWith("A1-"));
        assertEquals(View.VISIBLE, full.findViewById(R.id.result2_container).getVisibility());
    }

    @Test
    public void scoresFromToolsTab() throws Exception {
        // With RememberAuthorityAccount set, the sign-in form refills the password on the next
        // visit, as the last assert checks.
        S.put(RuntimeEnvironment.getApplication(), "RememberAuthorityAccount", true);
        SignUpBBtActivity signIn = openTool(R.id.queryResults, SignUpBBtActivity.class);
        TextInputLayout account = signIn.findViewById(R.id.SU_textInputLayout_username);
        TextInputLayout password = signIn.findViewById(R.id.SU_textInputLayout_password);
        account.getEditText().setText("201830630303");
        password.getEditText().setText("wrong");
        signIn.findViewById(R.id.SU_btn_signUp).performClick();
        // A wrong password gives the combined wrong-credentials-or-server toast and an error under
        // the password field.
        assertTrue(AppHost.waitUntil(() -> Utils.USERNAME_PSSWORD_ERROR_OR_SEVER_ERROR.equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("请检查输入密码", password.getError());

        password.getEditText().setText("scut2018");
        signIn.findViewById(R.id.SU_btn_signUp).performClick();
        QueryScoreInfoActivity info = next(signIn, QueryScoreInfoActivity.class);
        // The name shown on the query screen comes back with a successful sign-in.
        assertEquals("王浩然", text(info, R.id.thename));
        select(info, R.id.yearSpinner, 1);
        select(info, R.id.termspinner, 2);
        info.findViewById(R.id.queryScore).performClick();
        QueryScoreResultActivity result = next(info, QueryScoreResultActivity.class);
        ListView list = result.findViewById(R.id.Score_listView);
        assertTrue(AppHost.waitUntil(() -> list.getAdapter().getCount() > 1));
        // The first four texts are the header captions, followed by subject, score, credit and
        // rank for each course; 5 adapter items in all.
        assertEquals(Arrays.asList("科目", "成绩", "学分", "排名", "高等数学（下）", "71", "5.0", "101"),
                AppHost.texts(list).subList(0, 8));
        assertEquals(5, list.getAdapter().getCount());
        List<String> shown = AppHost.texts(list); // the retaken exam comes last
        assertEquals(Arrays.asList("线性代数", "64", "2.5"), shown.subList(shown.size() - 3, shown.size()));

        // the password changed since sign-in: the server answers an error, which is tried three times and then told
        Intent changed = new Intent(result.getIntent()).putExtra("password", "changed");
        // This copy of the result intent differs only in its password extra, and the activity must
        // finish itself and show SERVER_ERROR.
        QueryScoreResultActivity refused = Robolectric.buildActivity(QueryScoreResultActivity.class, changed).setup().get();
        assertTrue(AppHost.waitUntil(refused::isFinishing));
        assertTrue(ShadowToast.showedToast(Utils.SERVER_ERROR));

        SignUpBBtActivity again = openTool(R.id.queryResults, SignUpBBtActivity.class);
        // The password remembered is the one from the successful sign-in, not the wrong one tried
        // first.
        assertEquals("scut2018", ((TextInputLayout) again.findViewById(R.id.SU_textInputLayout_password)).getEditText().getText().toString());
    }

    @Test
    public void campusMapFromToolsTab() throws Exception {
        CampusMapActivity map = openTool(R.id.campusMap, CampusMapActivity.class);
        // Row 0 of the places list is building 31, and its info line appears after the click.
        shadowOf((ListView) map.findViewById(R.id.map_lv_places)).performItemClick(0);
        assertTrue(AppHost.waitUntil(() -> text(map, R.id.map_tv_info).length() > 0));
        assertEquals("31号楼（教学楼）", text(map, R.id.map_tv_info));

        // Each pair is the start text to type and the info line expected after the route search.
        for (String[] asked : new String[][]{{"三十一", "31号楼 → 图书馆：约305米"}, {"火星", "无此地点数据"}}) {
            map.findViewById(R.id.map_btn_route).performClick();
            // The request is peeked before next() takes it, so the route's result can be delivered
            // to the map with the same intent.
            Intent request = shadowOf(map).peekNextStartedActivity();
            RouteSearchActivity route = next(map, RouteSearchActivity.class);
            TextView from = route.findViewById(R.id.map_et_startPoint);
            from.requestFocus();
            from.setText(asked[0]);
            ListView suggestions = route.findViewById(R.id.map_lv_route);
            // Only a known start gets suggestions: 三十一 gives exactly one, which fills in 31号楼,
            // while 火星 gives none and is searched as typed.
            if (suggestions.getAdapter().getCount() > 0) {
                assertEquals(1, suggestions.getAdapter().getCount());
                shadowOf(suggestions).performItemClick(0);
                assertEquals("31号楼", from.getText().toString());
            }
            ((TextView) route.findViewById(R.id.map_et_endPoint)).setText("图书馆");
            route.findViewById(R.id.map_btn_searchRoute).performClick();
            shadowOf(map).receiveResult(request, shadowOf(route).getResultCode(), shadowOf(route).getResultIntent());
            assertEquals(asked[1], text(map, R.id.map_tv_info));
        }
    }

    /**
     * Runs NumChange's steps in order on the parsed number: convertAtoW, then degree, then
     * degreezero; the tests take the result as the full Chinese numeral.
     */
    private static String chinese(String digits) {
        NumChange change = new NumChange(digits);
        return change.degreezero(change.degree(NumChange.convertAtoW(change.number)));
    }

    @Test
    public void numeralsConvertBothWays() {
        // Every number from 0 to 9999 must come back unchanged through cnNumericToArabic.
        for (int n = 0; n < 10000; n++)
            assertEquals(n, CNNMFilter.cnNumericToArabic(chinese("" + n), true));
        assertEquals(Arrays.asList("三十一", "十", "零", "一百零一", "一千零一", "十万", "七"),
                Arrays.asList(chinese("31"), chinese("10"), chinese("0"), chinese("101"), chinese("1001"), chinese("100000"), chinese("007")));
        assertEquals(31, CNNMFilter.cnNumericToArabic("三十一", true));
        assertEquals(15, CNNMFilter.cnNumericToArabic("十五", true));
        // cnNumericToArabic also reads digit-by-digit numerals, so 一零一 is 101.
        assertEquals(101, CNNMFilter.cnNumericToArabic("一零一", true));
        // whatever the text, no exception
        chinese("");
        chinese("98765432109876543210");
        CNNMFilter.cnNumericToArabic("", true);
        CNNMFilter.cnNumericToArabic("十十零零九九九九九九九九九九九九九九九九九九九九", true);
    }

    @Test
    public void positionSearchSuggestsAndFinds() {
        PositionSearch search = PositionSearch.getInstance(RuntimeEnvironment.getApplication());
        List<String> got = new ArrayList<>();
        // The listener replaces got with each result, so each assert sees only the latest
        // suggestion list.
        search.setOnGetSuggestionResultListener(res -> {
            got.clear();
            got.addAll(res);
        });
        // With the NORTH data, 三十一 matches only 31号楼, while 三 matches all four buildings starting
        // with 3.
        search.initPoiDatas(RuntimeEnvironment.getApplication(), PositionSearch.NORTH);
        search.getSuggestion("三十一");
        assertEquals(Arrays.asList("31号楼"), got);
        search.getSuggestion("三");
        assertEquals(Arrays.asList("31号楼", "32号楼", "33号楼", "34号楼"), got);

        search.initPoiDatas(RuntimeEnvironment.getApplication(), PositionSearch.SOUTH);
        // After switching to SOUTH, matching ignores case for a1 and reads 1 as 一 in 第1.
        search.getSuggestion("a1");
        assertEquals(Arrays.asList("A1"), got);
        search.getSuggestion("第1");
        assertEquals(Arrays.asList("第一饭堂"), got);
        search.getSuggestion("火星");
        assertEquals(0, got.size());

        // getPosition returns the matching places; an unknown name gives one entry whose placename
        // is 无此地点数据.
        assertEquals(113.4045, search.getPosition("A2").get(0).center.longitude, 1e-9);
        assertEquals("无此地点数据", search.getPosition("A9").get(0).placename);
        // inside A2's rectangle but off its centre, on A3's corner, and outside every rectangle
        assertEquals("A2", search.searchPositionData(new LatLng(23.0482, 113.4048)).placename);
        assertEquals("A3", search.searchPositionData(new LatLng(23.0494, 113.4059)).placename);
        assertEquals("无此地点数据", search.searchPositionData(new LatLng(23.0470, 113.4045)).placename);
    }

    /** SpareResultActivity as SpareInfoActivity starts it: room and period pairs in flat extras. */
    private static SpareResultActivity spareResult(String period, Object... roomsAndPeriods) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpareResultActivity.class)
                .putExtra("date", "2026-12-17").putExtra("period", period).putExtra("campus", "S")
                .putExtra("building", "A1").putExtra("buildingPosition", 1).putExtra("length", roomsAndPeriods.length / 2);
        for (int i = 0; i < roomsAndPeriods.length / 2; i++)
            intent.putExtra("spareRoomData" + i, (String) roomsAndPeriods[2 * i])
                    .putExtra("spareRoomPeriod" + i, (int) (Integer) roomsAndPeriods[2 * i + 1]);
        return Robolectric.buildActivity(SpareResultActivity.class, intent).setup().get();
    }

    private static List<String> marked(Activity a, int grid) {
        List<String> marked = new ArrayList<>();
        for (RoomBean room : rooms(a, grid))
            marked.add(room.getRoom() + (room.isContinu() ? "*" : ""));
        return marked;
    }

    @Test
    public void spareRoomsFreeInBothPeriodsAreMarked() {
        // For period "1", period-2 rooms fill the first grid and period-3 rooms the second; A1-101
        // is in both, so it is starred in each, and its cell at position 0 is painted yellow.
        SpareResultActivity afternoon = spareResult("1", "A1-101", 2, "A1-102", 2, "A1-201", 3, "A1-101", 3);
        assertEquals(Arrays.asList("A1-101*", "A1-102"), marked(afternoon, R.id.result_one));
        assertEquals(Arrays.asList("A1-201", "A1-101*"), marked(afternoon, R.id.result_two));
        assertEquals("5-6节 7-8节", text(afternoon, R.id.period1) + " " + text(afternoon, R.id.period2));
        GridView grid = afternoon.findViewById(R.id.result_one);
        assertEquals(android.graphics.Color.YELLOW,
                ((android.graphics.drawable.ColorDrawable) grid.getAdapter().getView(0, null, grid).getBackground()).getColor());

        // Period "2" with only period-4 rooms fills one grid and hides the second container.
        SpareResultActivity evening = spareResult("2", "A1-101", 4, "A1-102", 4);
        assertEquals(Arrays.asList("A1-101", "A1-102"), marked(evening, R.id.result_one));
        assertEquals(View.GONE, evening.findViewById(R.id.result2_container).getVisibility());
    }

    @Test
    public void spareDateListCrossesMonthEnds() {
        TimeZone zone = TimeZone.getDefault();
        int checked = 0;
        try {
            // a zone offset of d days moves the app's "today" d days from today's UTC date
            for (int d = -24; d <= 24; d++) {
                LocalDate day = LocalDate.now(ZoneOffset.UTC).plusDays(d);
                // Only days whose next two days reach into another month are checked, so every
                // checked list spans a month end.
                if (day.plusDays(2).getMonthValue() == day.getMonthValue())
                    continue;
                // The offset is d times 86,400,000 ms; at d = 24 that is 2,073,600,000, which
                // still fits in an int.
                TimeZone.setDefault(new SimpleTimeZone(d * 86400000, "shifted"));
                // The activity is built after the zone change, so it works out today in that zone.
                Spinner dates = Robolectric.buildActivity(SpareInfoActivity.class).setup().get().findViewById(R.id.dateSpinner);
                for (int i = 0; i < 3; i++) {
                    LocalDate want = day.plusDays(i);
                    // Position 0 is not a date; positions 1 to 3 must be that day and the next
                    // two, written year-month-day without leading zeros.
                    assertEquals(want.getYear() + "-" + want.getMonthValue() + "-" + want.getDayOfMonth(), dates.getItemAtPosition(i + 1));
                }
                checked++;
            }
        } finally {
            // Restores the zone even when an assert fails, so later tests keep the real default.
            TimeZone.setDefault(zone);
        }
        // Each month end gives two such days, its last two, so the 49 checked offsets are expected
        // to include at least two.
        assertTrue(checked >= 2);
    }
}
