/*
 * Lets the user pick a date (today or one of the next two days), a period, a campus and a
 * building, posts those choices as a JSON query to the server, and opens SpareResultActivity with
 * the rooms it returns. Spinner and radio callbacks write the selection into static fields. The
 * submit handler checks them with isEmpty, builds the request, and disables the button until
 * spareRoomDataHandler enables it again on success or failure. A JSON array reply is unpacked by
 * show into Intent extras, and any other reply produces an error toast. initSpinnerList must run
 * before the spinners and the building adapter are set up, because it fills the arrays they
 * display.
 */
package com.qualazo.Bobantang.Activity.SpareRoom;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.avos.avoscloud.AVAnalytics;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.R;
import com.qualazo.Bobantang.widget.LogController;
import com.cengalabs.flatui.views.FlatButton;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpareInfoActivity extends AppCompatActivity {

    /**
     * Index 0 of each list is an empty string. It shows as a blank first entry and serves as the
     * "nothing chosen" value that isEmpty tests for.
     */
    private String[] dateList, periodList, buildingList, buildingListS, buildingListN;
    private AppCompatSpinner dateSpinner, periodSpinner, buildingSpinner;
    private ArrayAdapter<String> buildingAdapter;
    private RadioGroup sr_district_rg;
    private FlatButton submit;
    /**
     * Spinner index of the chosen building, passed to the result screen along with the building
     * value.
     */
    private int BuildingPosition;
    /**
     * These are static, so the selection is held at class level and shared by every instance of
     * this activity. Period holds a code "0", "1" or "2" rather than the shown label, and an empty
     * string means not chosen.
     */
    private static String date, Period, Building;
    /**
     * True when the south radio button is checked. It decides whether "S" or "N" is sent and how
     * setBuilding turns a position into a building value.
     */
    private static boolean Campus;//南校区
    private JSONObject data;
    private JSONArray ja;
    private LinearLayout[] itemList;
    private AsyncHttpClient httpClient = new AsyncHttpClient();
    private AsyncHttpResponseHandler spareRoomDataHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            LogController.toLogi("spareRoom", "get spareRoom data success");
            // flag stays true only when the body is not a JSON array. It is cleared before show
            // runs, so a JSONException thrown inside show is only printed and no toast appears.
            boolean flag = true;
            try {
                ja = new JSONArray(new String(responseBody));
                flag = false;
                System.out.println(ja);
                System.out.println("decode success");
                show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (flag) {
                JSONObject jo;
                try {
                    jo = new JSONObject(new String(responseBody));
                    // A reply without an "error" key makes get throw, which lands in the catch
                    // below and shows the same server-error toast.
                    if (jo.get("error") != null) { //报错  处理
                        Utils.toastMessage(SpareInfoActivity.this, Utils.SERVER_ERROR);
                        LogController.toLogi("spareRoom", "get spareRoom data error:" + jo.get("error"));
                    }
                } catch (JSONException e) {
                    Utils.toastMessage(SpareInfoActivity.this, Utils.SERVER_ERROR);
                    e.printStackTrace();
                }
            }
            // Runs on every success path. It undoes the disable done by the submit click so
            // another query can be sent.
            submit.setClickable(true);
            submit.setText("查询");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Log.d("spareRoom",String.valueOf(error));
            // Picks the toast by connectivity: the network-error text when offline, the
            // server-error text otherwise.
            if (Utils.isNetworkConnected(SpareInfoActivity.this)) {
                Utils.toastMessage(SpareInfoActivity.this, Utils.SERVER_ERROR);
            } else {
                Utils.toastMessage(SpareInfoActivity.this, Utils.NET_ERROR);
            }
            submit.setClickable(true);
            submit.setText("查询");
        }

        @Override
        public void onRetry(int retryNo) {
            super.onRetry(retryNo);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spare_info);
        initView();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Reports the resume to AVAnalytics; it is paired with the AVAnalytics.onPause call in
        // onPause.
        AVAnalytics.onResume(this);
    }

    private void initView() {
        //获取ToolBar
        Toolbar mToolbar = (Toolbar) findViewById(R.id.sr_info_tool_bar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        //添加进入动画
        CardView spare_animView = (CardView) findViewById(R.id.spare_animView);
        spare_animView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pupwindow_in));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        dateSpinner = (AppCompatSpinner) findViewById(R.id.dateSpinner);
        periodSpinner = (AppCompatSpinner) findViewById(R.id.periodSpinner);
        buildingSpinner = (AppCompatSpinner) findViewById(R.id.buildingSpinner);
        // Must come before setDateSpinner, setPeriodSpinner and the building adapter, which read
        // dateList, periodList and buildingListS built here.
        initSpinnerList();
        setDateSpinner();
        setPeriodSpinner();
        submit = (FlatButton) findViewById(R.id.spareRoomSubmit);
        LinearLayout item1, item2, item3;
        item1 = (LinearLayout) findViewById(R.id.item1);
        item2 = (LinearLayout) findViewById(R.id.item2);
        item3 = (LinearLayout) findViewById(R.id.item3);
        // setEmptyCaution highlights itemList[n] for isEmpty's code n. So item1 marks a missing
        // date, item2 a missing period and item3 a missing building.
        itemList = new LinearLayout[]{item1, item2, item3};
        sr_district_rg = (RadioGroup) findViewById(R.id.sr_district_rg);
        // Seeds the campus flag from the layout's initial check, since the listener below reacts
        // only to later changes.
        Campus = (sr_district_rg.getCheckedRadioButtonId() == R.id.sr_south);
        sr_district_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Swaps the building list to match the campus and installs a new adapter, so
                // buildingSpinner positions index into the new campus's list.
                buildingList = (checkedId == R.id.sr_south) ? buildingListS : buildingListN;
                Campus = (checkedId == R.id.sr_south);
                buildingAdapter = new ArrayAdapter<String>(SpareInfoActivity.this,
                        android.R.layout.simple_spinner_item, buildingList);
                buildingSpinner.setAdapter(buildingAdapter);
            }
        });
        buildingList = buildingListS;
        buildingAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, buildingList);
        buildingSpinner.setAdapter(buildingAdapter);
        buildingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setBuilding(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isEmpty returns false only when date, period and building are all non-empty.
                // Otherwise it highlights the first missing field and nothing is sent.
                if (!isEmpty()) {
                    // The button stays disabled until spareRoomDataHandler enables it again, so a
                    // second tap cannot send a duplicate request while one is pending.
                    submit.setClickable(false);
                    submit.setText("正在查询...");
                    String campus;
                    if (Campus) {
                        campus = "S";
                    } else {
                        campus = "N";
                    }
                    RequestParams params = new RequestParams();
                    JSONArray time = new JSONArray();
                    // Maps the period code to the numbers the server receives: "0" gives [0,1],
                    // "1" gives [2,3] and "2" gives [4]. For example, position 3 of the period
                    // spinner sets Period to "2", which sends [4].
                    switch (Period) {
                        case "0":
                            time.put(0);
                            time.put(1);
                            break;
                        case "1":
                            time.put(2);
                            time.put(3);
                            break;
                        case "2":
                            time.put(4);
                            break;
                    }
                    // The request is form-encoded. table and method name the operation, and data
                    // carries a JSON object with the date plus, for example, "period":[2,3],
                    // "campus":"S" and "building":"A2".
                    params.add("table", "emptyroom");
                    params.add("method", "get");
                    data = new JSONObject();
                    try {
                        data.put("date", date);
                        data.put("period", time);
                        data.put("campus", campus);
                        data.put("building", Building);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    System.out.println(data.toString());
                    params.put("data", data);
                    httpClient.post(Utils.server("http://203.0.113.10/api/protype.php"), params, spareRoomDataHandler);
                }
            }
        });
    }

    /**
     * Each array element must have a "room" string and a "period" int. A missing key throws
     * JSONException before startActivity, so no result screen opens.
     */
    private void show() throws JSONException {
        String result[] = new String[ja.length()];
        int Period[] = new int[ja.length()];
        for (int i = 0; i < ja.length(); i++) {
            JSONObject temp = ja.getJSONObject(i);
            result[i] = temp.getString("room");
            Period[i] = temp.getInt("period");
        }
        Intent spareRoomData = new Intent(this, SpareResultActivity.class);
        spareRoomData.putExtra("date", data.getString("date"));
        // Qualified with the class name because the local array Period shadows the static field.
        // This sends the period code string, not the per-room ints.
        spareRoomData.putExtra("period", SpareInfoActivity.Period);
        spareRoomData.putExtra("campus", data.getString("campus"));
        spareRoomData.putExtra("building", data.getString("building"));
        spareRoomData.putExtra("buildingPosition",BuildingPosition);
        // Rooms are passed as indexed extras spareRoomDataN and spareRoomPeriodN, with length
        // giving the count. A three-room reply yields N from 0 to 2.
        spareRoomData.putExtra("length", ja.length());
        for (int i = 0; i < ja.length(); i++) {
            String stringName = "spareRoomData" + i;
            spareRoomData.putExtra(stringName, result[i]);
            stringName = "spareRoomPeriod" + i;
            spareRoomData.putExtra(stringName, Period[i]);
        }
        System.out.println("before result Fragment");
        startActivity(spareRoomData);
    }

    private void initSpinnerList() {
        // Index 0 stays blank as the unchosen entry, 1 is today, and 2 and 3 are the next two
        // days, written year-month-day without zero padding.
        dateList = new String[]{"", "", "", ""};
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the +1.
        int year = c.get(Calendar.YEAR), month = c.get(Calendar.MONTH) + 1, day = c.get(Calendar.DAY_OF_MONTH);
        dateList[1] = String.valueOf(year) + "-" + String.valueOf(month) + "-" + String.valueOf(day);
        // Each pass moves forward one day. On a month's last day it steps to the next month with
        // day 0, and the day++ below turns that into 1. For example, month 1 day 31 becomes month
        // 2 day 1, and the next pass gives month 2 day 2.
        for (int i = 2; i < 4; i++) {
            switch (month) {
                case 1:
                case 3:
                case 5:
                case 7:
                case 8:
                case 10:
                    if (day == 31) {
                        month++;
                        day = 0;
                    }
                    break;
                case 2:
                    // && binds tighter than ||, so this reads as (divisible by 4 and not by 100)
                    // or divisible by 400. A year divisible by 400 is leap; one divisible by 100
                    // but not by 400 is not.
                    if (((year % 4) == 0) && ((year % 100) != 0) || ((year % 400) == 0)) {
                        if (day == 29) {                    //闰年
                            month++;
                            day = 0;
                        }
                    } else {
                        if (day == 28) {
                            month++;
                            day = 0;
                        }
                    }
                    break;
                case 4:
                case 6:
                case 9:
                case 11:
                    if (day == 30) {
                        month++;
                        day = 0;
                    }
                    break;
                // December rolls over to month 1 and increments the year.
                case 12:
                    if (day == 31) {
                        month = 1;
                        day = 0;
                        year++;
                    }
                    break;
            }
            day++;
            dateList[i] = String.valueOf(year) + "-" + String.valueOf(month) + "-" + String.valueOf(day);
        }
        periodList = new String[]{"", "上午", "下午", "晚上"};
        buildingListS = new String[]{"", "A1", "A2", "A3", "A4", "A5"};
        buildingListN = new String[]{"", "31号楼", "32号楼", "33号楼", "34号楼", "博学楼"};
    }

    /**
     * Checks the fields in the order date, period, building and highlights only the first empty
     * one. When none is empty it passes 3, which matches no item and clears every highlight.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean isEmpty() {
        boolean flag = true;
        if (date.equals("")) {
            setEmptyCaution(0);
        } else if (Period.equals("")) {
            setEmptyCaution(1);
        } else if (Building.equals("")) {
            setEmptyCaution(2);
        } else {
            setEmptyCaution(3);
            flag = false;
        }
        return flag;
    }

    /**
     * A number from 0 to 2 gives that item the border drawable and the others none; any other
     * number clears all three.
     */
    private void setEmptyCaution(int number) {
        for (int i = 0; i < 3; i++) {
            if (i == number) {
                itemList[i].setBackgroundResource(R.drawable.border);
            } else
                itemList[i].setBackgroundResource(R.drawable.none);
        }
    }

    private void setDateSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, dateList);
        dateSpinner.setAdapter(adapter);
        dateSpinner.setVisibility(View.VISIBLE);
        dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setDate(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setPeriodSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, periodList);
        periodSpinner.setAdapter(adapter);
        periodSpinner.setVisibility(View.VISIBLE);
        periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setPeriod(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * South buildings are sent as their list labels. North positions map to the label without its
     * building suffix, so position 2 gives "32". For north, a position above 5 leaves Building
     * unchanged.
     */
    public void setBuilding(int position) {
        BuildingPosition=position;
        if (Campus) {
            Building = buildingListS[position];
        } else {
            switch (position) {
                case 0:
                    Building = "";
                    break;
                case 1:
                    Building = "31";
                    break;
                case 2:
                    Building = "32";
                    break;
                case 3:
                    Building = "33";
                    break;
                case 4:
                    Building = "34";
                    break;
                case 5:
                    Building = "博学";
                    break;
            }
        }
        System.out.println(Building);
    }

    /**
     * Position 0 yields the blank entry, which isEmpty treats as no date chosen.
     */
    public void setDate(int position) {
        date = dateList[position];
    }

    /**
     * Turns a spinner position into the code the submit switch reads: 0 gives "" (nothing chosen)
     * and 1 to 3 give "0" to "2". Any other position leaves Period as it was.
     */
    public static void setPeriod(int position) {
        switch (position) {
            case 0:
                Period = "";
                break;
            case 1:
                Period = "0";
                break;
            case 2:
                Period = "1";
                break;
            case 3:
                Period = "2";
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 让 Home 键具有 UP 功能
        boolean res = item.getItemId() == android.R.id.home;
        // For the home item, finish closes the screen and true marks the event as handled. Other
        // items go on to the superclass.
        if (res) {
            finish();
        }
        return res || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Ends the span started by AVAnalytics.onResume.
        AVAnalytics.onPause(this);
    }
}
