/*
 * Drives the bus tab of MainActivity against the test server. The server's clock is fixed through
 * the stubserver.now property, so bus positions are predictable. The tests check which station
 * rows show a bus marker, the running-count toasts, the timetable dialogs, manual and periodic
 * refresh, and server failures. The last test checks BusSearchResult parsing of both feed formats,
 * BusData lists sent through a Parcel as the refresh broadcasts carry them, and
 * BusData.calculateStation. Every test ends by clearing the clock property and stopping AppHost,
 * so no refresh keeps asking into the next test.
 */
package com.qualazo.Bobantang;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.qualazo.Bobantang.Activity.MainActivity;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.data.Bus.BusData;
import com.qualazo.Bobantang.data.Bus.BusSearchResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bus tab against the stand-in's bus feeds, and the rules the markers rest on. */
@RunWith(RobolectricTestRunner.class)
public class BusTest {
    /**
     * Epoch seconds of midnight on one fixed day in Shanghai time; serverTime and the stop-time
     * checks add hours and minutes to it.
     */
    private static final long DAY = LocalDate.of(2026, 3, 2).atStartOfDay(ZoneId.of("Asia/Shanghai")).toEpochSecond();

    @After
    public void tearDown() {
        System.clearProperty("stubserver.now");
        AppHost.stop(); // the refresh asks an absent server again and again, each answer after retries
    }

    // campus buses leave every 10 min from 07:30 (north and south in turn), 2 min a station;
    // special buses every 20 min from 07:00, 3 min a station
    private static void serverTime(int hour, int minute) {
        // The property holds milliseconds, so the seconds sum is multiplied by 1000; for 09:05
        // that is (DAY + 32400 + 300) * 1000.
        System.setProperty("stubserver.now", String.valueOf((DAY + hour * 3600 + minute * 60) * 1000));
    }

    /** The stations whose marker shows, as the list draws its rows. */
    private static List<Object> marked(ListView list, int marker) {
        // Rows are built fresh through the adapter's getView instead of read from the ListView's
        // children, so rows outside the laid-out area are checked too.
        List<Object> stations = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only the given marker's visibility decides, so a row with the other direction's
            // marker is not counted.
            if (list.getAdapter().getView(i, null, list).findViewById(marker).getVisibility() == View.VISIBLE) {
                stations.add(list.getAdapter().getItem(i));
            }
        }
        return stations;
    }

    private static void page(MainActivity activity, int index) throws Exception {
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.bus_tab_layout)).getChildAt(0)).getChildAt(index).performClick();
        // A condition that already holds still idles the main looper once, which runs the work the
        // click posted.
        AppHost.waitUntil(() -> true);
    }

    private static boolean toast(String text) throws Exception {
        // Waits up to 10 s, twice the default, because a failing request may only toast after
        // retries.
        return AppHost.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void campusBus() throws Exception {
        // Server time is set before the app starts, so the first feed the app fetches already
        // reflects 09:05.
        serverTime(9, 5);
        MainActivity activity = AppHost.start();
        ListView stations = activity.findViewById(R.id.campusBus_lv_station);
        // 08:50 north, now at station 8; 09:00 south, now at station 10
        assertTrue(AppHost.waitUntil(() -> marked(stations, R.id.busNorth).equals(Arrays.asList("附中站"))));
        assertEquals(Arrays.asList("北湖站"), marked(stations, R.id.busSouth));

        activity.findViewById(R.id.bus_btn_timeTable).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        page(activity, 1);
        page(activity, 0);
        // The running-count toast is only awaited after the test leaves the campus page and
        // returns to it.
        assertTrue(toast("当前有2辆校巴在运行"));

        serverTime(9, 9);
        // No button is pressed here: moving the looper clock on by 15 s has to trigger the
        // periodic refresh, and the server clock now reads 09:09, so the markers must move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(AppHost.waitUntil(() -> marked(stations, R.id.busNorth).equals(Arrays.asList("北湖站"))));
        assertEquals(Arrays.asList("附中站"), marked(stations, R.id.busSouth));

        serverTime(9, 13);
        activity.findViewById(R.id.bus_btn_refresh).performClick();
        // The refresh button alone fetches the 09:13 positions; both markers move on by two
        // stations from 09:09.
        assertTrue(AppHost.waitUntil(() -> marked(stations, R.id.busNorth).equals(Arrays.asList("中山像站"))));
        assertEquals(Arrays.asList("西五站"), marked(stations, R.id.busSouth));

        // the last bus of the day reached its terminus at 22:22
        serverTime(23, 0);
        // The elapsed seconds are measured against the machine's clock, before and after the
        // click, so the expected message is bounded on both sides.
        long before = System.currentTimeMillis() / 1000 - (DAY + 22 * 3600 + 22 * 60);
        activity.findViewById(R.id.bus_btn_refresh).performClick();
        assertTrue(AppHost.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("上一辆校巴")));
        long after = System.currentTimeMillis() / 1000 - (DAY + 22 * 3600 + 22 * 60);
        // Either bound is accepted because a minute may tick over while the test waits for the
        // toast.
        assertTrue(Arrays.asList(stopped(before), stopped(after)).contains(ShadowToast.getTextOfLatestToast()));
        // After the last bus has stopped, no row shows a marker in either direction.
        assertEquals(0, marked(stations, R.id.busNorth).size() + marked(stations, R.id.busSouth).size());

        String server = System.getProperty("bbt.server");
        // Binding port 0 takes a free port, and closing it at once leaves an address where nothing
        // listens, so the refresh fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("bbt.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        try {
            activity.findViewById(R.id.bus_btn_refresh).performClick();
            assertTrue(toast(Utils.SERVER_ERROR));
            // a page that is not the feed is a server error too
            ShadowToast.reset();
            // With a path and a '?' appended to the address, whatever the app adds after it falls
            // into the query string, so the answer is a page that is not the bus feed.
            System.setProperty("bbt.server", server + "/news/index.php?");
            activity.findViewById(R.id.bus_btn_refresh).performClick();
            assertTrue(toast(Utils.SERVER_ERROR));
        } finally {
            // The address is restored in finally, so the later steps and other tests reach the
            // server even if an assertion fails.
            System.setProperty("bbt.server", server);
        }

        // a screen closed while both its buses are asked for
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        closed.get().findViewById(R.id.bus_btn_refresh).performClick();
        closed.get().findViewById(R.id.specialBus_btn_refresh).performClick();
        // Both requests are still pending when the screen is destroyed; the 2 s wait for any toast
        // must fail, showing that answers for a destroyed screen show nothing.
        closed.destroy();
        ShadowToast.reset();
        assertFalse(AppHost.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 2000));
    }

    private static String stopped(long seconds) {
        // For example, 3725 seconds gives 3725 / 3600 = 1 hour and 3725 / 60 % 60 = 62 % 60 = 2
        // minutes.
        return "上一辆校巴于" + seconds / 3600 + "小时" + seconds / 60 % 60 + "分前停车";
    }

    @Test
    public void specialBus() throws Exception {
        serverTime(9, 5);
        MainActivity activity = AppHost.start();
        page(activity, 1);
        // Opening the special bus page on its own fetches the southbound feed and toasts its
        // running count.
        assertTrue(toast("当前方向有3辆专线二在运行"));
        ListView stations = activity.findViewById(R.id.specialBus_lv_stations);
        // southbound: left 08:20, 08:40 and 09:00, now at stop 16, 9 and 2 of 21
        assertEquals(Arrays.asList("广工站", "北山站", "消防总队站"), marked(stations, R.id.bus));
        activity.findViewById(R.id.specialBus_btn_timeTable).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        View direction = activity.findViewById(R.id.specialBus_btn_direction);
        direction.performClick();
        ListView north = activity.findViewById(R.id.specialBus_lv_stations);
        assertTrue(AppHost.waitUntil(() -> marked(north, R.id.bus).equals(Arrays.asList("广药路站", "市国家档案馆南站", "科韵路站"))));
        // The northbound line has 22 stations against 21 southbound, so the count shows the
        // adapter switched lines.
        assertEquals(22, north.getAdapter().getCount());

        serverTime(23, 0);
        // At 23:00 no bus runs; this click turns the direction back to southbound, which reports
        // none running.
        direction.performClick();
        assertTrue(toast("当前方向没有专线二在运行"));
        assertEquals(21, stations.getAdapter().getCount());
        assertEquals(0, marked(stations, R.id.bus).size());

        String server = System.getProperty("bbt.server");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("bbt.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
        try {
            ShadowToast.reset();
            // No button is clicked here: idling 15 s has to let the special bus page's periodic
            // refresh reach the dead port and toast the error.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
            assertTrue(toast(Utils.SERVER_ERROR));
        } finally {
            System.setProperty("bbt.server", server);
        }
    }

    @Test
    public void feedsParseToStationsAndRunningCounts() throws Exception {
        // Campus feed: an object keyed by bus name, each bus with direction, stop, station index
        // and percent between stations; only two of the four count as running.
        BusSearchResult campus = new BusSearchResult("{"
                + "\"1\":{\"Name\":\"1\",\"Direction\":false,\"Time\":100,\"Stop\":false,\"StationIndex\":12,\"Percent\":0.4,\"Fly\":false},"
                + "\"2\":{\"Name\":\"2\",\"Direction\":true,\"Time\":300,\"Stop\":true,\"StationIndex\":1,\"Percent\":0,\"Fly\":false},"
                + "\"3\":{\"Name\":\"3\",\"Direction\":true,\"Time\":200,\"Stop\":false,\"StationIndex\":5,\"Percent\":0,\"Fly\":true},"
                + "\"4\":{\"Name\":\"4\",\"Direction\":true,\"Time\":0,\"Stop\":false,\"StationIndex\":3,\"Percent\":0,\"Fly\":false}}", BusData.CAMPUSBUS);
        assertEquals(4, campus.size());
        assertEquals(2, campus.getRunningBusNum());
        // The special bus feed is a "d" array of stationSeq values; south and north parse the same
        // shape with different bus types.
        BusSearchResult south = new BusSearchResult("{\"d\":[{\"stationSeq\":1},{\"stationSeq\":21}]}", BusData.SPECIALBUS_SOUTH);
        BusSearchResult north = new BusSearchResult("{\"d\":[{\"stationSeq\":1},{\"stationSeq\":22}]}", BusData.SPECIALBUS_NORTH);
        assertEquals(0, new BusSearchResult("{\"d\":[]}", BusData.SPECIALBUS_NORTH).getRunningBusNum());
        BusSearchResult copy = campus.clone();
        // A clone keeps the size and running count of its source.
        assertEquals(Arrays.asList(4, 2, 2), Arrays.asList(copy.size(), copy.getRunningBusNum(), south.clone().size()));

        // what the receivers read back from RefreshService's broadcasts
        List<String> seen = new ArrayList<>();
        for (BusSearchResult result : new BusSearchResult[]{campus, south, north}) {
            // Writing the Intent to a Parcel and reading it back runs BusData's Parcelable code,
            // as happens when RefreshService's broadcasts reach a receiver.
            Intent intent = new Intent("com.android.bbt.campus").putParcelableArrayListExtra("busdata_key", result.busDatas);
            Parcel parcel = Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            // The read position must go back to 0 after writing; otherwise createFromParcel reads
            // from the end of the data.
            parcel.setDataPosition(0);
            ArrayList<BusData> received = Intent.CREATOR.createFromParcel(parcel).getParcelableArrayListExtra("busdata_key");
            BusSearchResult read = new BusSearchResult(received);
            seen.add(read.getRunningBusNum() + ":" + read.busType);
            for (BusData bus : received) {
                seen.add(bus.stationIndex + (bus.direction ? "S" : "N") + bus.calculateStation());
            }
        }
        // The expected list encodes the mapping: south stationSeq 1 becomes index 20 and 21
        // becomes 0 (21 - seq), north 1 becomes 0 and 22 becomes 21 (seq - 1), and busType is 1
        // for campus, 3 for south, 2 for north.
        assertEquals(Arrays.asList("2:1", "12N12", "1S1", "5S5", "3S3", "2:3", "20S20", "0S0", "2:2", "0N0", "21N21"), seen);

        // between stations a campus bus is reckoned at its next one
        BusData bus = campus.busDatas.get(3);
        // This is the southbound bus at index 3: percent 0.5 reckons it at 3, while 0.25 reckons
        // it at 2.
        bus.percent = 0.5;
        assertEquals(3, bus.calculateStation());
        bus.percent = 0.25;
        assertEquals(2, bus.calculateStation());
        // The same 0.25 on a northbound bus gives 4, so the direction decides which neighbouring
        // index counts as the next station.
        bus.direction = BusData.TO_THE_NORTH;
        assertEquals(4, bus.calculateStation());
    }
}
