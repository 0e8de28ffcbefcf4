/*
 * Collects a start and an end place name for a route and returns them to the calling activity as a
 * result. onCreate loads the north or south point set into the PositionSearch instance, and each
 * text change in either field asks it for suggestions. Results arrive through
 * onGetSuggestionResult, which replaces the list's adapter, and tapping a suggestion fills
 * whichever field has focus. The search button returns both names with RESULT_OK, using
 * MY_LOCATION for an empty field.
 */
package com.qualazo.Bobantang.Activity.Map;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.qualazo.Bobantang.Base.PositionSearch;
import com.qualazo.Bobantang.R;
import com.cengalabs.flatui.views.FlatButton;

import java.util.ArrayList;

// 导航点输入页面
public class RouteSearchActivity extends AppCompatActivity implements PositionSearch.OnGetSuggestionResultListener {
    /**
     * Serves both as a field hint and as the value returned for an empty field, so the caller
     * receives this exact string to mean the user's own position.
     */
    public static final String MY_LOCATION = "我的位置";
    public static final int GO_TO_HERE = 0;// 出发点在我的位置
    public static final int GO_FROM_HERE = 1; // 终点在我的位置
    private PositionSearch mPoiSuggestionSearch = null;
    private AutoCompleteTextView map_et_startPoint = null;
    private AutoCompleteTextView map_et_endPoint = null;
    private FlatButton map_btn_searchRoute = null;  // 搜索按钮
    private ListView mSuggestionListView;
    private ArrayAdapter mSuggestionAdapter;    // 点位模糊查询结果的适配器
    Integer type = null;
    /**
     * The latest suggestion list. Item clicks index into it by row position, so it must be the
     * list the current adapter shows.
     */
    private ArrayList<String> suggestionResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_search);
        // 输入法弹出时平移布局
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // toolbar
        Toolbar mToolbar = (Toolbar) findViewById(R.id.map_route_toolbar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // 初始化点位检索
        mPoiSuggestionSearch = PositionSearch.getInstance(this);
        mPoiSuggestionSearch.setOnGetSuggestionResultListener(this);
        // 根据地图的类型初始化对应地图的点位
        if (getIntent().getIntExtra("AreaType", PositionSearch.NORTH) == PositionSearch.NORTH) {
            mPoiSuggestionSearch.initPoiDatas(this, PositionSearch.NORTH);
        } else {
            mPoiSuggestionSearch.initPoiDatas(RouteSearchActivity.this, PositionSearch.SOUTH);
        }
        // 搜索按钮
        map_btn_searchRoute = (FlatButton) findViewById(R.id.map_btn_searchRoute);
        map_btn_searchRoute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                String startPointName = map_et_startPoint.getText().toString();
                String endPointName = map_et_endPoint.getText().toString();
                // A field that shows only the MY_LOCATION hint is empty, so it is sent as
                // MY_LOCATION.
                if (startPointName.equals("")) {
                    startPointName = MY_LOCATION;
                }
                if (endPointName.equals("")) {
                    endPointName = MY_LOCATION;
                }
                intent.putExtra("StartPointName", startPointName);
                intent.putExtra("EndPointName", endPointName);
                RouteSearchActivity.this.setResult(RESULT_OK, intent);
                RouteSearchActivity.this.finish();
            }
        });

        mSuggestionListView = (ListView) findViewById(R.id.map_lv_route);
        // Starts empty; each suggestion result replaces this adapter with one built over the new
        // list.
        mSuggestionAdapter = new ArrayAdapter(this,
                android.R.layout.simple_list_item_1);
        mSuggestionListView.setAdapter(mSuggestionAdapter);
        mSuggestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                String suggestion = suggestionResult.get(position);
                // If neither field has focus, the tap is ignored. setText fires that field's
                // TextWatcher, which starts another suggestion search.
                if (map_et_startPoint.isFocused()) {
                    map_et_startPoint.setText(suggestion);
                } else if (map_et_endPoint.isFocused()) {
                    map_et_endPoint.setText(suggestion);
                }
            }
        });
        // 输入框，输入后模糊搜索
        map_et_startPoint = (AutoCompleteTextView) findViewById(R.id.map_et_startPoint);
        map_et_startPoint.addTextChangedListener(new PositionSuggestionTextChangedListener());
        map_et_endPoint = (AutoCompleteTextView) findViewById(R.id.map_et_endPoint);
        map_et_endPoint.addTextChangedListener(new PositionSuggestionTextChangedListener());
        // 初始化点位
        if (getIntent().getIntExtra("InitType", 0) == GO_TO_HERE) {
            map_et_startPoint.setHint(MY_LOCATION);
            map_et_endPoint.setText(getIntent().getStringExtra("PlaceName"));
        } else if (getIntent().getIntExtra("InitType", 0) == GO_FROM_HERE) {
            map_et_endPoint.setHint(MY_LOCATION);
            map_et_startPoint.setText(getIntent().getStringExtra("PlaceName"));
        } else {
            map_et_startPoint.setText(getIntent().getStringExtra("PlaceName"));
        }
    }

    /**
     * 获取关键词检索结果的回调
     *
     * @param res 检索结果
     */
    @Override
    public void onGetSuggestionResult(ArrayList<String> res) {
        // Builds a new adapter for each result instead of changing the old one, so the list and
        // suggestionResult always point at the same data.
        suggestionResult = res;
        mSuggestionAdapter = new ArrayAdapter(this,
                android.R.layout.simple_list_item_1, res);
        mSuggestionListView.setAdapter(mSuggestionAdapter);
        mSuggestionAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value = true;
        if (item.getItemId() == android.R.id.home) {
            // Finishing without calling setResult gives the caller RESULT_CANCELED.
            finish();
        } else {
            value = super.onOptionsItemSelected(item);
        }
        return value;
    }

    /**
     * 搜索输入框更改的监听器，输入变化后进行检索
     */
    private class PositionSuggestionTextChangedListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs on every edit, including programmatic setText and cleared text, and searches
            // with the field's full current text.
            mPoiSuggestionSearch.getSuggestion(s.toString());
        }
    }
}
