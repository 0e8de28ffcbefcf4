/*
 * Posts the account, password, year and term from its launching intent to a score service, parses
 * the JSON reply into rows and shows them in a list, retrying on failure. onCreate builds the
 * views, starts getScore and shows a waiting popup over score_layout; every path through the
 * response handler either calls getScore again or dismisses that popup. The failTimes counter is
 * shared by all attempts and caps a run at three tries, after which a network or server error
 * toast is shown and the screen closes. Rows go into scorelist, the same list object given to
 * ScoreAdapter, with a header row always first.
 */
package com.qualazo.Bobantang.Activity.QueryScore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.avos.avoscloud.AVAnalytics;
import com.qualazo.Bobantang.Adapter.ScoreAdapter;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.R;
import com.qualazo.Bobantang.data.ScoreData;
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

public class QueryScoreResultActivity extends AppCompatActivity {
    private ListView lv;
    private ScoreAdapter adapter;
    /**
     * Only ever cleared and refilled, never reassigned, so the list handed to ScoreAdapter in
     * initView stays the one holding the current rows.
     */
    private List<ScoreData> scorelist = new ArrayList<ScoreData>();
    /**
     * Attempt counter shared by the success and failure callbacks; reset to 0 only when a reply
     * parses and is not flagged "failed".
     */
    private int failTimes = 0;
    private RelativeLayout score_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query_score_result);
        initView();
        Intent intent = getIntent();
        getScore(intent.getStringExtra("number"), intent.getStringExtra("password"),
                intent.getStringExtra("selectedYear"), intent.getStringExtra("selectedTerm"));
        // The request is asynchronous, so the popup goes up right after it is sent and is taken
        // down by the response handler.
        Utils.showWaitingPopupWindow(QueryScoreResultActivity.this, score_layout);
    }

    private void initView() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.QS_result_tool_bar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        score_layout = (RelativeLayout) findViewById(R.id.score_layout);
        lv = (ListView) findViewById(R.id.Score_listView);
        adapter = new ScoreAdapter(scorelist, this);
        lv.setAdapter(adapter);
    }

    /**
     * Also called from its own callbacks to retry; each call builds a new client and posts the
     * same four fields again.
     */
    private void getScore(String user_number, String user_password,
                          String year, String term) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.add("account", user_number);
        params.add("password", user_password);
        params.add("year", year);
        params.add("term", term);
        httpClient.post(Utils.server("http://203.0.113.10/api/jw2005/getScore.php"), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                LogController.toLogi("Score", "get Score success");
                String user_score = new String(responseBody);
                LogController.toLogi("Score", Utils.decodeUnicode(user_score));
                // Clearing first keeps rows from an earlier attempt from piling up; the header row
                // follows the ScoreData argument order subject, grade, credit, ranking.
                scorelist.clear();
                scorelist.add(new ScoreData("科目", "成绩", "学分", "排名"));
                try {
                    JSONObject js = new JSONObject(user_score);
                    // A reply without "score" or "passed" throws here, leaving only the header
                    // row, which the outer catch treats as a failed attempt.
                    JSONArray jspassed = js.getJSONObject("score").getJSONArray("passed");
                    for (int i = 0; i < jspassed.length(); i++) {
                        String subject = jspassed.getJSONObject(i).getString("subject");
                        String credit = jspassed.getJSONObject(i).getString("credit");
                        String grade = jspassed.getJSONObject(i).getString("grade");
                        String GPA = jspassed.getJSONObject(i).getString("GPA");
                        String ranking;
                        // A ranking of "&nbsp;" is replaced with a fixed label so the list shows
                        // text instead of the raw entity.
                        if (jspassed.getJSONObject(i).getString("ranking").equals("&nbsp;")) {
                            ranking = "无排名";
                        }else {
                            ranking = jspassed.getJSONObject(i).getString("ranking");
                        }
                        // Grade is passed before credit to match the header row's column order.
                        ScoreData scoreData = new ScoreData(subject, grade, credit, ranking);
                        LogController.toLogi("Score", "转换成功");
                        scorelist.add(scoreData);
                    }
                    LogController.toLogi("Score", "转换结束");
                    // Kept in its own try so a malformed "revamp" section logs its error without
                    // discarding the passed rows already added; revamp rows carry an empty
                    // ranking.
                    try {
                        if (js.getJSONObject("score").has("revamp")) {
                            JSONArray jsrevamp = js.getJSONObject("score").getJSONArray("revamp");
                            for (int i = 0; i < jsrevamp.length(); i++) {
                                String subject = jsrevamp.getJSONObject(i).getString("subject");
                                String credit = jsrevamp.getJSONObject(i).getString("credit");
                                String grade = jsrevamp.getJSONObject(i).getString("grade");
                                ScoreData scoreData = new ScoreData(subject, grade, credit, "");
                                scorelist.add(scoreData);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Tells the list to redraw from scorelist after the in-place refill.
                    adapter.notifyDataSetInvalidated();
                    LogController.toLogd("ScoreActivity", "success");
                    // Even a reply that parsed is retried if its text contains "failed"; failTimes
                    // is incremented only then, so three such replies in a row count 1, 2, 3 and
                    // the third stops retrying, dismisses the popup and resets the counter.
                    if (new String(responseBody).contains("failed") && ++failTimes < 3) {
                        Intent intent = getIntent();
                        getScore(intent.getStringExtra("number"), intent.getStringExtra("password"),
                                intent.getStringExtra("selectedYear"), intent.getStringExtra("selectedTerm"));
                    } else {
                        Utils.dismissWaitingPopupWindow(QueryScoreResultActivity.this, score_layout);
                        failTimes = 0;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Size 1 means only the header row was added, so nothing usable was parsed and
                    // the attempt counts as a failure.
                    if (scorelist.size() == 1) {
                        failTimes++;
                        if (failTimes < 3) {
                            Intent intent = getIntent();
                            getScore(intent.getStringExtra("number"), intent.getStringExtra("password"),
                                    intent.getStringExtra("selectedYear"), intent.getStringExtra("selectedTerm"));
                        } else {
                            // After the third failed attempt the toast depends on connectivity: a
                            // server error when the device is online, a network error otherwise.
                            if (Utils.isNetworkConnected(QueryScoreResultActivity.this))
                                Utils.toastMessage(QueryScoreResultActivity.this, Utils.SERVER_ERROR);
                            else
                                Utils.toastMessage(QueryScoreResultActivity.this, Utils.NET_ERROR);
                            Utils.dismissWaitingPopupWindow(QueryScoreResultActivity.this, score_layout);
                            // Closes the screen since there are no rows to show.
                            finish();
                        }
                    } else {
                        // Some rows parsed before the error, so they are kept and shown without
                        // retrying.
                        Utils.dismissWaitingPopupWindow(QueryScoreResultActivity.this, score_layout);
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
                                  Throwable error) {
                // Shares the counter with onSuccess, so transport errors and unparsable replies
                // together are limited to three attempts.
                failTimes++;
                if (failTimes < 3) {
                    Intent intent = getIntent();
                    getScore(intent.getStringExtra("number"), intent.getStringExtra("password"),
                            intent.getStringExtra("selectedYear"), intent.getStringExtra("selectedTerm"));
                } else {
                    if (Utils.isNetworkConnected(QueryScoreResultActivity.this))
                        Utils.toastMessage(QueryScoreResultActivity.this, Utils.SERVER_ERROR);
                    else
                        Utils.toastMessage(QueryScoreResultActivity.this, Utils.NET_ERROR);
                    Utils.dismissWaitingPopupWindow(QueryScoreResultActivity.this, score_layout);
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();
        // The up arrow closes this screen and returns to the query form; other items go to the
        // superclass.
        if (id == android.R.id.home) {
            finish();
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with AVAnalytics.onResume so analytics brackets the time this screen is visible.
        AVAnalytics.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AVAnalytics.onResume(this);
    }

}
