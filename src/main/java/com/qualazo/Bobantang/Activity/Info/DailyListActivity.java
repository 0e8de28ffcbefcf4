/*
 * Shows a pull-up-to-load list of daily items and hands the one the user taps back to the screen
 * that opened it. onCreate requests the first 15 records through the shared HttpHelper and covers
 * the layout with a waiting popup. getDAlistHandler replaces the adapter's contents with that page
 * and dismisses the popup. Pulling up at the list's end asks for 10 more records keyed on the
 * smallest ID shown, and appendDAlistHandler adds them to what is already there. Both handlers
 * re-sort the adapter and end the pull indicator, whether parsing succeeds or fails.
 */
package com.qualazo.Bobantang.Activity.Info;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.avos.avoscloud.AVAnalytics;
import com.qualazo.Bobantang.Adapter.DailyListAdapter;
import com.qualazo.Bobantang.Base.HttpHelper;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.R;
import com.qualazo.Bobantang.data.DailyBean;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyListActivity extends AppCompatActivity {

    /**
     * Parent view the waiting popup is shown on; the first-load handler passes the same view to
     * dismiss it.
     */
    private RelativeLayout layout;
    private Toolbar mToolbar;
    private PullToRefreshListView listView;
    private View waitingView;
    private DailyListAdapter listAdapter;

    private HttpHelper _httpHelper;
    /**
     * Backing list handed to the adapter at creation; later loads change it only through the
     * adapter's clear and append methods.
     */
    private LinkedList<DailyBean> DailyBeanList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DailyBeanList = new LinkedList<DailyBean>();
        _httpHelper = HttpHelper.getInstance();
        setContentView(R.layout.activity_daily_list);
        layout = (RelativeLayout) findViewById(R.id.layout);
        mToolbar= (Toolbar) findViewById(R.id.DA_tool_bar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The adapter must exist before initPostListView, which attaches it to the list view.
        listAdapter = new DailyListAdapter(this, DailyBeanList);
        initPostListView();
        // Passing -1 with a count of 15 requests the first page; the pull-up path repeats this
        // exact call when the list is empty.
        _httpHelper.getList(HttpHelper.DAILY_TABLE, "get", -1, 15, getDAlistHandler);
        Utils.showWaitingPopupWindow(this, layout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }else {
            return super.onOptionsItemSelected(item);
        }
    }
    //初始化lv的各种功能
    private void initPostListView() {
        listView = (PullToRefreshListView) findViewById(R.id.DA_lv_history);
        listView.getRefreshableView().setDivider(null);
        // Only pulling from the end is enabled, which is what drives onPullUpToRefresh below.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.getLoadingLayoutProxy().setRefreshingLabel("正在刷新...");
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is one ahead of the adapter index, so a click at position 1
                // reads DailyBeans.get(0).
                DailyBean dailyBean = listAdapter.DailyBeans.get(position-1);
                Intent intent = new Intent();
                // Gives the caller the chosen record's ID, article, title and summary with
                // RESULT_OK, then closes this screen.
                setResult(RESULT_OK,intent);
                intent.putExtra("articleID",dailyBean.getID());
                intent.putExtra("article",dailyBean.getArticle());
                intent.putExtra("title",dailyBean.getTitle());
                intent.putExtra("summary",dailyBean.getSummary());
                finish();

            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Only refreshes the last-updated label with the current date and time; this
                // callback sends no request.
                String label = DateUtils.formatDateTime(
                        DailyListActivity.this,
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                int count = listAdapter.getCount();
                // With nothing loaded there is no ID to page from, so the first page is fetched
                // again through the replacing handler.
                if (count == 0) {
                    _httpHelper.getList(HttpHelper.DAILY_TABLE, "get", -1, 15, getDAlistHandler);
                } else {
                    int i = 0;
                    int minID = 0;
                    // Finds the smallest ID among loaded items, seeded with the first item's ID:
                    // for IDs 42, 37 and 40 the cursor ends at 37.
                    for (i = 0; i < count; i++) {
                        DailyBean dailyBean = (DailyBean) listAdapter.getItem(i);
                        if (minID == 0) {
                            minID = dailyBean.getID();
                        } else if (minID > dailyBean.getID()) {
                            minID = dailyBean.getID();
                        }
                    }
                    // Requests 10 records relative to that smallest ID and routes them to the
                    // appending handler.
                    _httpHelper.getList(HttpHelper.DAILY_TABLE, "get", minID, 10, appendDAlistHandler);
                }
            }
        });
    }
    private AsyncHttpResponseHandler getDAlistHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            //在此处完成解析处理
            try {
                Log.d("getDA", "success" + statusCode + (new String(responseBody)));

                // The body must be a JSON array; each element is turned into a DailyBean by Gson,
                // and an empty array leaves the adapter empty after the clear below.
                JSONArray dailyJSONs = new JSONArray(new String(responseBody));
                LinkedList<DailyBean> DailyBeans = new LinkedList<DailyBean>();
                for (int i = 0; i < dailyJSONs.length(); i++) {
                    JSONObject dailyJSON = dailyJSONs.getJSONObject(i);
                    Gson gson = new Gson();
                    DailyBean dailyBean = gson.fromJson(dailyJSON.toString(), DailyBean.class);
                    DailyBeans.add(dailyBean);
                    Log.d("getDA", dailyBean.toString());
                }
                // Clearing first makes this handler replace the list rather than extend it;
                // sortDaily then orders the new page and notifyDataSetInvalidated redraws it.
                listAdapter.clearDaily();
                listAdapter.appendDailyBeans(DailyBeans);
                listAdapter.sortDaily();
                listAdapter.notifyDataSetInvalidated();
                // Ends the pull indicator.
                listView.onRefreshComplete();

            } catch (JSONException e) {
                e.printStackTrace();
                // A body that is not a JSON array of objects shows a server-error toast and still
                // ends the pull indicator.
                Utils.toastMessage(DailyListActivity.this, Utils.SERVER_ERROR);
                listView.onRefreshComplete();
            }
            // Reached after both the parsed and the parse-error branches, so the popup opened in
            // onCreate is removed in either case.
            Utils.dismissWaitingPopupWindow(DailyListActivity.this, layout);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // 请求失败
            Log.d("getLAF", "failure" + statusCode + (responseBody == null ? "" : new String(responseBody)));
            // A failed request only logs, ends the indicator and removes the popup; the adapter
            // keeps its current items.
            listView.onRefreshComplete();
            Utils.dismissWaitingPopupWindow(DailyListActivity.this, layout);
        }
    };
    /**
     * Parses the body the same way as getDAlistHandler, but adds the records to the existing ones
     * without clearing, and does not touch the waiting popup, which only onCreate shows.
     */
    private AsyncHttpResponseHandler appendDAlistHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            //在此处完成解析处理
            try {
                Log.d("getDA", "success" + statusCode + (new String(responseBody)));

                JSONArray dailyJSONs = new JSONArray(new String(responseBody));

                LinkedList<DailyBean> DailyBeans = new LinkedList<DailyBean>();
                for (int i = 0; i < dailyJSONs.length(); i++) {
                    JSONObject dailyJSON = dailyJSONs.getJSONObject(i);
                    Gson gson = new Gson();
                    DailyBean dailyBean = gson.fromJson(dailyJSON.toString(), DailyBean.class);
                    DailyBeans.add(dailyBean);
                    Log.d("getDA", dailyBean.toString());
                }
                // sortDaily runs after the append so the combined old and new records are put back
                // in order.
                listAdapter.appendDailyBeans(DailyBeans);
                listAdapter.sortDaily();
                listAdapter.notifyDataSetInvalidated();
                listView.onRefreshComplete();

            } catch (JSONException e) {
                e.printStackTrace();
                Utils.toastMessage(DailyListActivity.this, Utils.SERVER_ERROR);
                listView.onRefreshComplete();
            }

        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // 请求失败
            Log.d("getLAF", "failure" + statusCode + (responseBody == null ? "" : new String(responseBody)));
            // On failure the list stays as it was; ending the indicator lets the user pull again.
            listView.onRefreshComplete();
        }
    };
    @Override
    protected void onPause() {
        super.onPause();
        // The analytics pause here and the resume below bracket each period the screen is in the
        // foreground.
        AVAnalytics.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
    }
}
