/*
 * Shows the running buses of one special bus line on a vertical route diagram, for the direction
 * picked with a toggle button. When the layout first finishes, the fragment reads the screen
 * position of each route node, passes them to BusViewData and adds four hidden bus icons. A
 * refresh, started by the refresh button, the direction toggle or the static firstStart(), asks
 * HttpHelper for data, and refreshBusHandler parses the reply and calls ShowSpecialBus.
 * ShowSpecialBus starts one worker thread per bus that sends progress messages to actionHandler,
 * which slides each icon between its old and new position. The static flags isStop, firstStart and
 * direction are shared across instances and set from outside through stop() and firstStart().
 */
package com.qualazo.Bobantang.Fragment.InBusFragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qualazo.Bobantang.Base.HttpHelper;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.R;
import com.qualazo.Bobantang.data.Bus.BusData;
import com.qualazo.Bobantang.data.Bus.BusEvent;
import com.qualazo.Bobantang.data.Bus.BusSearchResult;
import com.qualazo.Bobantang.data.Bus.BusViewData;
import com.qualazo.Bobantang.data.Bus.SpecialBusData;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class SpecialBusFragmentOld extends Fragment {

    /**
     * Set by stop() and cleared by firstStart() and onResume(); while true, the network callbacks
     * show no toasts.
     */
    private static boolean isStop = false;

    private static final int BUS_HEIGHT = 68; //小车图片高度
    /**
     * Makes the next successful refresh with at least one bus toast the bus count; onSuccess
     * clears it after any reply, so only one such toast appears per start or toggle.
     */
    public static boolean firstStart = false;
    private UpdateReceiver receiver;
    private static boolean direction = true;  //南
    private static HttpHelper _httpHelper;

    private RelativeLayout layout;
    /*
        顶层布局，
        通过给它设置 OnGlobalLayoutListener，在 onGlobalLayout() 中
        用 layout.findViewById() 获取各 node 的位置，
        并初始化专线的结点坐标
     */

    private ImageView specialBus_btn_direction;  //方向切换按钮
    /**
     * Static so firstStart() can click it; onDetach() sets it to null so firstStart() then does
     * nothing.
     */
    private static ImageView specialBus_btn_refresh;

    private ProgressBar specialBus_progressBar;  //刷新动画，不刷新就消失

    private DisplayMetrics screenSize;
    /**
     * Four entries, created in the global layout callback; entry i belongs to the icon whose view
     * id is IMAGE_ID_FIRST + i.
     */
    private static ArrayList<BusViewData> busViewList;
    private static final int IMAGE_ID_FIRST = 2131232512; //图片ID，为每辆车分配一个ID，方便索引

    private int busViewIndex = 0;
    /**
     * Read and reset by the first animation thread that starts; gives a step of 2 per frame
     * instead of 5.
     */
    private boolean isNewBus = false;

    private AnimationSet alphaAnim;
    private Handler actionHandler;

    private RelativeLayout north_layout;
    private RelativeLayout south_layout;

    public SpecialBusFragmentOld() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_special_bus_old, container, false);

        layout = (RelativeLayout) v.findViewById(R.id.layout_special);

        specialBus_btn_refresh = (ImageView) v.findViewById(R.id.specialBus_btn_refresh);

        specialBus_progressBar = (ProgressBar) v.findViewById(R.id.specialBus_progressBar);
        // Only one of the progress bar and the refresh button is visible at a time; the network
        // callbacks swap them back.
        specialBus_progressBar.setVisibility(View.INVISIBLE);

        north_layout = (RelativeLayout) v.findViewById(R.id.north_bus);
        south_layout = (RelativeLayout) v.findViewById(R.id.south_bus);

        specialBus_btn_direction = (ImageView) v.findViewById(R.id.specialBus_btn_direction);
        specialBus_btn_direction.setOnClickListener(new DirectionChangeListener());

        //初始化
        north_layout.setVisibility(View.INVISIBLE);

        //设置侦听器，在其内部获取正确的结点位置...
        layout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Runs once, after the first layout pass, because node tops are 0 until the views have
            // been laid out.
            @Override
            public void onGlobalLayout() {
                //移除掉GlobalLayout Listener，否则onGlobalLayout会被多次调用
                layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                //初始化position
                float scale = Utils.getScale(getActivity());
                // Each entry of the array is the resource id of one node image; the north and
                // south arrays get the same scaled top, times the factor from Utils.getScale.
                TypedArray ar = getActivity().getResources().obtainTypedArray(R.array.special_bus_node);
                float[] index_specialN = new float[ar.length()];
                float[] index_specialS = new float[ar.length()];
                for (int i = 0; i < ar.length(); i++) {
                    ImageView view = (ImageView) layout.findViewById(ar.getResourceId(i, 0));
                    index_specialN[i] = view.getTop() * scale;
                    index_specialS[i] = view.getTop() * scale;
                }
                // Replaces the value at index 20 of the south array with the south line's own last
                // node, so the array must have at least 21 entries or this line throws.
                index_specialS[20] = layout.findViewById(R.id.special_south_bus_last_node).getTop() * scale;  //南的最后一个结点坐标传递

                BusViewData.initSpecialIndex(index_specialN, index_specialS);
                ar.recycle();

                // Pulses from full to half opacity and back, once a second in each direction,
                // forever; one instance is shared by every bus icon.
                alphaAnim = new AnimationSet(true);
                AlphaAnimation Anim1 = new AlphaAnimation(1.0f, 0.5f);
                Anim1.setRepeatMode(Animation.REVERSE);
                Anim1.setRepeatCount(Animation.INFINITE);
                Anim1.setDuration(1000);
                alphaAnim.addAnimation(Anim1);

                //确定用于显示各Icon的IMAGEVIEW View
                busViewList = new ArrayList<BusViewData>();

                // Four icon slots, so ShowSpecialBus can display at most four buses at once.
                for (int i = 0; i < 4; i++) {
                    BusData busData = new SpecialBusData();
                    BusViewData busViewData = new BusViewData(busData);
                    busViewList.add(busViewData);

                    ImageView busStateImage = new ImageView(getActivity());
                    // The icon is placed with padding instead of layout params: left padding gives
                    // x, and actionHandler later sets top padding for y.
                    busStateImage.setPadding(busViewList.get(i).position.x, 0, 0, 0); //这里设置偏移
                    // Fixed ids let ShowSpecialBus, actionHandler and the toggle find each icon
                    // again with findViewById.
                    busStateImage.setId(IMAGE_ID_FIRST+i);
                    busStateImage.setVisibility(View.INVISIBLE);

                    layout.addView(busStateImage);
                }
            }
        });

        // Relies on the global layout callback having already filled busViewList, since the reply
        // leads to ShowSpecialBus.
        specialBus_btn_refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //刷新按钮的动画效果就是进度条
                specialBus_progressBar.setVisibility(View.VISIBLE);

                specialBus_btn_refresh.setVisibility(View.INVISIBLE);
                // The reply comes back through refreshBusHandler, which restores the button and
                // hides the progress bar on both success and failure.
                _httpHelper.getSpecialBus(getActivity(), direction, refreshBusHandler);
            }
        });

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _httpHelper = HttpHelper.getInstance();

        // Registered on the activity here and unregistered in onDetach; it only handles broadcasts
        // with this action.
        receiver = new UpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.bbt.special");
        getActivity().registerReceiver(receiver, filter);

        // Created in onCreate, so messages are handled on the main thread; the worker threads in
        // ShowSpecialBus post here because only this thread may move views.
        actionHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Bundle b = msg.getData();
                int position = b.getInt("busViewIndex");

                float percent = b.getFloat("percent");

                BusViewData busView = busViewList.get(position);

                ImageView busStateImage = (ImageView) layout.findViewById(IMAGE_ID_FIRST + position);

                int x = busView.position.x;
                // Linear interpolation minus busPositionError: with an old y of 100, a new y of
                // 200 and percent 0.25, y is 100*0.75 + 200*0.25 = 125, less the error.
                int y = (int)(busView.oldPosition.y * (1- percent) + busView.position.y * percent - busView.busPositionError);

                busStateImage.setPadding(x, y, 0, 0);

                return true;
            }
        });
    }

    /**
     * 展示专线二车辆图标
     * @param busSearchResult 查询结果
     */
    public void ShowSpecialBus(BusSearchResult busSearchResult){

        // Slots below the running count show a bus; the rest are hidden and reset to an empty
        // SpecialBusData, so stale buses from the last reply disappear.
        for (int i = 0; i < 4; i++) {
            ImageView busStateImage = (ImageView) layout.findViewById(IMAGE_ID_FIRST + i);
            if(i<busSearchResult.getRunningBusNum()) {
                BusData busData = busSearchResult.busDatas.get(i);
                busStateImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bus_small));
                // Updates oldPosition and position, which actionHandler then interpolates between.
                busViewList.get(i).refreshState(busData);

                // 动画效果
                // each thread animates its own bus, independent of later loop iterations
                final int index = i;
                // Each thread captures its own index and sends frames with percent going from 0 to
                // 1, one every sleepTime milliseconds.
                final Thread actionThread = new Thread() {

                    @Override
                    public void run() {
                        float j = 0;
                        float percent_step;
                        int sleepTime;
                        if(isNewBus){
                            percent_step = 2.0f;
                            sleepTime = 20;
                            isNewBus = false;
                        } else {
                            percent_step = 5.0f;
                            sleepTime = 20;
                        }

                        Bundle b = new Bundle();
                        b.putInt("busViewIndex", index);

                        // With a step of 5, j takes the values 0, 5, ..., 100, which gives 21
                        // frames ending at exactly 1.0.
                        while (j <= 100) {
                            Message msg = actionHandler.obtainMessage(); // 获取Message
                            try {
                                sleep(sleepTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            b.putFloat("percent", j / 100);
                            // A copy is sent each time because the same Bundle b is changed again
                            // before the next frame.
                            msg.setData(new Bundle(b));
                            actionHandler.sendMessage(msg);

                            // The clamp only matters for steps that do not divide 100: with a step
                            // of 3, after j = 99 it becomes 102 and is clamped to 100, which sends
                            // one more frame; after that frame 103 - 3 == 100, so the loop ends.
                            j += percent_step;
                            //保证最后一帧停在100%
                            if (j > 100 && j - percent_step != 100) j = 100;
                        }
                    }
                };



                // The blinking animation goes on until the slot is emptied by a later call, which
                // clears it.
                busStateImage.startAnimation(alphaAnim);
                busStateImage.setVisibility(View.VISIBLE);
                busViewIndex = i;
                actionThread.start();

            }
            else {
                busStateImage.setVisibility(View.INVISIBLE);
                busStateImage.clearAnimation();
                final BusData busData = new SpecialBusData();
                busViewList.get(i).refreshState(busData);
            }
        }
    }

    //网络返回处理,填充专线二小车figure
    private AsyncHttpResponseHandler refreshBusHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Log.d("specialbus","refresh bus succees");
            // The reply can arrive after the fragment has left its activity; every later step
            // needs getActivity().
            if (getActivity() == null) return;
            BusSearchResult busSearchResult = null;
            try {
                String response = new String(responseBody);
                // direction true asks for the south line code and false for the north one; a parse
                // failure leaves the result null, which is then counted as zero buses.
                busSearchResult = new BusSearchResult(response, direction ? BusData.SPECIALBUS_SOUTH : BusData.SPECIALBUS_NORTH);
            } catch (Exception e) {
                e.printStackTrace();
            }

            specialBus_btn_refresh.setVisibility(View.VISIBLE);
            specialBus_progressBar.setVisibility(View.INVISIBLE);

            // The "no bus" toast shows on every reply that is not stopped, while the count toast
            // needs firstStart as well.
            if (!isStop) {  //stop后不弹出toast
                int amount = 0;
                if(busSearchResult != null)
                    amount = busSearchResult.getRunningBusNum();
                if (amount == 0)
                    Toast.makeText(getActivity(), "当前方向没有专线二在运行", Toast.LENGTH_SHORT).show();
                else {
                    if(firstStart) //每次第一次自动刷新会弹出
                        Toast.makeText(getActivity(), "当前方向有" + amount + "辆专线二在运行", Toast.LENGTH_SHORT).show();
                }
            }
            firstStart = false;

            if (busSearchResult != null)
                ShowSpecialBus(busSearchResult);
            // Posted on both success and failure, so subscribers learn that a refresh for this
            // direction has finished.
            EventBus.getDefault().post(new BusEvent( (direction)?BusData.SPECIALBUS_SOUTH:BusData.SPECIALBUS_NORTH));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              byte[] responseBody, Throwable error) {
            // Shows the server error toast when the network is up and the network error toast when
            // it is not.
            if (getActivity() == null) return;
            if(!isStop) {
                if (Utils.isNetworkConnected(getActivity())) {
                    Utils.toastMessage(getActivity(), Utils.SERVER_ERROR);
                } else {
                    Utils.toastMessage(getActivity(), Utils.NET_ERROR);
                }
            }

            specialBus_btn_refresh.setVisibility(View.VISIBLE);
            specialBus_progressBar.setVisibility(View.INVISIBLE);
            EventBus.getDefault().post(new BusEvent((direction)?BusData.SPECIALBUS_SOUTH:BusData.SPECIALBUS_NORTH));
        }
    };

    /**
     * Cancels pending requests through the shared HttpHelper and silences the toasts; it needs
     * onCreate to have set _httpHelper first.
     */
    public static void stop(){
        _httpHelper.cancelAllRequest();
        isStop = true;
    }

    /**
     * Starts a refresh that toasts the bus count, by clicking the refresh button programmatically.
     */
    public static void firstStart(){
        firstStart = true;
        isStop = false;
        if(specialBus_btn_refresh != null)
            specialBus_btn_refresh.performClick();  //该方法执行了专线二的按钮点击，从而达到firstStart的效果
    }

    @Override
    public void onDetach() {
        Log.d("SpecialBusFragment","onDetach()");
        // Matches the registration in onCreate, so the receiver does not outlive the fragment's
        // attachment.
        getActivity().unregisterReceiver(receiver);
        specialBus_btn_refresh = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();

        isStop = false;
    }

    /**
     * Flips direction, swaps the north and south diagrams, hides every icon and requests data for
     * the new direction.
     */
    private class DirectionChangeListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Log.d("specialbus","onclick toggle button");
            specialBus_btn_refresh.setVisibility(View.INVISIBLE);
            specialBus_progressBar.setVisibility(View.VISIBLE);

            // The first reply after a toggle then toasts the number of buses running.
            firstStart = true;  //切换方向后提示当前方向运行的车辆数

            for (int i = 0; i < 4; i++) {
                ImageView busStateImage = (ImageView) layout.findViewById(IMAGE_ID_FIRST + i);
                if(busStateImage != null) {
                    busStateImage.setVisibility(View.INVISIBLE);
                }
            }

            RotateAnimation anim1 = null;
            // true means south, so this branch switches to north and turns the arrow from 0 to 180
            // degrees; the other branch turns it from 180 to 360.
            if (direction) {
                direction = false;
                Log.d("SpecialBus","now to the north");
                north_layout.setVisibility(View.VISIBLE);
                south_layout.setVisibility(View.INVISIBLE);
                anim1 = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            } else {
                direction = true;
                south_layout.setVisibility(View.VISIBLE);
                north_layout.setVisibility(View.INVISIBLE);
                anim1 = new RotateAnimation(180f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            }

            anim1.setInterpolator(new LinearInterpolator());
            anim1.setDuration(300);
            // Keeps the arrow at its end angle after the 300 ms rotation, so it shows the current
            // direction.
            anim1.setFillAfter(true);
            specialBus_btn_direction.startAnimation(anim1);

            if (_httpHelper != null)
                _httpHelper.getSpecialBus(getActivity(), direction, refreshBusHandler);

            layout.invalidate(); //让该布局重画

        }
    }


    /**
     * Handles broadcasts keyed by the "key" extra: a bus data refresh, a new version notice or a
     * network error.
     */
    public class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("specialbus","recieve updated Bus");
            if (intent.getStringExtra("key").equals("busdata_refresh")) {
                ArrayList<BusData> busDatas = intent.getParcelableArrayListExtra("busdata_key");
                BusSearchResult busSearchResult = new BusSearchResult(busDatas);
            } else if (intent.getStringExtra("key").equals("new_version")) {

            } else if (intent.getStringExtra("key").equals("net_error")) {
                // Uses the same choice of toasts as refreshBusHandler.onFailure.
                if (Utils.isNetworkConnected(getActivity())) {
                    Utils.toastMessage(getActivity(), Utils.SERVER_ERROR);
                } else {
                    Utils.toastMessage(getActivity(), Utils.NET_ERROR);
                }
            }
        }
    }
}
