/*
 * Shows the campus buses on a static route map and moves each running bus marker smoothly to its
 * newest position. Bus data comes in two ways: an HTTP fetch that runs when the view is created or
 * when refresh is pressed, and broadcasts from the bound RefreshService; both go through
 * ShowCampusBus. The first layout pass reads the stop positions and creates four hidden marker
 * images, and ShowCampusBus relies on those markers and on busViewList existing. Static flags and
 * the static client and refresh button let the static stop() and firstStart() suspend and resume
 * work from outside the fragment instance.
 */
package com.qualazo.Bobantang.Fragment.InBusFragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qualazo.Bobantang.Base.ServiceConnect;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.R;
import com.qualazo.Bobantang.Service.RefreshService;
import com.qualazo.Bobantang.data.Bus.BusData;
import com.qualazo.Bobantang.data.Bus.BusEvent;
import com.qualazo.Bobantang.data.Bus.BusSearchResult;
import com.qualazo.Bobantang.data.Bus.BusViewData;
import com.qualazo.Bobantang.data.Bus.CampusBusData;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class CampusBusFragmentOld extends Fragment {
	private static final int BUS_HEIGHT = 68;
	/**
	 * Base view id for the four bus marker images; marker i gets IMAGE_ID_FIRST + i, and the
	 * handler and ShowCampusBus find markers by that sum.
	 */
	public static final int IMAGE_ID_FIRST = 2131231488;
	/**
	 * Static so stop() can cancel requests without an instance; it is replaced on every onCreate.
	 */
	private static AsyncHttpClient httpClient;
	/**
	 * True until the first successful fetch, so the running-bus count toast appears once per
	 * firstStart() call.
	 */
	private static boolean firstStart = true;
	/**
	 * Set by stop() to silence the toasts from responses that still arrive after cancelling.
	 */
	private static boolean isStop = false;
	private static ImageView bus_btn_refresh;
	private RelativeLayout layout;
	/**
	 * Static list of four marker states, filled in the first layout pass; index i matches marker
	 * view IMAGE_ID_FIRST + i.
	 */
	private static ArrayList<BusViewData> busViewList;
	private ProgressBar Bus_progressBar;
	private AnimationSet alphaAnim;
	private UpdateReceiver receiver;
	private ServiceConnection mConnection;
	private int busViewPos = 0;
	private boolean isNewBus = false;
	private Handler actionHandler;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		httpClient = new AsyncHttpClient();

		DisplayMetrics screenSize = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(screenSize);
		// Screen metrics are handed to BusViewData before any BusViewData is built in the layout
		// callback.
		BusViewData.initScreenSize(screenSize);

		Intent intent = new Intent();
		mConnection = new ServiceConnect.InitServiceConnection(getActivity());
		intent.setClass(getActivity(), RefreshService.class);
		// Binding with BIND_AUTO_CREATE starts RefreshService if needed; onDetach unbinds this
		// same connection.
		getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

		receiver = new UpdateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.bbt.campus");
		// The service's updates arrive as broadcasts on this action and are handled by
		// UpdateReceiver until onDetach unregisters it.
		getActivity().registerReceiver(receiver, filter);

		// The handler is created on the main thread, so the animation threads' messages run here
		// and can safely touch views.
		actionHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				Bundle b = msg.getData();
				int position = b.getInt("pos");
				float percent = b.getFloat("percent");
				BusViewData busView = busViewList.get(position);
				ImageView busStateImage = (ImageView) layout
						.findViewById(CampusBusFragmentOld.IMAGE_ID_FIRST + position);
				int x = busView.position.x;
				// Linear interpolation from the old y to the new y, raised by 5 px; with
				// oldPosition.y 100, position.y 200 and percent 0.5 this gives 150 - 5 = 145. x
				// jumps straight to the new value.
				int y = (int) (busView.oldPosition.y * (1 - percent) + busView.position.y
						* percent - 5f);
				busStateImage.setPadding(x, y, 0, 0);
				return true;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_campus_bus_old, container, false);

		layout = (RelativeLayout) v.findViewById(R.id.layout);
		Bus_progressBar = (ProgressBar) v.findViewById(R.id.Bus_progressBar);
		Bus_progressBar.setVisibility(View.INVISIBLE);

		ImageView bus_btn_timeTable = (ImageView) v.findViewById(R.id.bus_btn_timeTable);
		bus_btn_refresh = (ImageView) v.findViewById(R.id.bus_btn_refresh);
		bus_btn_refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bus_progressBar.setVisibility(View.VISIBLE);
				bus_btn_refresh.setVisibility(View.INVISIBLE);
				// The progress bar replaces the button until refreshBusHandler's onSuccess or
				// onFailure restores both.
				httpClient.get(getActivity(), Utils.server("http://campusbus.example/go/data/"), refreshBusHandler);
			}
		});
		bus_btn_timeTable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageView imageView = new ImageView(getActivity());

				imageView.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.timetable_campus));
				imageView.setMaxHeight(150);
				imageView.setMaxWidth(130);
				// The positive button has an empty handler; the AlertDialog button still closes
				// the dialog.
				AlertDialog tableDialog = new AlertDialog.Builder(getActivity())
						.setTitle("")
						.setView(imageView)
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).create();
				tableDialog.show();
			}
		});
		// Stop tops are only known after layout, so the indices are read in the first global
		// layout pass, and the listener then removes itself so the markers are created once.
		layout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						float scale = Utils.getScale(getActivity());
						layout.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);

						// get campus bus index
						TypedArray ar = getActivity().getResources()
								.obtainTypedArray(R.array.campus_bus_node);
						float[] index_campus = new float[ar.length()];
						for (int i = 0; i < ar.length(); i++) {
							ImageView view = (ImageView) layout
									.findViewById(ar.getResourceId(i, 0));
							// Each stop's top edge, scaled by Utils.getScale, becomes one entry of
							// the campus index in the order of the campus_bus_node array.
							index_campus[i] = view.getTop() * scale;
						}
						BusViewData.initCampusIndex(index_campus);
						ar.recycle();

						// set animation
						alphaAnim = new AnimationSet(true);
						// Alpha pulses 1 to 0.5 and back every second without end; ShowCampusBus
						// starts it on each running bus.
						AlphaAnimation Anim1 = new AlphaAnimation(1, 0.5f);
						Anim1.setRepeatMode(Animation.REVERSE);
						Anim1.setRepeatCount(Animation.INFINITE);
						Anim1.setDuration(1000);
						alphaAnim.addAnimation(Anim1);
						// init busView
						busViewList = new ArrayList<>();
						// Exactly four markers are made, matching the four entries ShowCampusBus
						// reads from each bus list.
						for (int i = 0; i < 4; i++) {
							BusViewData busViewData = new BusViewData(
									new CampusBusData());
							busViewList.add(busViewData);
							ImageView busStateImage = new ImageView(getActivity());
							busStateImage.setPadding(
									busViewList.get(i).position.x, 0, 0, 0);
							busStateImage.setId(IMAGE_ID_FIRST + i);
							busStateImage.setVisibility(View.INVISIBLE);
							layout.addView(busStateImage);
						}
					}
				});

		// This fetch can finish before the layout pass has created the markers that ShowCampusBus
		// uses.
		httpClient.get(getActivity(), Utils.server("http://campusbus.example/go/data/"), refreshBusHandler);
		return v;
	}

    /**
     * Shared response handler for the startup fetch and the refresh button; both branches restore
     * the refresh button and post a campus BusEvent.
     */
    private AsyncHttpResponseHandler refreshBusHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            // A response that arrives after the fragment has left its activity is dropped.
            if (getActivity() == null) return;
            BusSearchResult busSearchResult = null;
            try{
                busSearchResult = new BusSearchResult(new String(bytes), BusData.CAMPUSBUS);
            } catch (Exception e) {
                e.printStackTrace();
                // A body that cannot be parsed is handled like a network failure, so the user gets
                // the same error toast and button reset.
                onFailure(i, headers, bytes, e);
                return;
            }
            bus_btn_refresh.setVisibility(View.VISIBLE);
            Bus_progressBar.setVisibility(View.INVISIBLE);

            int amount = busSearchResult.getRunningBusNum();
            if (!isStop)
	            if (amount == 0) {
	                long time = 0;
	                // Keeps the largest busData.time, in epoch seconds, because currentTime below
	                // is milliseconds divided by 1000.
	                for (BusData busData:
	                        busSearchResult.busDatas
	                     ) {
	                    if (time <= busData.time){
	                        time = busData.time;
	                    }
	                }
	                long currentTime = System.currentTimeMillis() / 1000;
	                long deltaTime = currentTime - time;
	                String str = "";
	                // For example deltaTime 3725 gives 1 hour and (3725/60)%60 = 2 minutes with
	                // seconds dropped, 125 gives 2 minutes 5 seconds, and 45 gives 45 seconds.
	                if (deltaTime >= 3600)
	                    str = deltaTime / 3600 + "小时" + (deltaTime / 60) % 60 + "分";
	                else {
	                    if (deltaTime >= 60)
	                        str += (deltaTime / 60) % 60 + "分";
	                    str += deltaTime % 60 + "秒";
	                }
	                Toast.makeText(getActivity(), "上一辆校巴于" + str + "前停车", Toast.LENGTH_SHORT).show();
	            } else if (firstStart)
	                Toast.makeText(getActivity(), "当前有" + amount + "辆校巴在运行", Toast.LENGTH_SHORT).show();

            // Cleared after any successful response, so later refreshes skip the count toast until
            // firstStart() sets it again.
            firstStart = false;
            ShowCampusBus(busSearchResult.busDatas);
            EventBus.getDefault().post(new BusEvent(BusData.CAMPUSBUS));
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            if (getActivity() == null) return;
            if (!isStop)
                if(Utils.isNetworkConnected(getActivity()))
                    Utils.toastMessage(getActivity(), Utils.SERVER_ERROR);
                else
                    Utils.toastMessage(getActivity(), Utils.NET_ERROR);
            bus_btn_refresh.setVisibility(View.VISIBLE);
            Bus_progressBar.setVisibility(View.INVISIBLE);
            EventBus.getDefault().post(new BusEvent(BusData.CAMPUSBUS));
        }
    };
	/**
	 * Cancels pending requests, interrupting them, and sets isStop so the toasts stay quiet.
	 */
	public static void stop() {
		httpClient.cancelAllRequests(true);
		isStop = true;
	}

	/**
	 * Resets both flags and, if the view exists, starts a refresh through the button's own click
	 * handler so the progress bar is shown.
	 */
	public static void firstStart() {
		firstStart = true;
		isStop = false;
		if (bus_btn_refresh != null)
			bus_btn_refresh.performClick();
	}



	// show bus
	public void ShowCampusBus(ArrayList<BusData> busDatas) {
		 Log.d("bus", "into show bus");

		// busDatas needs at least four entries; entry i drives marker i.
		for (int i = 0; i < 4; i++) {
			BusData busData = busDatas.get(i);

            final ImageView busStateImage = (ImageView) layout
					.findViewById(IMAGE_ID_FIRST + i);
			// A bus counts as running only when neither stop nor fly is set; any other bus has its
			// marker hidden and its pulse cleared.
			if (!busData.stop && (!busData.fly)) {
				busStateImage.setVisibility(View.VISIBLE);
				busStateImage.startAnimation(alphaAnim);
				busStateImage
						.setImageDrawable(getActivity().getResources().getDrawable(
								R.drawable.bus));
				// refreshState is called before the thread starts, so the handler can read both
				// oldPosition and position while it interpolates.
				busViewList.get(i).refreshState(busData);
				busStateImage.bringToFront();
				// each thread animates its own bus, independent of later loop iterations
				final int pos = i;
				// Each running bus gets its own thread that sends about 20 ms spaced frames to
				// actionHandler; with add 5, progress goes 0, 5, ..., 100, which is 21 frames.
				Thread actionThread = new Thread() {
					@Override
					public void run() {
						float progress = 0f;
						int speed = 20;
						float add=5f;
						if(isNewBus){
							add=2f;
							speed=20;
							isNewBus=false;
						}
						Bundle data = new Bundle();
						data.putInt("pos", pos);
						while (progress <= 100) {
							Message msg = actionHandler.obtainMessage();
							try {
								sleep(speed);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							data.putFloat("percent", progress / 100);
							// Each message gets a copy of the bundle so a frame keeps its own
							// percent while the thread goes on changing data.
							msg.setData(new Bundle(data));
							actionHandler.sendMessage(msg);
							progress += add;
							// Clamps an overshoot to exactly 100 so the last frame reaches the
							// target; with add 3, 99 becomes 102, is reset to 100, and one more
							// frame runs.
							if (progress > 100 && (progress - add) != 100) {
								progress = 100;
							}
						}
					}

				};
				busViewPos = i;
				actionThread.start();
			} else {
                busStateImage.setVisibility(View.INVISIBLE);
                busStateImage.clearAnimation();
			}
		}
	}

	@Override
	public void onDetach() {
		getActivity().unregisterReceiver(receiver);
		getActivity().unbindService(mConnection);
		// Clearing the static button stops firstStart() from clicking a view that no longer
		// belongs to a live fragment.
		bus_btn_refresh = null;
		super.onDetach();
	}

	public class UpdateReceiver extends BroadcastReceiver {
		@SuppressWarnings("unchecked")
		public void onReceive(Context context, Intent intent) {
			Log.d("campusbus","recieve updated Bus");
			// The "key" extra chooses the action: busdata_refresh redraws from the parcelable
			// list, new_version does nothing here, and net_error shows a toast.
			if (intent.getStringExtra("key").equals("busdata_refresh")) {
					ArrayList<BusData> busDatas = intent
						.getParcelableArrayListExtra("busdata_key");
					ShowCampusBus(busDatas);
			}else if (intent.getStringExtra("key").equals("new_version")) {

			}else{
                // The toast tells a server error apart from lost connectivity by checking the
                // network state at the moment of receipt.
                if (intent.getStringExtra("key").equals("net_error")) {
                    if(Utils.isNetworkConnected(getActivity()))
                        Utils.toastMessage(getActivity(), Utils.SERVER_ERROR);
                    else
                        Utils.toastMessage(getActivity(), Utils.NET_ERROR);
                }
			}
		}
	}

}
