/*
 * Signs a user in for one of two flows, chosen by the FromWhere extra; every callback shares the
 * username, password, fromWhere and getTimes fields. For score queries the typed credentials go to
 * checkAuthorityAccount, and an answer with a name opens QueryScoreInfoActivity. Otherwise
 * bbtAccountSignIn runs first: an empty-array answer leads to checkAuthorityAccount, whose name is
 * saved with saveBBtAccount before bbtAccountSignIn is called again to fetch the account row. A
 * matched row goes to Utils.setAccount and ends in LostAndFoundActivity or in RESULT_OK for the
 * caller.
 */
package com.qualazo.Bobantang.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.avos.avoscloud.AVAnalytics;
import com.qualazo.Bobantang.Activity.LostAndFound.LostAndFoundActivity;
import com.qualazo.Bobantang.Activity.QueryScore.QueryScoreInfoActivity;
import com.qualazo.Bobantang.Base.HttpHelper;
import com.qualazo.Bobantang.Base.S;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.R;
import com.qualazo.Bobantang.data.AccountBean;
import com.cengalabs.flatui.views.FlatButton;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpBBtActivity extends AppCompatActivity {
    /**
     * Codes for the FromWhere extra. Only TOOLS_TO_QUERY_SCORE and TOOLS_TO_LOST_AND_FOUND change
     * behaviour here; the other codes take the default path that returns RESULT_OK.
     */
    public final static int CAMPUS_NEWS_COLLECT = 0;
    public final static int DAILY_ARTICLE_COLLECT = 1;
    public final static int TOOLS_TO_LOST_AND_FOUND = 2;
    public final static int USER_FRAGMENT = 3;
    public final static int TOOLS_TO_QUERY_SCORE = 4;

    private TextInputLayout SU_textInputLayout_username;
    private TextInputLayout SU_textInputLayout_password;
    private FlatButton SU_btn_signUp;

    private HttpHelper _httpHelper;
    /**
     * Captured on each sign-in click and reused by every later request and preference write in the
     * chain.
     */
    private String username;
    private String password;
    private Toolbar mToolbar;
    private RelativeLayout SU_layout;
    private int fromWhere;
    /**
     * Counts empty sign-in answers and authority-check retries; reset to 0 on each click and
     * compared against 3 in checkAuthorityHandler.
     */
    private int getTimes = 0;
    private AccountBean account;
    private int ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_bbt);
        mToolbar = (Toolbar) this.findViewById(R.id.SignUp_tool_bar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SU_layout = (RelativeLayout) this.findViewById(R.id.SU_layout);

        // The launching intent must carry an extras bundle; a missing articleID reads as 0, as it
        // does when MainActivity starts this screen with only FromWhere.
        fromWhere = getIntent().getExtras().getInt("FromWhere");
        ID = getIntent().getExtras().getInt("articleID");

        _httpHelper = HttpHelper.getInstance();

        CardView SignUp_animView = (CardView) findViewById(R.id.SignUp_animView);
        SignUp_animView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pupwindow_in));
        SU_textInputLayout_username = (TextInputLayout) findViewById(R.id.SU_textInputLayout_username);
        SU_textInputLayout_password = (TextInputLayout) findViewById(R.id.SU_textInputLayout_password);

        SU_btn_signUp = (FlatButton) findViewById(R.id.SU_btn_signUp);
        SU_btn_signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                username = SU_textInputLayout_username.getEditText().getText().toString();
                password = SU_textInputLayout_password.getEditText().getText().toString();
                // Only a username of exactly 12 characters is sent; the password is not checked,
                // and returning here skips both the request and the waiting popup.
                if (username.length() != 12) {
                    SU_textInputLayout_username.setError("用户名长度不正确");
                    return;
                }
                // Resets the retry budget so an earlier attempt's count cannot cut this one short.
                getTimes = 0;
                if (fromWhere == TOOLS_TO_QUERY_SCORE) {
                    _httpHelper.checkAuthorityAccount(username, password, checkAuthorityHandler);
                } else {
                    _httpHelper.bbtAccountSignIn(username, password, SignInBBtHandler);
                }
                Utils.showWaitingPopupWindow(SignUpBBtActivity.this);
            }
        });

        // Prefills from the preference pair of the current flow, so the two account types keep
        // separate remembered credentials.
        if (fromWhere == TOOLS_TO_QUERY_SCORE) {
            if (S.getBool(getApplicationContext(), "RememberAuthorityAccount")) {
                SU_textInputLayout_username.getEditText().setText(S.getString(getApplicationContext(), "AuthorityAccount"));
                SU_textInputLayout_password.getEditText().setText(S.getString(getApplicationContext(), "AuthorityPassword"));
            }
        } else {
            if (S.getBool(getApplicationContext(), "RememberBBtAccount")) {
                SU_textInputLayout_username.getEditText().setText(S.getString(getApplicationContext(), "BBtAccount"));
                SU_textInputLayout_password.getEditText().setText(S.getString(getApplicationContext(), "BBtPassword"));
            }
        }
    }

    /**
     * Handles bbtAccountSignIn answers, both from the first click and from the repeat call after
     * saveBBtAccount.
     */
    private AsyncHttpResponseHandler SignInBBtHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                // Only the exact body [] counts as no row; any other body is parsed as an array
                // and its first object read, and a parse failure lands in the catch, which only
                // hides the popup.
                if (!new String(responseBody).equals("[]")) {
                    Utils.dismissWaitingPopupWindow();
                    Log.d("SignInBBt", "users table not null");
                    JSONArray signJSONs = new JSONArray(new String(responseBody));
                    Gson gson = new Gson();
                    account = gson.fromJson(signJSONs.getJSONObject(0).toString(), AccountBean.class);
                    // The server answers a row only for the right password, and without the password.
                    if (account.getAccount().equals(username)) {
                        if (S.getBool(getApplicationContext(), "RememberBBtAccount")) {
                            S.put(getApplicationContext(), "BBtAccount", username);
                            S.put(getApplicationContext(), "BBtPassword", password);
                        }
                        Utils.setAccount(account);
                        Intent intent = null;
                        // Only the lost-and-found flow opens a new screen; every other code
                        // returns RESULT_OK with an empty intent to the caller.
                        switch (fromWhere) {
                            case TOOLS_TO_LOST_AND_FOUND:
                                intent = new Intent(SignUpBBtActivity.this, LostAndFoundActivity.class);
                                startActivity(intent);
                                finish();
                                break;
                            default:
                                intent = new Intent();
                                setResult(RESULT_OK, intent);
                                finish();
                        }
                    } else {
                        Utils.toastMessage(SignUpBBtActivity.this, Utils.USERNAME_PSSWORD_ERROR);
                        SU_textInputLayout_password.getEditText().setText("");
                        SU_textInputLayout_username.setError("请检查用户名");
                        SU_textInputLayout_password.setError("请重新输入密码");
                        Utils.dismissWaitingPopupWindow();
                    }
                } else {
                    Log.d("SignInBBt", "users table  null");
                    // The empty answer uses one unit of the retry budget before the authority
                    // check, so getTimes is 1 when that check first answers.
                    getTimes++;
                    _httpHelper.checkAuthorityAccount(username, password, checkAuthorityHandler);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Utils.dismissWaitingPopupWindow();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // A failed sign-in request is not retried; the toast tells a server error apart from a
            // missing connection.
            if (Utils.isNetworkConnected(SignUpBBtActivity.this))
                Utils.toastMessage(SignUpBBtActivity.this, Utils.SERVER_ERROR);
            else
                Utils.toastMessage(SignUpBBtActivity.this, Utils.NET_ERROR);
            Utils.dismissWaitingPopupWindow();
        }
    };

    /**
     * Success means a JSON object with a name key; any other object counts as a failed check and
     * is retried.
     */
    private AsyncHttpResponseHandler checkAuthorityHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                JSONObject js = new JSONObject(new String(responseBody));
                if (js.has("name")) {
                    Log.d("SignInBBt", "check Authority success");
                    if (fromWhere == TOOLS_TO_QUERY_SCORE) {
                        SU_btn_signUp.setText("登录");
                        SU_btn_signUp.setClickable(true);
                        if (S.getBool(getApplicationContext(), "RememberAuthorityAccount")) {
                            S.put(getApplicationContext(), "AuthorityAccount", username);
                            S.put(getApplicationContext(), "AuthorityPassword", password);
                        }
                        Utils.dismissWaitingPopupWindow();
                        Intent intent = new Intent(SignUpBBtActivity.this, QueryScoreInfoActivity.class);
                        // The name and both credentials travel to QueryScoreInfoActivity as
                        // extras.
                        intent.putExtra("name", js.getString("name"));
                        intent.putExtra("username", username);
                        intent.putExtra("password", password);
                        startActivity(intent);
                        finish();
                    }else{
                        // Outside the score flow the returned name is saved with the account
                        // through saveBBtAccount, whose handler signs in again.
                        _httpHelper.saveBBtAccount(js.getString("name"), username, password, saveBBtAccountHandler);
                    }
                } else {
                    // Retries stop once getTimes reaches 3. Traced: in the score flow the click
                    // sends check 1 at count 0 and retries raise it to 1, 2 and 3, so the fourth
                    // failed answer shows the error; after an empty sign-in the count starts at 1,
                    // so three checks are sent in all.
                    if (getTimes >= 3) {
                        Utils.toastMessage(SignUpBBtActivity.this, Utils.USERNAME_PSSWORD_ERROR_OR_SEVER_ERROR);
                        SU_textInputLayout_username.setError("请检查用户名");
                        SU_textInputLayout_password.setError("请检查输入密码");
                        Utils.dismissWaitingPopupWindow();
                    } else {
                        _httpHelper.checkAuthorityAccount(username, password, checkAuthorityHandler);
                        getTimes++;
                    }
                }
            } catch (JSONException e) {
                // A body that cannot be parsed ends the attempt without a retry.
                e.printStackTrace();
                SU_btn_signUp.setText("登录");
                SU_btn_signUp.setClickable(true);
                Utils.dismissWaitingPopupWindow();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Network or server failures draw on the same budget as answers without a name, so a
            // mix of both still stops after the same count.
            if (getTimes >= 3) {
                SU_btn_signUp.setText("登录");
                SU_btn_signUp.setClickable(true);
                if (Utils.isNetworkConnected(SignUpBBtActivity.this))
                    Utils.toastMessage(SignUpBBtActivity.this, Utils.SERVER_ERROR);
                else
                    Utils.toastMessage(SignUpBBtActivity.this, Utils.NET_ERROR);
                Utils.dismissWaitingPopupWindow();
            } else {
                _httpHelper.checkAuthorityAccount(username, password, checkAuthorityHandler);
                getTimes++;
            }
        }
    };

    /**
     * Its response body is not read; success only leads to a second bbtAccountSignIn, handled by
     * SignInBBtHandler.
     */
    private AsyncHttpResponseHandler saveBBtAccountHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // Credentials are stored before the second sign-in is sent, so they stay remembered
            // even if that request fails.
            if (S.getBool(getApplicationContext(), "RememberBBtAccount")) {
                S.put(getApplicationContext(), "BBtAccount", username);
                S.put(getApplicationContext(), "BBtPassword", password);
                Utils.dismissWaitingPopupWindow();
            }
            _httpHelper.bbtAccountSignIn(username, password, SignInBBtHandler);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // A failed save ends the attempt without a retry.
            if (Utils.isNetworkConnected(SignUpBBtActivity.this))
                Utils.toastMessage(SignUpBBtActivity.this, Utils.SERVER_ERROR);
            else
                Utils.toastMessage(SignUpBBtActivity.this, Utils.NET_ERROR);
            Utils.dismissWaitingPopupWindow();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes the screen without setting a result, so a caller waiting
        // for one receives RESULT_CANCELED.
        if (id == android.R.id.home) {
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
