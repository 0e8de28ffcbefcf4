/*
 * Sends what the user typed as feedback and closes the page once the server accepts it. The send
 * button rejects blank text, attaches the signed-in account or an empty string, and posts through
 * HttpHelper with feedbackHandler as the callback. On failure the page stays open with the text
 * intact, and the toast tells an offline device apart from a server error.
 */
package com.qualazo.Bobantang.Activity.User;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.avos.avoscloud.AVAnalytics;
import com.qualazo.Bobantang.Base.HttpHelper;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.R;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * Sends a feedback text with the signed-in account ("" when signed out) to table "feedback".
 */
public class FeedBackActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private EditText feedback_et_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        mToolbar = (Toolbar) findViewById(R.id.feedback_tool_bar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        feedback_et_content = (EditText) findViewById(R.id.feedback_et_content);
        Button feedback_btn_send = (Button) findViewById(R.id.feedback_btn_send);
        feedback_btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = feedback_et_content.getText().toString();
                // trim makes text of only spaces or line breaks count as empty, so nothing is sent
                // for it.
                if (content.trim().equals("")) {
                    Utils.toastMessage(FeedBackActivity.this, "反馈内容不能为空");
                    return;
                }
                String account = Utils.getAccount() == null ? "" : Utils.getAccount().getAccount();
                // The text is sent as typed; trimming is used only for the emptiness check.
                HttpHelper.getInstance().saveFeedback(account, content, feedbackHandler);
            }
        });
    }

    private AsyncHttpResponseHandler feedbackHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Utils.toastMessage(FeedBackActivity.this, "反馈成功");
            // Finishing here means the page closes only after a successful response.
            finish();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Chooses the message by checking connectivity at failure time: a server error if
            // online, a network error if not.
            if (Utils.isNetworkConnected(FeedBackActivity.this))
                Utils.toastMessage(FeedBackActivity.this, Utils.SERVER_ERROR);
            else
                Utils.toastMessage(FeedBackActivity.this, Utils.NET_ERROR);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else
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
