/*
 * Once a client binds, this service polls the campus bus feed and the special bus feed every
 * fifteen seconds on a main-thread timer, and turns each reply into a broadcast. Campus and
 * special replies go out under separate actions. Each broadcast carries either parsed bus data
 * under the "busdata_refresh" key or a "net_error" marker. A direction flag, set from EventBus
 * messages, decides which special bus direction the next tick asks for. Unbinding or destruction
 * stops the timer, cancels this client's requests and ends the EventBus registration.
 */
package com.qualazo.Bobantang.Service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.qualazo.Bobantang.Base.HttpHelper;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.data.Bus.BusData;
import com.qualazo.Bobantang.data.Bus.BusEvent;
import com.qualazo.Bobantang.data.Bus.BusSearchResult;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * While bound, polls the campus bus and the special bus feeds and broadcasts each result to the bus
 * fragments. The special bus direction follows the BusEvent codes the special fragment posts.
 */
public class RefreshService extends Service {
    /**
     * Milliseconds both before the first poll and between polls, so a fresh bind receives nothing
     * for the first 15 seconds.
     */
    private static final int REFRESH_TIME = 15000;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Tied to the main looper, so the refresh runnable always runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private AsyncHttpClient httpClient = new AsyncHttpClient();
    /**
     * Starts southbound until a BusEvent says otherwise.
     */
    private boolean direction = true;//true: go south, false: go north

    public class LocalBinder extends Binder {
        public RefreshService getService() {
            return RefreshService.this;
        }
    }

    /**
     * Each run sends both requests and then reposts itself, so polling goes on until stopRefresh
     * removes it. The interval counts from when requests are sent, not from when they are
     * answered.
     */
    private Runnable refresh = new Runnable() {
        @Override
        public void run() {
            httpClient.get(RefreshService.this, Utils.server("http://bus-data.example/go/data/"), campusHandler);
            // A new handler is built on every tick because it captures this tick's direction
            // value.
            HttpHelper.getInstance().getSpecialBus(RefreshService.this, direction, specialHandler(direction));
            handler.postDelayed(this, REFRESH_TIME);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        EventBus.getDefault().register(this);
        // Registration comes before the timer, so a direction posted right after binding is
        // already in place for the first tick.
        handler.postDelayed(refresh, REFRESH_TIME);
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopRefresh();
        // Returning false tells Android not to call onRebind for later binds.
        return false;
    }

    @Override
    public void onDestroy() {
        // Also stops here in case the service is destroyed without an unbind; stopRefresh
        // tolerates running twice.
        stopRefresh();
        super.onDestroy();
    }

    private void stopRefresh() {
        handler.removeCallbacks(refresh);
        // Cancels, with interruption, only requests sent through this service's own client; the
        // special bus request is sent by HttpHelper.
        httpClient.cancelAllRequests(true);
        // Guarded because stopRefresh can run twice, from onUnbind and again from onDestroy.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onBusEvent(BusEvent event) {
        // Any other message code leaves the direction unchanged. A change takes effect from the
        // next tick, not for a request already sent.
        if (event.getMsg() == BusData.SPECIALBUS_NORTH)
            direction = false;
        else if (event.getMsg() == BusData.SPECIALBUS_SOUTH)
            direction = true;
    }

    private void sendBusData(String action, BusSearchResult result) {
        Intent intent = new Intent(action);
        // Receivers tell a data broadcast from an error broadcast by this "key" extra; the action
        // tells campus from special.
        intent.putExtra("key", "busdata_refresh");
        intent.putParcelableArrayListExtra("busdata_key", result.busDatas);
        sendBroadcast(intent);
    }

    private void sendNetError(String action) {
        Intent intent = new Intent(action);
        intent.putExtra("key", "net_error");
        sendBroadcast(intent);
    }

    private AsyncHttpResponseHandler campusHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                // If building the result from the body throws, the exception is only printed and
                // nothing is broadcast this tick, neither data nor net_error.
                sendBusData("com.android.bbt.campus", new BusSearchResult(new String(responseBody), BusData.CAMPUSBUS));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Log.d("RefreshService", "campus bus failure " + statusCode);
            sendNetError("com.android.bbt.campus");
        }
    };

    /**
     * The answer is read with the direction it was asked for, even if the direction changed since.
     */
    private AsyncHttpResponseHandler specialHandler(final boolean dir) {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // dir true labels the result SPECIALBUS_SOUTH and false labels it
                    // SPECIALBUS_NORTH, matching the flag's meaning in onBusEvent.
                    sendBusData("com.android.bbt.special", new BusSearchResult(new String(responseBody),
                            dir ? BusData.SPECIALBUS_SOUTH : BusData.SPECIALBUS_NORTH));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("RefreshService", "special bus failure " + statusCode);
                sendNetError("com.android.bbt.special");
            }
        };
    }
}
