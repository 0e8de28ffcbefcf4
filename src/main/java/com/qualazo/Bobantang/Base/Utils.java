package com.qualazo.Bobantang.Base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.qualazo.Bobantang.R;
import com.qualazo.Bobantang.data.AccountBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers: toast messages, the signed-in account (kept in memory only), the waiting popup,
 * image loading, dates, sharing and the server setting.
 */
public class Utils {

    public static final String SERVER_ERROR = "服务器出错，请稍后再试";
    public static final String NET_ERROR = "网络未连接，请检查网络设置";
    public static final String SEARCH_NO_RESULT = "没有找到相关结果";
    public static final String SECOND_PRESS_EXIT = "再按一次退出程序";
    public static final String USERNAME_PSSWORD_ERROR = "用户名或密码错误";
    public static final String USERNAME_PSSWORD_ERROR_OR_SEVER_ERROR = "用户名或密码错误，或服务器出错";
    public static final String YELLOW_MARK_CONTINUE_TIME = "黄色标记的课室在两个时段都空闲";

    private static AccountBean account;
    private static PopupWindow waitingPopupWindow;

    public static void toastMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The live account object, not a copy: callers edit it in place. Null means signed out.
     */
    public static AccountBean getAccount() {
        return account;
    }

    public static void setAccount(AccountBean accountBean) {
        account = accountBean;
    }

    public static void accountSignOut() {
        account = null;
    }

    /**
     * Shows the full-screen waiting popup over the activity and returns its text view, which
     * callers fill with the upload progress.
     */
    public static TextView showWaitingPopupWindow(Activity activity) {
        TextView text = createWaitingPopupWindow(activity);
        waitingPopupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        return text;
    }

    /**
     * Called from onCreate, before the parent view is attached, so showing is posted to it. A
     * dismiss that comes first cancels the pending show.
     */
    public static TextView showWaitingPopupWindow(Activity activity, final View parent) {
        TextView text = createWaitingPopupWindow(activity);
        final PopupWindow popupWindow = waitingPopupWindow;
        parent.post(new Runnable() {
            @Override
            public void run() {
                if (popupWindow == waitingPopupWindow) {
                    popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
                }
            }
        });
        return text;
    }

    private static TextView createWaitingPopupWindow(Activity activity) {
        dismissWaitingPopupWindow();
        View view = LayoutInflater.from(activity).inflate(R.layout.popup_waiting, null);
        // Not focusable, so Back still reaches the activity (Publish_LAF_Activity closes it there).
        waitingPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return (TextView) view.findViewById(R.id.popup_waiting_text);
    }

    public static void dismissWaitingPopupWindow() {
        if (waitingPopupWindow != null && waitingPopupWindow.isShowing()) {
            waitingPopupWindow.dismiss();
        }
        waitingPopupWindow = null;
    }

    public static void dismissWaitingPopupWindow(Activity activity, View parent) {
        dismissWaitingPopupWindow();
    }

    public static void setImageLoad(String url, ImageView imageView) {
        if (url != null) {
            ImageLoader.getInstance().displayImage(url, imageView);
        }
    }

    public static String getFormatDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * month is 1-based; the result is always zero-padded yyyy-MM-dd.
     */
    public static String getFormatDate(int year, int month, int day) {
        return String.format("%04d-%02d-%02d", year, month, day);
    }

    public static float getScale(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Decodes the picture at most about 800 px on its long side, writes it as a JPEG into the
     * cache directory and returns that file's path.
     */
    public static String resizeBitmap(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > 800) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        File file = new File(context.getCacheDir(), "upload.jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getPath();
    }

    /**
     * Opens the platform's share chooser with the title and the text followed by the link. The
     * plain-text share carries no picture, so imageUrl is not sent.
     */
    public static void showShare(Context context, String title, String text, String imageUrl, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text + " " + url);
        Intent chooser = Intent.createChooser(intent, "分享到");
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * Turns \\uXXXX escapes into the characters they stand for; everything else is kept.
     */
    public static String decodeUnicode(String s) {
        Matcher matcher = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(s);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            char c = (char) Integer.parseInt(matcher.group(1), 16);
            matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(c)));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * With the system property bbt.server set (e.g. "http://127.0.0.1:8089"), the leading
     * "http://host[:port]" of url is replaced by it, keeping path and query; unset, url is returned.
     */
    public static String server(String url) {
        String server = System.getProperty("bbt.server");
        if (server == null) {
            return url;
        }
        return url.replaceFirst("^http://[^/?#]+", Matcher.quoteReplacement(server));
    }

    /**
     * Uploads go to the qiniu service, or to bbt.server over plain http when that is set.
     */
    public static UploadManager getUploadManager() {
        String server = System.getProperty("bbt.server");
        if (server == null) {
            return new UploadManager();
        }
        String hostPort = server.replaceFirst("^http://", "");
        return new UploadManager(new Configuration.Builder()
                .zone(new FixedZone(new String[]{hostPort}))
                .useHttps(false)
                .build());
    }
}
