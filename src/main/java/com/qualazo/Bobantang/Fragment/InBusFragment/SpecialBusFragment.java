/*
 * Shows where the special-line buses currently are on a station list, for one of two directions,
 * and lets the user refresh, flip the direction or view a timetable image. Bus data arrives by two
 * routes: an HTTP request through HttpHelper, whose response handler parses a BusSearchResult, and
 * a broadcast on "com.android.bbt.special" that carries a parcelable list of BusData. Both routes
 * end in ShowSpecialBus, which hands at most four station indexes to the adapter. The direction,
 * stop and first-start flags and the refresh button are static, so the static stop() and
 * firstStart() can drive whichever instance is showing. onCreate must run before any request,
 * because it sets the shared HttpHelper.
 */
package com.qualazo.Bobantang.Fragment.InBusFragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.qualazo.Bobantang.Adapter.SpecialBusAdapter;
import com.qualazo.Bobantang.Base.HttpHelper;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.R;
import com.qualazo.Bobantang.data.Bus.BusData;
import com.qualazo.Bobantang.data.Bus.BusEvent;
import com.qualazo.Bobantang.data.Bus.BusSearchResult;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SpecialBusFragment extends Fragment {

    /**
     * Static so the static stop() can cancel requests; it is assigned only in onCreate, so stop()
     * relies on onCreate having run at least once.
     */
    private static HttpHelper _httpHelper;
    /**
     * Static so the static firstStart() can click it; onDetach sets it to null so that
     * firstStart() skips the click afterwards.
     */
    private static ImageView specialBus_btn_refresh;
    private ProgressBar specialBus_progressBar;
    private ImageView specialBus_btn_direction;
    private ImageView specialBus_im_direction;
    private ImageView specialBus_btn_timetable;
    /**
     * Shared by the response handler, the direction listener and each request; it also chooses
     * SPECIALBUS_SOUTH or SPECIALBUS_NORTH when parsing and when posting BusEvent.
     */
    private static boolean direction=true;//true: go south, false: go north
    private ListView stationLists;
    private SpecialBusAdapter stationAdapter;
    private static final int IMAGE_ID_FIRST = 2131232512;
    /**
     * Set by stop() and cleared by firstStart() and onResume; it silences only the toasts, and the
     * list is still updated.
     */
    private static boolean isStop=false;
    /**
     * Set by firstStart() and by a direction change, and cleared after every successful response,
     * so the bus count is announced once per start or flip.
     */
    public static boolean firstStart=false;
    private UpdateReceiver receiver;

    /**
     * Shared by the refresh button and the direction listener, so both paths update the same
     * views.
     */
    private AsyncHttpResponseHandler refreshBusHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Log.d("specialbus", "refresh bus succees");
            // A response can arrive after the fragment has been detached; returning here keeps the
            // handler from touching views or calling toast with a null context.
            if (getActivity() == null) return;

            BusSearchResult busSearchResult=null;
            try {
                // If parsing throws, busSearchResult stays null: the spinner is still swapped back
                // and the event still posted, but the list is left as it was.
                busSearchResult = new BusSearchResult(new String(responseBody),direction ?BusData.SPECIALBUS_SOUTH : BusData.SPECIALBUS_NORTH);
            } catch (Exception e) {
                e.printStackTrace();
            }
            specialBus_btn_refresh.setVisibility(View.VISIBLE);
            specialBus_progressBar.setVisibility(View.INVISIBLE);
            if (!isStop) {
                int amount=0;
                if (busSearchResult != null) {
                    amount=busSearchResult.getRunningBusNum();
                }
                //no bus
                if(amount==0){
                    Toast.makeText(getActivity(), "当前方向没有专线二在运行", Toast.LENGTH_SHORT).show();
                }
                //only announce the count after a fresh start or a direction change
                else if (firstStart) {
                    Toast.makeText(getActivity(), "当前方向有" + amount + "辆专线二在运行", Toast.LENGTH_SHORT).show();

                }
            }
            // Cleared even while stopped, so a muted response still uses up the one-time count
            // announcement.
            firstStart=false;


            if (busSearchResult != null) {
                ShowSpecialBus(busSearchResult);
            }
            // Posted on both the success and the failure path, tagged with the direction the
            // request was made for.
            EventBus.getDefault().post(new BusEvent(direction?BusData.SPECIALBUS_SOUTH:BusData.SPECIALBUS_NORTH));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            if (getActivity() == null) return;
            if (!isStop) {
                // Tells a device with no connectivity apart from a server that failed to answer,
                // and shows a different message for each.
                if (Utils.isNetworkConnected(getActivity()))
                    Utils.toastMessage(getActivity(), Utils.SERVER_ERROR);
                else
                    Utils.toastMessage(getActivity(), Utils.NET_ERROR);
            }
            specialBus_btn_refresh.setVisibility(View.VISIBLE);
            specialBus_progressBar.setVisibility(View.INVISIBLE);
            EventBus.getDefault().post(new BusEvent(direction?BusData.SPECIALBUS_SOUTH:BusData.SPECIALBUS_NORTH));
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v= inflater.inflate(R.layout.fragment_special_bus,container,false);

        //find listview
        stationLists = (ListView) v.findViewById(R.id.specialBus_lv_stations);
        stationAdapter = new SpecialBusAdapter(getActivity(),true);
        stationLists.setAdapter(stationAdapter);

        //bind view to variable
        specialBus_btn_refresh = (ImageView) v.findViewById(R.id.specialBus_btn_refresh);
        specialBus_progressBar = (ProgressBar) v.findViewById(R.id.specialBus_progressBar);
        specialBus_progressBar.setVisibility(View.INVISIBLE);
        specialBus_btn_direction=(ImageView) v.findViewById(R.id.specialBus_btn_direction);
        specialBus_btn_direction.setOnClickListener(new DirectionChangeListener());
        specialBus_im_direction=(ImageView) v.findViewById(R.id.specialBus_im_direction);
        specialBus_btn_timetable=(ImageView)v.findViewById(R.id.specialBus_btn_timeTable);
        specialBus_btn_timetable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView imageView=new ImageView(getActivity());
                imageView.setBackgroundDrawable(getResources().getDrawable(R.drawable.timetable_special));
                imageView.setMaxHeight(150);
                imageView.setMaxWidth(130);
                AlertDialog tableDialog = new AlertDialog.Builder(getActivity())
                        .setTitle("")
                        .setView(imageView)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create();
                // The dialog only shows the image; the empty OK handler relies on AlertDialog
                // dismissing itself when a button is pressed.
                tableDialog.show();
            }
        });
        //set listener, and send request when refresh btn clicked
        specialBus_btn_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the button behind a spinner until one of the handler callbacks swaps them
                // back, which stops repeated taps while a request is pending.
                specialBus_progressBar.setVisibility(View.VISIBLE);
                specialBus_btn_refresh.setVisibility(View.INVISIBLE);
                _httpHelper.getSpecialBus(getActivity(),direction,refreshBusHandler);
            }
        });

        return v;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses a single shared helper instance, which the static stop() also relies on.
        _httpHelper=HttpHelper.getInstance();

        receiver = new UpdateReceiver();
        IntentFilter filter = new IntentFilter();
        // Only broadcasts sent with exactly this action reach UpdateReceiver.
        filter.addAction("com.android.bbt.special");
        // Paired with unregisterReceiver in onDetach through the same field.
        getActivity().registerReceiver(receiver, filter);
    }

    /**
     * Takes the station index of the first buses, up to four, and stops at the smallest of 4, the
     * running count and the list size. For example, a running count of 3 with only two entries in
     * busDatas yields the indexes of entries 0 and 1. Null entries are skipped. It then resets the
     * adapter's markers and redraws.
     */
    public void ShowSpecialBus(BusSearchResult busSearchResult){
        List<Integer> index=new ArrayList<>();
        for(int i=0;i<4;i++){
            if(i<busSearchResult.getRunningBusNum() && busSearchResult.busDatas != null
                    && i<busSearchResult.busDatas.size() && busSearchResult.busDatas.get(i) != null){
                index.add(busSearchResult.busDatas.get(i).stationIndex);
            }
        }
        stationAdapter.resetBusShowingIndex(index);
        stationAdapter.notifyDataSetChanged();
    }
    /**
     * Cancels outstanding requests and posts BusEvent(NOT_NEED_BUS). The isStop flag then keeps any later
     * callbacks from toasting.
     */
    public static void stop() {
        _httpHelper.cancelAllRequest();
        EventBus.getDefault().post(new BusEvent(BusData.NOT_NEED_BUS));
        isStop = true;
    }
    /**
     * The null check covers calls made before onCreateView has bound the views or after onDetach.
     * performClick runs the same path as tapping refresh.
     */
    public static void firstStart(){
        firstStart=true;
        isStop=false;
        if(specialBus_btn_refresh!=null)
            specialBus_btn_refresh.performClick();
    }
    /**
     * Branches on the "key" extra. A bus-data refresh builds the result straight from the
     * parcelable list, so no JSON parsing happens here. A missing list is ignored, "new_version"
     * is ignored, and "net_error" shows the same messages as a failed HTTP request.
     */
    public class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("specialbus","recieve updated Bus");
            String key = intent.getStringExtra("key");
            if ("busdata_refresh".equals(key)) {
                ArrayList<BusData> busData = intent.getParcelableArrayListExtra("busdata_key");
                if (busData == null) {
                    return;
                }
                BusSearchResult result = new BusSearchResult(busData);
                ShowSpecialBus(result);
            }
            else if ("new_version".equals(key)) {
                //nothing to do here
            }
            else if ("net_error".equals(key)) {
                // Unlike the HTTP failure path, this toast is not gated by isStop.
                if (Utils.isNetworkConnected(getActivity()))
                    Utils.toastMessage(getActivity(), Utils.SERVER_ERROR);
                else
                    Utils.toastMessage(getActivity(), Utils.NET_ERROR);
            }
        }
    }
    /**
     * Flips the direction and builds a fresh adapter with the matching orientation flag, which
     * drops the markers from the previous direction. It rotates the arrow and requests data for
     * the new direction. Setting firstStart makes the next successful response announce the bus
     * count.
     */
    private class DirectionChangeListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Log.d("specialbus","onclick toggle button");
            specialBus_btn_refresh.setVisibility(View.INVISIBLE);
            specialBus_progressBar.setVisibility(View.VISIBLE);
            RotateAnimation animation;
            firstStart=true;
            if(direction==true){
                //switch direction and rotate the direction arrow
                direction=false;
                Log.d("SpecialBus","now to the north");
                stationAdapter=new SpecialBusAdapter(getActivity(),false);
                stationLists.setAdapter(stationAdapter);
                // The 0→180 and 180→360 rotations, with setFillAfter(true), leave the arrow at its
                // end angle, so each tap starts from where the last one stopped and two taps make
                // a full turn.
                animation =new RotateAnimation(0,180, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);

            }
            else {
                direction=true;
                stationAdapter=new SpecialBusAdapter(getActivity(),true);
                stationLists.setAdapter(stationAdapter);
                animation=new RotateAnimation(180,360,Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
            }
            animation.setInterpolator(new LinearInterpolator());
            animation.setDuration(300);
            animation.setFillAfter(true);
            specialBus_im_direction.startAnimation(animation);
            // The helper is null until onCreate has run; in that case the view changes still
            // happen, but no request is sent.
            if(_httpHelper!=null) {
                _httpHelper.getSpecialBus(getActivity(), direction, refreshBusHandler);
            }
        }
    }
    @Override
    public void onDetach() {
        Log.d("SpecialBusFragment","onDetach()");
        getActivity().unregisterReceiver(receiver);
        // After detaching, a static firstStart() call finds null and does not click a button whose
        // fragment is gone.
        specialBus_btn_refresh = null;
        super.onDetach();
    }
    @Override
    public void onResume() {
        super.onResume();
        AVAnalytics.onFragmentStart("SpecialBusFragment");
        // Clears the stop flag, so a fragment that was stopped and then resumed shows toasts
        // again.
        isStop=false;
    }
    @Override
    public void onPause() {
        super.onPause();
        // Closes the analytics session that onResume opened under the same fragment name.
        AVAnalytics.onFragmentEnd("SpecialBusFragment");
    }

}
