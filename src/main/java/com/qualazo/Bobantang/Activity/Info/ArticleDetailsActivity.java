/*
 * Shows one article from the campus news table, loaded by its ID, and lets the user collect or
 * share it. onCreate reads the ID, title, summary and image URL from the launching intent's
 * extras, points the WebView at the article URL built by HttpHelper, and wires the two buttons.
 * Collecting is a two-step server exchange: getCollectHandler checks whether this account already
 * has the article, and only an empty answer triggers a save request whose reply goes to
 * saveCollectHandler. A signed-out user is sent to sign in first, and the same check runs when
 * that screen returns OK.
 */
package com.qualazo.Bobantang.Activity.Info;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.qualazo.Bobantang.Activity.SignUpBBtActivity;
import com.qualazo.Bobantang.Base.HttpHelper;
import com.qualazo.Bobantang.Base.MyWebView;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.R;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One campus news article in a WebView, with collect and share. The campus news counterpart of
 * DailyArticleFragment.
 */
public class ArticleDetailsActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private MyWebView mWebView;
    private HttpHelper _httpHelper;
    /**
     * Article ID from the "ID" extra; it selects the page to load, the item to collect and the
     * shared link. Bundle.getInt gives 0 when the extra is absent.
     */
    private int ID;
    /**
     * title, summary and imageURL are only passed through to the share call.
     */
    private String title;
    private String summary;
    private String imageURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_details);

        mToolbar = (Toolbar) findViewById(R.id.AD_tool_bar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        ID = bundle.getInt("ID");
        title = bundle.getString("title");
        summary = bundle.getString("summary");
        imageURL = bundle.getString("imageURL");
        _httpHelper = HttpHelper.getInstance();

        mWebView = (MyWebView) findViewById(R.id.AD_wv_details_info);
        WebSettings settings = mWebView.getSettings();
        // JavaScript is on for the article page; the single-column layout and disabled zoom keep
        // the text fitted to the screen width.
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load tapped links itself instead of handing
                // them to another app.
                return false;
            }
        });
        mWebView.loadUrl(_httpHelper.getArticleUrl(HttpHelper.CAMPUS_NEWS_TABLE, ID));

        TextView AD_tv_collect = (TextView) findViewById(R.id.AD_tv_collect);
        AD_tv_collect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signed-out users sign in first; onActivityResult then repeats the check.
                if (Utils.getAccount() == null) {
                    Intent intent = new Intent(ArticleDetailsActivity.this, SignUpBBtActivity.class);
                    // FromWhere and the request code are both CAMPUS_NEWS_COLLECT, so the sign-in
                    // screen knows the purpose and onActivityResult can recognise the return.
                    intent.putExtra("FromWhere", SignUpBBtActivity.CAMPUS_NEWS_COLLECT);
                    intent.putExtra("articleID", ID);
                    startActivityForResult(intent, SignUpBBtActivity.CAMPUS_NEWS_COLLECT);
                } else {
                    // "get" only asks whether this account already collected this article; the
                    // save is issued from getCollectHandler.
                    _httpHelper.getIfCollected(HttpHelper.CAMPUS_NEWS_TABLE, "get", Utils.getAccount().getAccount(), ID, getCollectHandler);
                }
            }
        });
        TextView AD_tv_share = (TextView) findViewById(R.id.AD_tv_share);
        AD_tv_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared link is the same URL the WebView loaded.
                Utils.showShare(ArticleDetailsActivity.this,
                        title,
                        summary,
                        imageURL,
                        _httpHelper.getArticleUrl(HttpHelper.CAMPUS_NEWS_TABLE, ID));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as a cancelled sign-in, does nothing.
        if (requestCode == SignUpBBtActivity.CAMPUS_NEWS_COLLECT && resultCode == RESULT_OK) {
            _httpHelper.getIfCollected(HttpHelper.CAMPUS_NEWS_TABLE, "get", Utils.getAccount().getAccount(), ID, getCollectHandler);
        }
    }

    /**
     * Kept as a field and passed to every check request; on success it chooses between saving and
     * telling the user the article is already collected.
     */
    private AsyncHttpResponseHandler getCollectHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // an empty result means the article is not collected yet
            if (new String(responseBody).equals("[]"))
                _httpHelper.saveCollected(HttpHelper.CAMPUS_NEWS_TABLE, "save", Utils.getAccount().getAccount(), ID, Utils.getFormatDate(), saveCollectHandler);
            else
                Toast.makeText(ArticleDetailsActivity.this, "您已经收藏过该文章", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

        }
    };

    private AsyncHttpResponseHandler saveCollectHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                JSONObject jsonObject = new JSONObject(new String(responseBody));
                // status 1 is the only value treated as success; any other value shows the failure
                // toast, and a body that is not a JSON object only prints the trace.
                if (jsonObject.getInt("status") == 1)
                    Toast.makeText(ArticleDetailsActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(ArticleDetailsActivity.this, "收藏失败", Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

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
