/*
 * Shows the current account's published lost and found notices in a left-swipe list and lets the
 * user withdraw one. onCreate wires the list to an adapter over mLAFBeansList and requests type 0
 * notices. The shared success handler appends each batch, records one type per row in the adapter
 * and then chains a single request for type 1. A confirmed swipe action sends a delete request and
 * at once drops the row from mLAFBeansList and from the adapter's type list, without waiting for
 * the server.
 */
package com.qualazo.Bobantang.Activity.LostAndFound;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.qualazo.Bobantang.Adapter.LostAndFoundListAdapter;
import com.qualazo.Bobantang.Base.HttpHelper;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.R;
import com.qualazo.Bobantang.data.LAFBean;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 已发布的失物/招领信息的列表，左滑显示撤回选项
 */
public class Published_LAF_Activity extends AppCompatActivity {
    private Toolbar mToolbar;
    private SwipeMenuListView mListView;
    private LostAndFoundListAdapter mAdapter;
    private LinkedList<LAFBean> mLAFBeansList;
    private HttpHelper _httpHelper;
    /**
     * Type of notices being requested. onCreate sets it to 0, and the handler sets it to 1 after
     * the first response, so one handler can tell which of the two loads it is serving.
     */
    private int lost_or_found;
    /**
     * Parses the body as a JSON array and turns each element into an LAFBean with Gson. For every
     * element it also calls addItemType with the current type, so the adapter's type list grows in
     * step with its rows; for example, three type 0 notices add three 0 entries. A JSONException
     * skips the append and also the type 1 request.
     */
    private AsyncHttpResponseHandler getPublishedLAFHandler=new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                Log.d("getLAF","success"+statusCode+new String(responseBody));
                JSONArray lafJSONs=new JSONArray(new String(responseBody));
                LinkedList<LAFBean> lafBeans=new LinkedList<>();
                for (int i = 0; i < lafJSONs.length(); i++) {
                    JSONObject lafJSON=lafJSONs.getJSONObject(i);
                    Gson gson=new Gson();
                    LAFBean lafBean=gson.fromJson(lafJSON.toString(),LAFBean.class);
                    lafBeans.add(lafBean);
                    Log.d("getLAF",lafBean.toString());
                    mAdapter.addItemType(lost_or_found);
                }
                mAdapter.appendLAFBeans(lafBeans);
                mAdapter.notifyDataSetInvalidated();
                // 类型0获取完成后再获取类型1
                if (lost_or_found==0){
                    lost_or_found=1;
                    _httpHelper.getPublishedLAF(lost_or_found,"get", Utils.getAccount().getAccount(),getPublishedLAFHandler);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Only logs the failure, and the body may be null here. If the type 0 load fails, type
            // 1 is never requested.
            Log.d("getLAF","failure"+statusCode+(responseBody==null?"":new String(responseBody)));
        }
    };
    /**
     * Success only logs. On failure it shows a server error toast when a network is available and
     * a network error toast otherwise. The row was already removed locally, so the toast is the
     * only sign that the delete did not happen.
     */
    private AsyncHttpResponseHandler deleteLAFHandler=new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Log.d("delete",new String(responseBody));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            if (Utils.isNetworkConnected(Published_LAF_Activity.this)) {
                Utils.toastMessage(Published_LAF_Activity.this, Utils.SERVER_ERROR);
            } else {
                Utils.toastMessage(Published_LAF_Activity.this, Utils.NET_ERROR);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_published_laf_info);

        mToolbar = (Toolbar) findViewById(R.id.LAF_published_tool_bar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mLAFBeansList = new LinkedList<LAFBean>();

        _httpHelper= HttpHelper.getInstance();
        // 展示列表
        mListView = (SwipeMenuListView)findViewById(R.id.LAF_lv_published);
        mAdapter = new LostAndFoundListAdapter(this, mLAFBeansList);
        mListView.setAdapter(mAdapter);
        mListView.setSwipeDirection(SwipeMenuListView.DIRECTION_LEFT);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Looks up the bean by the clicked row position in the adapter's own list and
                // opens its detail screen.
                LAFBean lafBean = mAdapter.LAFBeans.get(position);
                startActivity(LostDetailsActivity.newIntent(Published_LAF_Activity.this, lafBean));
            }
        });
        // 侧滑菜单
        SwipeMenuCreator creator=new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem=new SwipeMenuItem(getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(0xFFF5F5F5));
                // Converts the width for the screen density; for example, 90 dp at density 2.0
                // gives 180 px.
                deleteItem.setWidth(dp2px(90));
                deleteItem.setIcon(android.R.drawable.ic_menu_revert);
                menu.addMenuItem(deleteItem);
            }
        };
        mListView.setMenuCreator(creator);
        lost_or_found=0;    // 先获取类型0的数据
        // Only the type 0 load starts here; the type 1 load is started from
        // getPublishedLAFHandler.
        _httpHelper.getPublishedLAF(lost_or_found, "get", Utils.getAccount().getAccount(), getPublishedLAFHandler);

        // 侧滑菜单点击事件
        Toast.makeText(this,"左滑可撤回启示",Toast.LENGTH_SHORT).show();
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                // index is the button's position inside the swipe menu, and the creator adds
                // exactly one button, so case 0 is the withdraw action.
                switch (index){
                    case 0:
                        new AlertDialog.Builder(Published_LAF_Activity.this)
                                .setTitle("")
                                .setMessage("确定撤回该启示？")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The tapped row's type picks the delete code: type 0
                                        // sends LOST_TABLE, any other type sends FOUND_TABLE.
                                        int itemType=mAdapter.getItemType(position);
                                        _httpHelper.delete(itemType==0?HttpHelper.LOST_TABLE:HttpHelper.FOUND_TABLE, "delete", mAdapter.LAFBeans.get(position).getID(), deleteLAFHandler);
                                        // The ID for the request was read before this removal. The
                                        // same position is taken out of both the bean list and the
                                        // type list so later rows keep their matching types.
                                        mLAFBeansList.remove(position);
                                        mAdapter.LAFBeansType.remove(position);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create().show();

                        break;
                }
                // Returning false lets the list close the swipe menu after the dialog opens.
                return false;
            }
        });
    }

    /**
     * Scales a dp value by the display metrics and truncates the result to whole pixels.
     */
    private int dp2px(int dp){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp,getResources().getDisplayMetrics());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value=true;
        // Up navigation starts LostAndFoundActivity and finishes this screen instead of only
        // finishing it.
        if (item.getItemId()==android.R.id.home){
            Intent intent=new Intent(this,LostAndFoundActivity.class);
            startActivity(intent);
            finish();
        }else{
            value=super.onOptionsItemSelected(item);
        }
        return value;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with AVAnalytics.onResume so analytics can track how long this screen is shown.
        AVAnalytics.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
    }
}
