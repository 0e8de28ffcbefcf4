/*
 * Shows the free classrooms for a chosen date, time slot, campus and building, split into two
 * period columns, with rooms free in both columns marked. Results arrive as numbered extras in the
 * launching Intent. decodeData unpacks them into decodeData, l1 and l2, and initView builds the
 * grid adapters from those fields. Choosing another building on the spinner calls link, which
 * posts the query. The response handler repacks the rooms into a fresh Intent through newData, so
 * the same decode and render path runs again. Failed requests are retried through a shared failure
 * counter.
 */
package com.qualazo.Bobantang.Activity.SpareRoom;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.qualazo.Bobantang.Adapter.SpareResultAdapter;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.R;
import com.qualazo.Bobantang.data.RoomBean;
import com.qualazo.Bobantang.widget.LogController;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpareResultActivity extends AppCompatActivity {
    /**
     * result1 lists the first period column and result2 the second; the second sits in cont2,
     * which is hidden for the evening slot.
     */
    private GridView result1,result2;//布局
    /**
     * Holds the current result set as extras. onCreate takes the launching Intent and newData
     * replaces it with a built one, so decodeData and setBuilding always read the latest loaded
     * result.
     */
    private Intent SpareRoomData;
    /**
     * Spinner labels per campus, indexed by spinner position. For the S campus the label itself
     * becomes the building code sent to the server, while for the N campus setBuilding maps
     * positions to codes.
     */
    private String date,Period,Campus,Building,buildingStrS[] = {"A1","A2","A3","A4","A5"},buildingStrN[] = {"31号楼","32号楼","33号楼","34号楼","博学楼"};
    private TextView Period1,Period2;
    private LinearLayout cont2;
    private Spinner buildingSpinner;
    /**
     * Index 0 holds the first period column and index 1 the second. Each array is sized to the
     * total room count, so only the first l1 and l2 entries are filled. Null means no free room.
     */
    private String decodeData[][];
    /**
     * BuildingPosition starts as the one-based extra and becomes the zero-based spinner index once
     * setBuilding runs.
     */
    private int l1 = 0,l2 = 0,BuildingPosition,failTimes = 0;//l1和l2是两个Period里空教室的数量，failTime是加载失败的次数
    private boolean firstRun;//判断是不是第一次运行，第一次选中楼栋时不重新请求数据
    /**
     * newData copies date, campus and building back from this object, so link must have filled it
     * before a response is handled.
     */
    private JSONObject data;//最近一次请求发送的数据

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spare_result);
        SpareRoomData = getIntent();
        BuildingPosition = SpareRoomData.getIntExtra("buildingPosition",0);
        firstRun = true;//第一次运行firstRun就是true
        // Must run before setBuildingSpinner, which reads Campus, and before initView, which reads
        // decodeData, l1, l2 and Period.
        decodeData();
        result1 = (GridView) findViewById(R.id.result_one);
        result2 = (GridView) findViewById(R.id.result_two);
        Period1 = (TextView) findViewById(R.id.period1);
        Period2 = (TextView) findViewById(R.id.period2);
        cont2 = (LinearLayout) findViewById(R.id.result2_container);
        buildingSpinner = (Spinner) findViewById(R.id.buildingSpinner);
        setBuildingSpinner();
        initView(decodeData,l1,l2);
        Utils.toastMessage(this,Utils.YELLOW_MARK_CONTINUE_TIME);
    }

    /**
     * Reads the query fields and the numbered room extras back out of SpareRoomData and sorts them
     * into the two columns. It sets decodeData, l1 and l2 as shared state for initView.
     */
    private void decodeData() {
        int length = SpareRoomData.getIntExtra("length", 0);//总共空了多少教室
        System.out.println(length);
        date = SpareRoomData.getStringExtra("date");//日期
        Period = SpareRoomData.getStringExtra("period");//时间段
        Campus = SpareRoomData.getStringExtra("campus");//校区
        Building = SpareRoomData.getStringExtra("building");//教学楼
        System.out.println(date + " " + Period + " " + Campus + " " + Building);
        if (length != 0) {
            System.out.println("data not null");
            String[] data = new String[length];//空着的教室放在data里
            // This local int array shadows the String field Period, which keeps the slot code "0",
            // "1" or "2".
            int[] Period = new int[length];//空着的教室的时间段放在Period中
            String title;//给intent解包用的
            for (int i = 0; i < length; ++i) {
                title = "spareRoomData" + i;
                data[i] = SpareRoomData.getStringExtra(title);
                title = "spareRoomPeriod" + i;
                Period[i] = SpareRoomData.getIntExtra(title, 0);
            }
            System.out.println("get data complete");
            String data1[] = new String[length];
            l1 = 0;
            String data2[] = new String[length];
            l2 = 0;
            // Only the first entry's period is checked. A value of 4 means the evening query,
            // which link sends as the single period 4, so every room goes into the first column
            // and l1 equals length.
            if (Period[0] == 4)//如果拿回来的数据在晚上，那么就将data的值赋给data1
            {
                data1 = data;
                l1 = data1.length;
            } else {//数据在白天的话，按时间段分类
                // Daytime periods come in pairs from link: 0 and 1 for the morning, or 2 and 3 for
                // the afternoon. Even codes fill the first column and odd ones the second. For
                // example, periods [0,1,0] with rooms A,B,C give data1 = {A,C} with l1 = 2, and
                // data2 = {B} with l2 = 1.
                for (int i = 0; i < length; i++) {
                    if (Period[i] % 2 == 0)
                        data1[l1++] = data[i];
                    else data2[l2++] = data[i];
                }
            }
            decodeData = new String[][]{data1, data2};//双括号代表二维数组
        } else {//如果全满了
            // Zero rooms, including an empty server reply, leave decodeData null, so initView
            // shows the no-result message.
            decodeData = null;
            l1 = 0;
            l2 = 0;
            System.out.println("data null");
        }


    }

    /**
     * Resets the toolbar with a back arrow, then fills both grids from rooms, using only the first
     * l1 and l2 entries. A room name present in both columns is free for the whole slot and is
     * built as a flagged RoomBean in each column.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initView(String[][] rooms, int l1, int l2) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.sr_result_tool_bar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        System.out.println("begin initView,length1 = " + l1 + " and length2 = " + l2);
        if (rooms != null) {//只有仍有空教室时才运行
            String data1[] = rooms[0];//将空着的教室放在data1[]和data2[]中
            String data2[] = rooms[1];
            boolean continuous1[] = new boolean[l1];//continuous也就是data的连续性，用于判断哪些需要标为黄色
            boolean continuous2[] = new boolean[l2];
            for (int i = 0; i < l1; ++i)//初始化
                continuous1[i] = false;
            for (int i = 0; i < l2; ++i)
                continuous2[i] = false;
            // Pairwise string comparison of every entry. For example, data1 {A,C} and data2 {B,C}
            // flag C in both columns.
            for (int i = 0; i < l1; ++i) {//判断data的连续性
                for (int j = 0; j < l2; ++j) {
                    if (data1[i].equals(data2[j])) {
                        continuous1[i] = true;
                        continuous2[j] = true;
                    }
                }
            }
            List<RoomBean> roomBeen1 = new ArrayList<>();
            for (int i = 0; i < l1; ++i) {//将有连续性的教室标为黄色
                if (continuous1[i]) {
                    roomBeen1.add(new RoomBean(data1[i], true));
                } else
                    roomBeen1.add(new RoomBean(data1[i], false));
            }
            result1.setAdapter(new SpareResultAdapter(SpareResultActivity.this, roomBeen1));
            ((LinearLayout) findViewById(R.id.result1_container)).setVisibility(LinearLayout.VISIBLE);
            // Period is the slot code from the Intent. Only "0" and "1" show the second column;
            // any other value leaves the labels and visibility as they were.
            switch (Period) {
                case "0":
                    cont2.setVisibility(LinearLayout.VISIBLE);
                    Period1.setText("1-2节");
                    Period2.setText("3-4节");
                    break;
                case "1":
                    cont2.setVisibility(LinearLayout.VISIBLE);
                    Period1.setText("5-6节");
                    Period2.setText("7-8节");
                    break;
                case "2":
                    Period1.setText("晚上");
                    cont2.setVisibility(LinearLayout.GONE);
                    break;
            }

            List<RoomBean> roomBeen2 = new ArrayList<>();
            for (int i = 0; i < l2; ++i) {//将有连续性的教室标为黄色
                if (continuous2[i]) {
                    roomBeen2.add(new RoomBean(data2[i], true));
                } else
                    roomBeen2.add(new RoomBean(data2[i], false));
            }
            // For the evening slot l2 is 0, so result2 gets an empty adapter inside its hidden
            // container.
            result2.setAdapter(new SpareResultAdapter(SpareResultActivity.this, roomBeen2));
        } else {
            // Both containers are hidden so grids from an earlier building do not stay on screen
            // after a reload that finds nothing.
            Utils.toastMessage(this,Utils.SEARCH_NO_RESULT);
            ((LinearLayout) findViewById(R.id.result1_container)).setVisibility(LinearLayout.GONE);
            ((LinearLayout) findViewById(R.id.result2_container)).setVisibility(LinearLayout.GONE);
        }

        System.out.println("initView complete");
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setBuildingSpinner() {
        String[] value;
        // Any campus value other than S or s falls back to the N building list.
        if (Campus.equals("S")||Campus.equals("s")) {
            value = buildingStrS;
        } else {
            value = buildingStrN;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_spinner_drop_down, value);
        buildingSpinner.setAdapter(adapter);
        buildingSpinner.setVisibility(Spinner.VISIBLE);
        // The buildingPosition extra is one-based, as newData writes BuildingPosition + 1, hence
        // the minus one. The spinner reports this initial selection through the listener, and
        // firstRun absorbs that call.
        buildingSpinner.setSelection(BuildingPosition - 1);
        buildingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setBuilding(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Turns a zero-based spinner position into a building code. It requests new data only after
     * the first call, and only if the code differs from the building of the loaded result. For
     * example, on the N campus position 4 gives the code 博学.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setBuilding(int position) {
        BuildingPosition = position;
        if (Campus.equals("S")||Campus.equals("s")) Building = buildingStrS[position];
        else
            switch (position) {
                case 0:
                    Building = "31";
                    break;
                case 1:
                    Building = "32";
                    break;
                case 2:
                    Building = "33";
                    break;
                case 3:
                    Building = "34";
                    break;
                case 4:
                    Building = "博学";
                    break;
            }
        if (!firstRun) {
            System.out.println(Building);
            // SpareRoomData is replaced by newData after each successful load, so reselecting the
            // building already shown sends no request.
            if (!Building.equals(SpareRoomData.getStringExtra("building")))
                link();
        } else firstRun = false;
    }

    /**
     * Packs a parsed response into a new Intent with the same keys the launching screen used, so
     * decodeData and initView are reused unchanged. The period extra keeps the slot code; the
     * other query fields come from the last request held in data.
     */
    private void newData(String data[], int PeriodData[], int length) throws JSONException {
        SpareRoomData = new Intent();
        SpareRoomData.putExtra("date", this.data.getString("date"));
        SpareRoomData.putExtra("period", Period);
        SpareRoomData.putExtra("campus", this.data.getString("campus"));
        SpareRoomData.putExtra("building", this.data.getString("building"));
        // Stored one-based to match the launching extra, from which setBuildingSpinner subtracts
        // one.
        SpareRoomData.putExtra("buildingPosition", BuildingPosition + 1);
        SpareRoomData.putExtra("length", length);

        String title = "";
        for (int i = 0; i < length; ++i) {
            title = "spareRoomData" + i;
            SpareRoomData.putExtra(title, data[i]);
            title = "spareRoomPeriod" + i;
            SpareRoomData.putExtra(title, PeriodData[i]);
        }
        decodeData();
        initView(decodeData, l1, l2);
    }

    /**
     * Shows the waiting popup, which the handler dismisses on success or after the last failed
     * attempt, then posts the query. Each retry from onFailure calls this again and rebuilds the
     * request from the current fields.
     */
    private void link() {
        Utils.showWaitingPopupWindow(SpareResultActivity.this);
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        JSONArray array = new JSONArray();
        // Maps the slot code to the lesson periods sent to the server: "0" to [0,1], "1" to [2,3]
        // and "2" to [4]. decodeData relies on these values to split the columns.
        switch (Period) {
            case "0":
                array.put(0);
                array.put(1);
                break;
            case "1":
                array.put(2);
                array.put(3);
                break;
            case "2":
                array.put(4);
                break;
        }
        params.add("table", "emptyroom");
        params.add("method", "get");
        // Kept in the field so newData can read the query back when the response arrives.
        data = new JSONObject();
        try {
            data.put("date", date);
            data.put("period", array);
            data.put("campus", Campus);
            data.put("building", Building);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        System.out.println(data.toString());
        params.put("data", data);

        client.post(Utils.server("http://203.0.113.1/api/protype.php"), params, SRDataHandler);
    }

    /**
     * One handler serves every request from link, so failTimes counts consecutive failures across
     * retries of a query.
     */
    private AsyncHttpResponseHandler SRDataHandler = new AsyncHttpResponseHandler() {
        /**
         * 在这里获取并解析数据
         *
         * @param headers
         * @param responseBody //这是服务器返回的数据
         */
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            LogController.toLogi("spareRoom","get spareRoom data success");
            // flag stays true only when the body is not a JSON array, which sends it on to the
            // error-object check below.
            boolean flag = true;
            failTimes = 0;

            try {
                JSONArray serverFeedback = new JSONArray(new String(responseBody));
                // Cleared as soon as the array parses, so a bad element later only prints its
                // exception and skips the error toast. An empty array still reaches newData with
                // length 0 and shows the no-result state.
                flag = false;
                System.out.println(serverFeedback);
                System.out.println("decode success");
                String data[] = new String[serverFeedback.length()];
                int PeriodData[] = new int[serverFeedback.length()];
                for (int i = 0; i < serverFeedback.length(); ++i) {
                    JSONObject temp = serverFeedback.getJSONObject(i);
                    data[i] = temp.getString("room");
                    PeriodData[i] = temp.getInt("period");
                }
                newData(data, PeriodData, serverFeedback.length());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (flag) {
                try {
                    JSONObject serverFeedback = new JSONObject(new String(responseBody));
                    // JSONObject.get throws when the key is absent, so a body that is neither an
                    // array nor an object with error only prints a stack trace.
                    if (serverFeedback.get("error") != null) {
                        Utils.toastMessage(SpareResultActivity.this,Utils.SERVER_ERROR);
                        LogController.toLogi("spareRoom","get spareRoom data error:"+serverFeedback.get("error"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // Reached on every success path, parse errors included.
            Utils.dismissWaitingPopupWindow();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Log.d("spareRoom", String.valueOf(error));
            // This gives at most three attempts a choice before a message is shown. The message says
            // server error when the device is online and network error when it is not.
            failTimes++;
            // Counts of 1 and 2 resend at once through link; the third failure in a row stops and
            // shows the message.
            if (failTimes < 3) {
                link();
            } else {
                if(Utils.isNetworkConnected(SpareResultActivity.this)) {
                    Utils.toastMessage(SpareResultActivity.this,Utils.SERVER_ERROR);
                }else {
                    Utils.toastMessage(SpareResultActivity.this,Utils.NET_ERROR);
                }
                Utils.dismissWaitingPopupWindow();
                // Reset so the next building change starts a fresh count; onSuccess resets it too.
                failTimes = 0;
            }
        }

        @Override
        public void onRetry(int retryNo) {
            super.onRetry(retryNo);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // 左上角的按钮对应的id为android.R.id.home
        if (item.getItemId() == android.R.id.home) {
            // Handles the toolbar back arrow that initView enables.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the call in onResume so the analytics library brackets the time this screen
        // is visible.
        AVAnalytics.onPause(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
    }


}
