package com.qualazo.Bobantang;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualazo.Bobantang.Activity.MainActivity;
import com.qualazo.Bobantang.Base.HttpHelper;
import com.qualazo.Bobantang.Service.RefreshService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: the app as its host runs it, against the stand-in server from stubs/. */
public final class AppHost {
    private AppHost() {
    }

    /** Starts the stand-in server once and points the app at it through the bbt.server setting. */
    public static void server() throws Exception {
        if (System.getProperty("bbt.server") == null) {
            System.setProperty("bbt.server", StandInServer.start());
        }
    }

    private static ServiceController<RefreshService> refresh;

    /** Ends the bound RefreshService as the host does when the app goes and drops what is still asked, so that no answer outlives the test. */
    public static void stop() {
        if (refresh != null) {
            refresh.destroy();
            refresh = null;
        }
        HttpHelper.getInstance().cancelAllRequest();
    }

    /** Starts the app as its host does, the bus fragments' RefreshService bound in process. */
    public static MainActivity start() throws Exception {
        server();
        Application app = RuntimeEnvironment.getApplication();
        refresh = Robolectric.buildService(RefreshService.class).create();
        RefreshService service = refresh.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RefreshService.class), service.onBind(null));
        // Robolectric steps a view animation on every frame until it ends; the bus markers blink for ever.
        ShadowView.setUseRealViewAnimations(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> false, 300);
        return activity;
    }

    /** Runs the main looper, where the network answers arrive, until the condition holds or the time is up. */
    public static boolean waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        return waitUntil(condition, 5000);
    }

    /** The texts of the shown TextViews under a view, in screen order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
