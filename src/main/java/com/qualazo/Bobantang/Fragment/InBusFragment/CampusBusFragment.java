/*
 * Shows campus bus positions as markers in a station list. onCreate binds RefreshService and
 * registers UpdateReceiver. onCreateView builds the list and starts an HTTP fetch;
 * refreshBusHandler parses the reply into a BusSearchResult, shows a status toast and hands the
 * buses to ShowCampusBus, which the receiver also feeds from service broadcasts. The static stop()
 * and firstStart() share the static flags and client with every instance. A long press on row 2
 * plays a timed sequence of generated bus data through a worker thread and sequenceHandler, then
 * clicks refresh to bring back server data.
 */
package com.qualazo.Bobantang.Fragment.InBusFragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.qualazo.Bobantang.Adapter.CampusBusAdapter;
import com.qualazo.Bobantang.Base.ServiceConnect;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.R;
import com.qualazo.Bobantang.Service.RefreshService;
import com.qualazo.Bobantang.data.Bus.BusData;
import com.qualazo.Bobantang.data.Bus.BusEvent;
import com.qualazo.Bobantang.data.Bus.BusSearchResult;
import com.qualazo.Bobantang.data.Bus.CampusBusData;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CampusBusFragment extends Fragment{

    /**
     * Assigned only in onCreate, and each onCreate replaces it, so stop() needs at least one
     * onCreate to have run before it is called.
     */
    private static AsyncHttpClient httpClient;
    /**
     * While true, a successful reply with running buses toasts their count; it is cleared after
     * the first successful parse and set again by firstStart().
     */
    private static boolean firstStart = true;
    /**
     * Set by stop() and cleared by firstStart(); while true, both response handlers skip their
     * toasts but still update the views.
     */
    private static boolean isStop = false;

    private ServiceConnection mConnection;
    private UpdateReceiver receiver;
    private CampusBusAdapter stationAdapter;
    private ProgressBar Bus_progressBar;
    /**
     * Static so the static firstStart() can click it. It is null before the first onCreateView and
     * after onDetach, which is why firstStart() checks it.
     */
    private static ImageView bus_btn_refresh;
    private ListView stationLists;
    private Handler sequenceHandler;
    /**
     * Working list that sequenceHandler grows and shrinks; replaced by an empty list after index
     * 24 so the next run starts from nothing.
     */
    ArrayList<BusData> sequenceBusDatas = new ArrayList<>();
    /**
     * True whenever no sequence runs; the long-click listener, the worker thread, sequenceHandler
     * and UpdateReceiver all read it.
     */
    boolean sequenceEnded = true;

    public CampusBusFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        httpClient = new AsyncHttpClient();
        Intent intent = new Intent();
        mConnection = new ServiceConnect.InitServiceConnection(getActivity());
        intent.setClass(getActivity(), RefreshService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; mConnection is kept so
        // onDetach can unbind with the same object.
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        receiver = new CampusBusFragment.UpdateReceiver ();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.bbt.campus");
        // Only broadcasts with this action reach UpdateReceiver.
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_campus_bus, container, false);

        Bus_progressBar = (ProgressBar) v.findViewById(R.id.Bus_progressBar);
        Bus_progressBar.setVisibility(View.INVISIBLE);
        stationLists = (ListView) v.findViewById(R.id.campusBus_lv_station);
        stationAdapter = new CampusBusAdapter(getActivity());
        stationLists.setAdapter(stationAdapter);

        stationLists.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the row at position 2 starts the sequence, and only while none runs.
                if (position == 2 && sequenceEnded){
                    EventBus.getDefault().post(new BusEvent(BusData.NOT_NEED_BUS));
                    stationAdapter.setSuspendingAnim();
                    // Set before the thread starts, so the loop condition holds on its first check
                    // and a second long press during the run is ignored.
                    sequenceEnded = false;
                    Thread sequenceThread = new Thread() {
                        int index = 0;
                        // Sends indexes 0 to 24 at 250 ms apart, so the run lasts about 6 seconds.
                        // Index 24 sets sequenceEnded before it is sent, which makes 24 the last
                        // message. This thread only posts messages; all list and view changes
                        // happen in sequenceHandler.
                        public void run() {
                            while (!sequenceEnded) {
                                if (index == 24) {
                                    sequenceEnded = true;
                                }
                                Message msg = sequenceHandler.obtainMessage();
                                msg.arg1 = index;
                                sequenceHandler.sendMessage(msg);
                                index++;
                                try {
                                    sleep(250);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    };
                    sequenceThread.start();
                }
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

        // Built without a Looper argument, so it uses the looper of the thread running
        // onCreateView and handleMessage runs there, not on the worker thread.
        sequenceHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                int index = msg.arg1;
                // Indexes 0 to 11 each add two entries, so the list holds 24 after index 11.
                // Indexes 12 to 23 remove two each and empty it, and index 24 finds it empty and
                // shows no buses.
                if (index >= 12) {
                    if (sequenceBusDatas.size() != 0){
                        sequenceBusDatas.remove(0);
                    }
                    if (sequenceBusDatas.size() != 0){
                        sequenceBusDatas.remove(0);
                    }
                }
                else {
                    // At index 0 this adds (true, 12) and (false, 1); at index 11 it adds (true,
                    // 1) and (false, 12). The two numbers always sum to 13.
                    sequenceBusDatas.add(new CampusBusData(true, 12 - index));
                    sequenceBusDatas.add(new CampusBusData(false, index + 1));
                }
                ShowCampusBus(new BusSearchResult(sequenceBusDatas).busDatas);
                if (index == 24) {
                    stationAdapter.setAnim();
                    // Runs the same request path as a manual refresh, so server data replaces the
                    // generated markers.
                    bus_btn_refresh.performClick();
                    sequenceBusDatas = new ArrayList<BusData>();
                }
                return false;
            }
        });

        ImageView bus_btn_timeTable = (ImageView) v.findViewById(R.id.bus_btn_timeTable);
        bus_btn_refresh = (ImageView) v.findViewById(R.id.bus_btn_refresh);

        bus_btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays hidden until a response handler shows it again, so only one
                // request can be started from it at a time.
                Bus_progressBar.setVisibility(View.VISIBLE);
                bus_btn_refresh.setVisibility(View.INVISIBLE);
                httpClient.get(getActivity(), Utils.server("http://bus-data.example/go/data/"), refreshBusHandler);
            }
        });
        bus_btn_timeTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView imageView = new ImageView(getActivity());
                imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.timetable_campus));
                imageView.setMaxHeight(150);
                imageView.setMaxWidth(130);
                // The positive button's listener is empty, so the button only closes the dialog.
                new AlertDialog.Builder(getActivity()).setTitle("").setView(imageView)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create().show();
            }
        });
        // Every new view starts one fetch without waiting for a click.
        httpClient.get(getActivity(), Utils.server("http://bus-data.example/go/data/"), refreshBusHandler);

        return v;
    }

    /**
     * Cancels requests still in flight and suppresses toasts until firstStart() is called.
     */
    public static void stop(){
        httpClient.cancelAllRequests(true);
        EventBus.getDefault().post(new BusEvent(BusData.NOT_NEED_BUS));
        isStop = true;
    }

    public static void firstStart(){
        firstStart = true;
        isStop = false;
        // Before the first onCreateView, or after onDetach, only the flags are reset and no
        // request is sent.
        if (bus_btn_refresh != null){
            bus_btn_refresh.performClick();
        }
    }

    private AsyncHttpResponseHandler refreshBusHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // A reply that arrives after the fragment has left its activity is dropped, since the
            // toasts need a Context.
            if (getActivity() == null) return;
            BusSearchResult busSearchResult = null;
            try {
                busSearchResult = new BusSearchResult(new String(responseBody), BusData.CAMPUSBUS);
            } catch (Exception e) {
                e.printStackTrace();
                // A parse error takes the failure path, so the user gets the same error toast and
                // the refresh button comes back.
                onFailure(statusCode, headers, responseBody, e);
                return;
            }
            bus_btn_refresh.setVisibility(View.VISIBLE);
            Bus_progressBar.setVisibility(View.INVISIBLE);
            int amount = busSearchResult.getRunningBusNum();

            if (!isStop) {
                if(amount == 0){
                    // No bus running: report how long ago the last one stopped
                    long time = 0;
                    // Keeps the latest time among all entries. The comparison with
                    // currentTimeMillis()/1000 shows these are seconds; with an empty list time
                    // stays 0 and the elapsed value is the whole current epoch time.
                    for(BusData busData : busSearchResult.busDatas){
                        if(time <= busData.time){
                            time = busData.time;
                        }
                    }
                    long currentTime = System.currentTimeMillis() / 1000;
                    time = currentTime - time;
                    String toastTime = "";
                    // Example: 3725 s gives 1 hour and (3725/60)%60 = 2 minutes, "1小时2分", with the
                    // seconds dropped; 125 s gives "2分5秒"; 45 s gives "45秒".
                    if(time >= 60 * 60){
                        toastTime = toastTime + time / (60 * 60) + "小时";
                        toastTime = toastTime + (time / 60) % 60 + "分";
                    }else{
                        if(time >= 60){
                            toastTime = toastTime + (time / 60) % 60 + "分";
                        }
                        toastTime = toastTime + time % 60 + "秒";
                    }
                    Toast.makeText(getActivity(), "上一辆校巴于" + toastTime + "前停车", Toast.LENGTH_SHORT).show();
                }else if(firstStart) {
                    Toast.makeText(getActivity(), "当前有" + amount + "辆校巴在运行", Toast.LENGTH_SHORT).show();
                }
            }
            // Cleared even when isStop suppressed the toast, so the count toast appears at most
            // once after each firstStart().
            firstStart = false;
            ShowCampusBus(busSearchResult.busDatas);
            // BusEvent(CAMPUSBUS) is posted on both success and failure, so every request that completes
            // ends with it.
            EventBus.getDefault().post(new BusEvent(BusData.CAMPUSBUS));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            if (getActivity() == null) return;
            if(!isStop){
                // A connected device means the request reached the network, so the server error
                // message is shown; otherwise the network error message is shown.
                if(Utils.isNetworkConnected(getActivity())){
                    Utils.toastMessage(getActivity(), Utils.SERVER_ERROR);
                }else{
                    Utils.toastMessage(getActivity(), Utils.NET_ERROR);
                }
            }
            bus_btn_refresh.setVisibility(View.VISIBLE);
            Bus_progressBar.setVisibility(View.INVISIBLE);
            EventBus.getDefault().post(new BusEvent(BusData.CAMPUSBUS));
        }
    };

    /**
     * Buses flagged stop or fly get no marker. stationIndex is 1-based and the adapter takes
     * 0-based indexes, so a bus with direction true at station 3 adds 2 to sIndexes. An empty list
     * clears every marker.
     */
    public void  ShowCampusBus (ArrayList<BusData> busDatas){
        Log.d("bus","into show bus");
        List<Integer> sIndexes = new ArrayList<>();
        List<Integer> nIndexes = new ArrayList<>();
        for(int i = 0; i < busDatas.size(); i++){
            BusData busData = busDatas.get(i);
            if(!busData.stop && !busData.fly) {
                if(busData.direction){
                    sIndexes.add(busData.stationIndex - 1);
                }else{
                    nIndexes.add(busData.stationIndex - 1);
                }
            }
        }
        stationAdapter.resetBusShowingIndex(sIndexes,nIndexes);
        // resetBusShowingIndex only replaces the indexes; this call makes the list redraw with
        // them.
        stationAdapter.notifyDataSetChanged();
    }

    /**
     * An inner class, so it can read sequenceEnded and call ShowCampusBus; it branches on the
     * "key" extra.
     */
    public class UpdateReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            Log.d("campusbus","recieve updated Bus");
            String key = intent.getStringExtra("key");
            if ("busdata_refresh".equals(key)) {
                // This is null when the extra is missing, which the check below handles.
                ArrayList<BusData> busDatas = intent.getParcelableArrayListExtra("busdata_key");

                // While the sequence runs, sequenceEnded is false, so service broadcasts are ignored
                // and cannot overwrite the generated display.
                if (sequenceEnded && busDatas != null) {
                    ShowCampusBus(busDatas);
                }
            }else if ("new_version".equals(key)){

            }else if ("net_error".equals(key)){
                // Same message choice as onFailure, but shown even while isStop is set.
                if(Utils.isNetworkConnected(getActivity())){
                    Utils.toastMessage(getActivity(), Utils.SERVER_ERROR);
                }else{
                    Utils.toastMessage(getActivity(), Utils.NET_ERROR);
                }
            }
        }

    }

    @Override
    public void onDetach() {
        // Undoes the registerReceiver and bindService calls made in onCreate, using the same
        // receiver and connection objects, and ends a running sequence.
        getActivity().unregisterReceiver(receiver);
        getActivity().unbindService(mConnection);
        sequenceEnded = true;
        // Drops queued ticks so none reaches the views after detach; the worker loop exits at its
        // next check because sequenceEnded is now true.
        sequenceHandler.removeCallbacksAndMessages(null);
        // Lets firstStart() see that there is no view to click.
        bus_btn_refresh = null;
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics period that onResume opened under the same fragment name.
        AVAnalytics.onFragmentEnd("CampusBusFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        AVAnalytics.onFragmentStart("CampusBusFragment");
    }

}
