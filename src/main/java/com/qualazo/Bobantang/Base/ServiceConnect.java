/*
 * Keeps the RefreshService found by binding in a static field, filled in when
 * InitServiceConnection's onServiceConnected receives the local binder; getmService returns null
 * until then, and onServiceDisconnected leaves the last value in place.
 */
package com.qualazo.Bobantang.Base;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.qualazo.Bobantang.Service.RefreshService;

public class ServiceConnect {
    private static RefreshService mService = null;
    public static RefreshService getmService() {
        return mService;
    }

    public static class InitServiceConnection implements ServiceConnection {
        private RefreshService.LocalBinder serviceBinder;
        private Activity context;
        public InitServiceConnection(Activity Context){
            context=Context;
        }

        @Override
        public void onServiceConnected(ComponentName className,IBinder service){
            // The cast holds only for a binder from RefreshService in this process, so this
            // connection must be used just for binding that service.
            serviceBinder = (RefreshService.LocalBinder)service;
            mService = serviceBinder.getService();
            NotificationManager nm=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();
        }

        @Override
        public void onServiceDisconnected(ComponentName className){
        }
    }
}
