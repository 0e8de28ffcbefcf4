/*
 * Hosts the app's four-tab home screen and its global setup. onCreate starts the map, analytics,
 * image-loading, sharing and FlatUI libraries, and initView builds the bottom navigation, sends
 * one request for a server notice, and binds four fragments to the tabs in the same order as the
 * tabs. The notice answer can open a dialog whose buttons store the notice id under
 * NotNoticeMessageID so that notice is skipped later. UserFragment calls back through
 * showDailyArticle to switch to the info tab, and the back key needs two presses within two
 * seconds to exit.
 */
package com.qualazo.Bobantang.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.avos.avoscloud.AVAnalytics;
import com.baidu.mapapi.SDKInitializer;
import com.qualazo.Bobantang.Activity.LostAndFound.LostAndFoundActivity;
import com.qualazo.Bobantang.Activity.Map.CampusMapActivity;
import com.qualazo.Bobantang.Activity.SpareRoom.SpareInfoActivity;
import com.qualazo.Bobantang.Adapter.FragmentBottomBarAdapter;
import com.qualazo.Bobantang.Base.S;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.Fragment.BusFragment;
import com.qualazo.Bobantang.Fragment.CampusToolsFragment;
import com.qualazo.Bobantang.Fragment.InfoFragment;
import com.qualazo.Bobantang.Fragment.UserFragment;
import com.qualazo.Bobantang.R;
import com.qualazo.Bobantang.data.DailyBean;
import com.qualazo.Bobantang.data.MessageBean;
import com.cengalabs.flatui.FlatUI;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.luseen.luseenbottomnavigation.BottomNavigation.BottomNavigationItem;
import com.luseen.luseenbottomnavigation.BottomNavigation.BottomNavigationView;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends AppCompatActivity implements UserFragment.CollectListListener {
    private View view;
    /**
     * Kept apart from the fragments list so showDailyArticle can hand a collected article straight
     * to it.
     */
    private InfoFragment infoFragment;
    /**
     * Written only through setTabIndex; being static, these values are shared by every instance of
     * this activity.
     */
    private static int busTabIndex;
    private static int infoTabIndex;
    private BottomNavigationView bottomNavigationView;
    private List<Fragment> fragments;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; starting at 0 puts
     * the first press in the toast branch.
     */
    private long exitTime;

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKInitializer.initialize(getApplicationContext());
        AVAnalytics.trackAppOpened(getIntent());
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // initView runs as the argument of setContentView, so its supportRequestWindowFeature call
        // happens before any content is set, which the window-feature API requires.
        setContentView(initView(savedInstanceState));
        //init ShareSDK
        ShareSDK.initSDK(this);
        //init FlatUI
        FlatUI.initDefaultValues(this);
        FlatUI.setDefaultTheme(R.array.bbt_theme);
    }

    /**
     * Maps a tapped tool view to its screen and starts it. Score queries always pass through
     * SignUpBBtActivity with TOOLS_TO_QUERY_SCORE; lost-and-found goes there only when Utils holds
     * no account, and SignUpBBtActivity then opens LostAndFoundActivity itself after a successful
     * sign-in.
     */
    public void JumpToActivity(View view) {
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.spareRoom:
                intent.setClass(this, SpareInfoActivity.class);
                break;
            case R.id.campusMap:
                intent.setClass(this, CampusMapActivity.class);
                break;
            case R.id.queryResults:
                intent.setClass(this, SignUpBBtActivity.class);
                intent.putExtra("FromWhere", SignUpBBtActivity.TOOLS_TO_QUERY_SCORE);
                break;
            case R.id.lostAndFind:
                if (Utils.getAccount() == null) {
                    intent.setClass(this, SignUpBBtActivity.class);
                    intent.putExtra("FromWhere", SignUpBBtActivity.TOOLS_TO_LOST_AND_FOUND);
                } else {
                    intent.setClass(this, LostAndFoundActivity.class);
                }
                break;
        }
        startActivity(intent);
    }

    /**
     * Adds four tabs, starts the asynchronous notice request and attaches the fragments. It
     * returns before the request answers, so the notice dialog can appear after the home screen is
     * already showing.
     */
    private View initView(Bundle savedInstanceState) {
        this.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        view = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        bottomNavigationView = (BottomNavigationView) view.findViewById(R.id.main_bottomNavigation);

        // The order of addTab calls fixes the tab indices: 0 bus, 1 tools, 2 info, 3 user.
        BottomNavigationItem busTab = new BottomNavigationItem("出行", ContextCompat.getColor(this, R.color.lightGrey), R.drawable.bottom_bar_bus);
        BottomNavigationItem toolsTab = new BottomNavigationItem("工具", ContextCompat.getColor(this, R.color.lightGrey), R.drawable.bottom_bar_tool);
        BottomNavigationItem infoTab = new BottomNavigationItem("资讯", ContextCompat.getColor(this, R.color.lightGrey), R.drawable.bottom_bar_info);
        BottomNavigationItem myTab = new BottomNavigationItem("我", ContextCompat.getColor(this, R.color.lightGrey), R.drawable.bottom_bar_user);

        bottomNavigationView.addTab(busTab);
        bottomNavigationView.addTab(toolsTab);
        bottomNavigationView.addTab(infoTab);
        bottomNavigationView.addTab(myTab);

        AsyncHttpClient httpClient = new AsyncHttpClient();
        AsyncHttpResponseHandler getMessageNotice = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // The answer may arrive after the activity has started finishing; returning here
                // keeps a dialog from being built for a closing activity.
                if (isFinishing() || getSupportFragmentManager().isDestroyed())
                    return;
                try {
                    JSONArray ja = new JSONArray(new String(bytes));
                    // Only the last element of the returned array is read. An empty array makes
                    // getJSONObject(-1) throw, which the empty catch below absorbs, so no dialog
                    // appears.
                    final MessageBean messageBean = new Gson().fromJson(ja.getJSONObject(ja.length() - 1).toString(), MessageBean.class);
                    // Type 0 shows nothing; any other type is shown unless its id equals the one
                    // already stored under NotNoticeMessageID.
                    if (messageBean.getType() != 0) {
                        if (S.getInt(getApplicationContext(), "NotNoticeMessageID") != messageBean.getId()) {
                            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                            View messageView = layoutInflater.inflate(R.layout.dialog_new_message, null);
                            Utils.setImageLoad(messageBean.getPicurl(), (ImageView) messageView.findViewById(R.id.message_pic));
                            ((TextView) messageView.findViewById(R.id.message_title)).setText(messageBean.getTitle());
                            ((TextView) messageView.findViewById(R.id.message_content)).setText(messageBean.getContent());
                            final CheckBox notice = (CheckBox) messageView.findViewById(R.id.message_notice);
                            String nButton = "去看看";
                            // Type 1 shows the checkbox and a different negative label, and is
                            // skipped entirely when the installed version equals the message
                            // version, for example 5 against 5 returns here with no dialog.
                            if (messageBean.getType() == 1) {
                                notice.setVisibility(View.VISIBLE);
                                nButton = "去下载";
                                if (Utils.getVersion(MainActivity.this) == messageBean.getVersion())
                                    return;
                            }
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle("")
                                    .setView(messageView)
                                    .setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            // For types other than 1 this button always stores the
                                            // id, so the notice will not return; for type 1 the id
                                            // is stored only when the box is ticked. Example: type
                                            // 2 with id 7 stores 7 and the next launch skips it.
                                            if (messageBean.getType() != 1 || notice.isChecked())
                                                S.put(getApplicationContext(), "NotNoticeMessageID", messageBean.getId());
                                        }
                                    })
                                    .setNegativeButton(nButton, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int i) {
                                            // This button stores the id only for type 1 with the
                                            // box ticked; other types keep the old stored id, so
                                            // the same notice comes back next launch after its
                                            // link was opened.
                                            if (messageBean.getType() == 1) {
                                                if (notice.isChecked())
                                                    S.put(getApplicationContext(), "NotNoticeMessageID", messageBean.getId());
                                            }
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_VIEW);
                                            // ACTION_VIEW on the message URL lets the system
                                            // choose which app opens it.
                                            intent.setData(Uri.parse(messageBean.getUrl()));
                                            startActivity(intent);
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    }
                } catch (JSONException e) {
                }
            }

            // A failed request is ignored, so the home screen just shows no notice.
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

            }
        };
        httpClient.get(Utils.server("http://203.0.113.10/api/protype.php?table=updateTips&method=get"), getMessageNotice);

        // Must match the tab order above; infoFragment sits at index 2, the tab that
        // showDailyArticle selects.
        fragments = new ArrayList<>();
        fragments.add(new BusFragment());
        fragments.add(new CampusToolsFragment());
        infoFragment = new InfoFragment();
        fragments.add(infoFragment);
        fragments.add(new UserFragment());
        new FragmentBottomBarAdapter(this, fragments, R.id.tab_content, bottomNavigationView);

        return view;
    }

    /**
     * Stores the tab index for the bus or info page; any other page name is ignored, and a null
     * page throws on equals.
     */
    public static void setTabIndex(String page, int index) {
        if (page.equals("bus")) {
            busTabIndex = index;
        } else if (page.equals("info")) {
            infoTabIndex = index;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //stop SDK
        ShareSDK.stopSDK(this);
    }

    /**
     * Called by UserFragment through CollectListListener: selects tab 2, the info tab, and then
     * has infoFragment show the collected daily article.
     */
    @Override
    public void showDailyArticle(DailyBean data) {
        bottomNavigationView.selectTab(2);
        infoFragment.collectToDaily(data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down of the back key is handled. Example: with exitTime 0, a press at 10000
        // ms shows the toast and sets exitTime to 10000; a press at 11500 is 1500 ms later and
        // exits, while one at 13000 is 3000 ms later and toasts again.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Utils.toastMessage(this, Utils.SECOND_PRESS_EXIT);
                exitTime = System.currentTimeMillis();
            } else {
                this.finish();
                System.exit(0);
            }
            // Returning true consumes the key, so the default back handling does not close the
            // activity on the first press.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AVAnalytics.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
    }
}
