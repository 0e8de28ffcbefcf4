/*
 * Shows lost and found notices as two pull-to-refresh lists, one per server table, with search and
 * links to publishing and to the user's own notices. Each list is a LAFList that owns its view,
 * adapter and three response handlers, and starts its first load as soon as it is built. The radio
 * group switches which list is visible and sets shownList, which the search button uses to pick
 * both the table and the handler that fills that list. Every successful response passes through
 * showLAFBeans, which parses the JSON array, replaces or extends the adapter's contents, and then
 * stops the refresh indicator.
 */
package com.qualazo.Bobantang.Activity.LostAndFound;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.avos.avoscloud.AVAnalytics;
import com.qualazo.Bobantang.Adapter.LostAndFoundListAdapter;
import com.qualazo.Bobantang.Base.HttpHelper;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.R;
import com.qualazo.Bobantang.data.LAFBean;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 失物招领：失物/招领两个列表（下拉刷新最新，上拉加载更早的），按内容、校区、种类搜索，以及发布和我的发布的入口
 */
public class LostAndFoundActivity extends AppCompatActivity implements View.OnClickListener {

    private Toolbar mToolbar;
    private HttpHelper _httpHelper;
    private LAFList lostList;
    private LAFList foundList;
    /**
     * Points at lostList or foundList; searches always target this one, so a search fills the
     * visible list.
     */
    private LAFList shownList;
    private EditText LAF_et_search;
    private Spinner LAF_spinner_campus;
    private Spinner LAF_spinner_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lost_and_found);
        _httpHelper = HttpHelper.getInstance();
        mToolbar = (Toolbar) findViewById(R.id.LAF_tool_bar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lostList = new LAFList(HttpHelper.LOST_TABLE, (PullToRefreshListView) findViewById(R.id.LAF_lv_lost));
        foundList = new LAFList(HttpHelper.FOUND_TABLE, (PullToRefreshListView) findViewById(R.id.LAF_lv_found));
        // Lost is the searched list at start, until the radio group changes it.
        shownList = lostList;
        RadioGroup LAF_rg_list = (RadioGroup) findViewById(R.id.LAF_rg_list);
        LAF_rg_list.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the found button selects the lost list.
                shownList = checkedId == R.id.LAF_rb_found ? foundList : lostList;
                // Exactly one of the two list views is visible at a time.
                lostList.listView.setVisibility(shownList == lostList ? View.VISIBLE : View.GONE);
                foundList.listView.setVisibility(shownList == foundList ? View.VISIBLE : View.GONE);
            }
        });

        /* 搜索：位置0为不限（-1），其余位置减一即校区（0北 1南）或失物种类（0..4） */
        LAF_et_search = (EditText) findViewById(R.id.LAF_et_search);
        LAF_spinner_campus = (Spinner) findViewById(R.id.LAF_spinner_campus);
        LAF_spinner_campus.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new String[]{"不限校区", "北校区", "南校区"}));
        LAF_spinner_type = (Spinner) findViewById(R.id.LAF_spinner_type);
        LAF_spinner_type.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new String[]{"不限种类", "一卡通", "校园卡(绿卡)", "钥匙", "钱包", "其他"}));
        findViewById(R.id.LAF_btn_search).setOnClickListener(this);
        findViewById(R.id.LAF_tv_publish).setOnClickListener(this);
        findViewById(R.id.LAF_tv_published).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.LAF_btn_search:
                // Table code 0 for lost and 1 for found; results go to the shown list's
                // searchHandler, which replaces that list's contents. The search text is sent as
                // typed, including when empty.
                _httpHelper.searchLAF(shownList == lostList ? 0 : 1, "get", LAF_et_search.getText().toString(),
                        LAF_spinner_campus.getSelectedItemPosition() - 1,
                        LAF_spinner_type.getSelectedItemPosition() - 1, shownList.searchHandler);
                break;
            // 发布页和我的发布页返回时会重新打开本页，所以打开它们时结束本页
            case R.id.LAF_tv_publish:
                startActivity(new Intent(this, Publish_LAF_Activity.class));
                finish();
                break;
            case R.id.LAF_tv_published:
                startActivity(new Intent(this, Published_LAF_Activity.class));
                finish();
                break;
        }
    }

    /**
     * 一个列表（失物或招领）：列表控件、适配器和它的请求回应Handler
     */
    private class LAFList {
        /**
         * Table constant passed to getList for every load of this list.
         */
        private final int table;
        private final PullToRefreshListView listView;
        private final LostAndFoundListAdapter adapter;

        LAFList(int tableType, PullToRefreshListView lv) {
            table = tableType;
            listView = lv;
            adapter = new LostAndFoundListAdapter(LostAndFoundActivity.this, new LinkedList<LAFBean>());
            // BOTH enables pull-down and pull-up, which reach the two callbacks of the
            // OnRefreshListener2 below.
            listView.setMode(PullToRefreshBase.Mode.BOTH);
            listView.getLoadingLayoutProxy().setRefreshingLabel("正在刷新...");
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position is offset by one for the pull-to-refresh header
                    LAFBean lafBean = adapter.LAFBeans.get(position - 1);
                    startActivity(LostDetailsActivity.newIntent(LostAndFoundActivity.this, lafBean));
                }
            });
            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Pull-down fetches 15 with -1 as the starting ID, the same request as the
                    // first load, and replaces the list.
                    _httpHelper.getList(table, "get", -1, 15, getListHandler);
                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // With nothing loaded there is no ID to page from, so pull-up does a full
                    // first load instead.
                    if (adapter.getCount() == 0) {
                        _httpHelper.getList(table, "get", -1, 15, getListHandler);
                    } else {
                        // 加载比当前最小ID更早的10条
                        int minID = adapter.LAFBeans.get(0).getID();
                        // The minimum is taken over all items rather than from the first, e.g. IDs
                        // 42, 40 and 45 give 40.
                        for (LAFBean lafBean : adapter.LAFBeans) {
                            minID = Math.min(minID, lafBean.getID());
                        }
                        // appendListHandler keeps the current items and adds the older page to
                        // them.
                        _httpHelper.getList(table, "get", minID, 10, appendListHandler);
                    }
                }
            });
            // Called from the constructor, so each list loads as soon as onCreate builds it; the
            // handler fields are already set because Java runs field initializers before the
            // constructor body.
            _httpHelper.getList(table, "get", -1, 15, getListHandler);
        }

        /**
         * 首次加载、下拉刷新：替换整个列表
         */
        private AsyncHttpResponseHandler getListHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                showLAFBeans(responseBody, true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showError();
            }
        };

        /**
         * 上拉加载：追加到当前列表后
         */
        private AsyncHttpResponseHandler appendListHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                showLAFBeans(responseBody, false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showError();
            }
        };

        /**
         * 搜索：结果为"[]"时只提示无结果，否则替换列表
         */
        private AsyncHttpResponseHandler searchHandler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (new String(responseBody).equals("[]"))
                    Utils.toastMessage(LostAndFoundActivity.this, Utils.SEARCH_NO_RESULT);
                else
                    showLAFBeans(responseBody, true);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showError();
            }
        };

        /**
         * Shared by all three success handlers: replace is true for the first load, refresh and
         * search, which clear the list first, and false for paging, which appends.
         */
        private void showLAFBeans(byte[] responseBody, boolean replace) {
            try {
                JSONArray lafJSONs = new JSONArray(new String(responseBody));
                LinkedList<LAFBean> lafBeans = new LinkedList<>();
                Gson gson = new Gson();
                for (int i = 0; i < lafJSONs.length(); i++) {
                    // Each array element is turned back into a string and mapped onto LAFBean by
                    // Gson.
                    lafBeans.add(gson.fromJson(lafJSONs.getJSONObject(i).toString(), LAFBean.class));
                }
                if (replace)
                    adapter.clearLAF();
                adapter.appendLAFBeans(lafBeans);
                // Sorted after every change, so both replaced and appended items end up in the
                // adapter's own order whatever order the server sent.
                adapter.sortLAF();
                adapter.notifyDataSetInvalidated();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Outside the try, so the refresh indicator stops even when the body is not a JSON
            // array.
            listView.onRefreshComplete();
        }

        private void showError() {
            // Tells the user whether the device is offline or the server failed; in both cases the
            // refresh indicator is then stopped.
            if (Utils.isNetworkConnected(LostAndFoundActivity.this))
                Utils.toastMessage(LostAndFoundActivity.this, Utils.SERVER_ERROR);
            else
                Utils.toastMessage(LostAndFoundActivity.this, Utils.NET_ERROR);
            listView.onRefreshComplete();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the call in onResume so the analytics library sees this page leave and
        // return to the foreground.
        AVAnalytics.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
    }
}
