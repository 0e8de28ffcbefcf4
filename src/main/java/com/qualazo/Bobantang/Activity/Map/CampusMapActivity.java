/*
 * Lists the places of the chosen campus and shows the data of a tapped place or the distance
 * between two route points. PositionSearch is a shared instance holding the current campus's
 * places; initPlaces reloads it for areaType and rebuilds the list in getPoiDatas order, so a list
 * position indexes straight into that data. Tapping a place asks PositionSearch for that place's
 * data, which arrives in positionDataHandler. The route button passes areaType to
 * RouteSearchActivity, and when it returns OK the start and end names are looked up again here to
 * show their distance in metres.
 */
package com.qualazo.Bobantang.Activity.Map;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.qualazo.Bobantang.Base.PositionSearch;
import com.qualazo.Bobantang.Base.UIResultHandler;
import com.qualazo.Bobantang.R;
import com.qualazo.Bobantang.data.PoiData;

import java.util.ArrayList;

/**
 * 校园地图：选择校区，列出校区的地点，点击地点显示其数据，路线按钮打开RouteSearchActivity并显示两地点间的距离
 */
public class CampusMapActivity extends AppCompatActivity {

    private static final int ROUTE_SEARCH = 1;
    private Toolbar mToolbar;
    private PositionSearch positionSearch;
    /**
     * North is the starting campus, and it is also chosen for any radio id other than the south
     * button.
     */
    private int areaType = PositionSearch.NORTH;
    private ListView map_lv_places;
    private TextView map_tv_info;

    /**
     * 作为字段保存：UIResultHandler只被弱引用，匿名对象可能在结果送达前被回收
     */
    private UIResultHandler<PoiData> positionDataHandler = new UIResultHandler<PoiData>() {
        @Override
        public void onResult(PoiData data) {
            // Shows the place name followed by its type in full-width brackets.
            map_tv_info.setText(data.placename + "（" + data.placetype + "）");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campus_map);
        mToolbar = (Toolbar) findViewById(R.id.map_tool_bar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        positionSearch = PositionSearch.getInstance(this);
        map_tv_info = (TextView) findViewById(R.id.map_tv_info);
        map_lv_places = (ListView) findViewById(R.id.map_lv_places);
        map_lv_places.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list was built from getPoiDatas in the same order, so position picks the
                // matching place; its center is the key for the lookup.
                positionSearch.searchPositionData(positionSearch.getPoiDatas().get(position).center, positionDataHandler);
            }
        });
        RadioGroup map_rg_campus = (RadioGroup) findViewById(R.id.map_rg_campus);
        map_rg_campus.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                areaType = checkedId == R.id.map_rb_south ? PositionSearch.SOUTH : PositionSearch.NORTH;
                // Cleared so data from the other campus is not left on screen.
                map_tv_info.setText("");
                initPlaces();
            }
        });
        findViewById(R.id.map_btn_route).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CampusMapActivity.this, RouteSearchActivity.class);
                // The route screen works within the campus currently selected here.
                intent.putExtra("AreaType", areaType);
                startActivityForResult(intent, ROUTE_SEARCH);
            }
        });
        initPlaces();
    }

    /**
     * 载入当前校区的地点并列出其名称
     */
    private void initPlaces() {
        // Must run before getPoiDatas, which returns whichever set was loaded last.
        positionSearch.initPoiDatas(this, areaType);
        ArrayList<String> names = new ArrayList<>();
        for (PoiData poiData : positionSearch.getPoiDatas()) {
            names.add(poiData.placename);
        }
        map_lv_places.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ROUTE_SEARCH && resultCode == RESULT_OK) {
            // RouteSearchActivity重新初始化了单例，这里重新载入本页的校区
            initPlaces();
            String startName = data.getStringExtra("StartPointName");
            String endName = data.getStringExtra("EndPointName");
            // Takes the first match for each name.
            PoiData start = positionSearch.getPosition(startName).get(0);
            PoiData end = positionSearch.getPosition(endName).get(0);
            // 找不到的地点返回名为"无此地点数据"的占位，名称与所查不同
            if (startName.equals(RouteSearchActivity.MY_LOCATION) || endName.equals(RouteSearchActivity.MY_LOCATION)
                    || !start.placename.equals(startName) || !end.placename.equals(endName)) {
                map_tv_info.setText("无此地点数据");
            } else {
                // The distance is multiplied by 1000 and rounded to whole metres, e.g. 0.3456
                // becomes 346.
                map_tv_info.setText(startName + " → " + endName + "：约"
                        + Math.round(PositionSearch.getDistatce(start.center, end.center) * 1000) + "米");
            }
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
        AVAnalytics.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
    }
}
