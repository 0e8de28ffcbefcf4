/*
 * Shows one daily article in a WebView, by default the newest entry fetched when the view is
 * created. A floating button opens a popup with share, collect and history actions. The article
 * shown is tracked by ID, title and summary. Those fields change when the newest entry arrives,
 * when collectToDaily is called, or when DailyListActivity returns a choice, and each change
 * reloads the WebView from HttpHelper.getArticleUrl. Collecting is a chain: getIfCollected checks
 * for an existing record, and only an empty result leads to saveCollected. A signed-out user is
 * sent to SignUpBBtActivity first, and onActivityResult resumes the check.
 */
package com.qualazo.Bobantang.Fragment.InInfoFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.qualazo.Bobantang.Activity.Info.DailyListActivity;
import com.qualazo.Bobantang.Activity.SignUpBBtActivity;
import com.qualazo.Bobantang.Base.HttpHelper;
import com.qualazo.Bobantang.Base.MyWebView;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.R;
import com.qualazo.Bobantang.data.DailyBean;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyArticleFragment extends Fragment {

    /**
     * Public static, so it holds the button from the most recently created view; onCreateView
     * reassigns it each time.
     */
    public static FloatingActionButton DA_button_more;

    private PopupWindow popWindow;
    private TextView DA_tv_share;
    private TextView DA_tv_collect;
    private TextView DA_tv_history;

    private HttpHelper _httpHelper;
    private MyWebView mWebView;
    /**
     * ID of the article currently shown; used to build the page URL for loading and sharing and in
     * collect requests.
     */
    private int ID;
    private String title;
    private String summary;
    /**
     * Set by collectToDaily when no WebView exists yet, so the next onCreateView skips fetching
     * the newest article and keeps the given ID.
     */
    private boolean fromCollect = false;
    /**
     * Changed only in animation end callbacks, so it reflects a finished fade, not one in
     * progress.
     */
    private boolean moreButtonHidden = false;

    /**
     * Request codes for startActivityForResult, told apart in onActivityResult.
     */
    public final static int GET_HISTORY_LIST = 0;
    public final static int DAILY_ARTICLE_COLLECT = 1;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_daily_article, container, false);
        DA_button_more = (FloatingActionButton) view.findViewById(R.id.DA_button_more);
        DA_button_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(v);
            }
        });
        _httpHelper = HttpHelper.getInstance();
        // Skipping the fetch matters: its handler would overwrite the ID that collectToDaily
        // stored.
        if (!fromCollect)
            _httpHelper.getList(HttpHelper.DAILY_TABLE, "get", -1, 1, getDailyArticleHandler);
        // One-shot flag; cleared so later view recreations fetch the newest article again.
        fromCollect = false;

        mWebView = (MyWebView)view.findViewById(R.id.DA_wv_details_info);
        WebSettings settings = mWebView.getSettings();
        // JavaScript on, single-column layout, and zoom plus zoom controls off for the article
        // page.
        settings.setJavaScriptEnabled(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        WebViewClient mWebViewClient = new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps navigation inside this WebView instead of handing tapped
                // links to another app.
                return false;
            }
        };
        mWebView.setWebViewClient(mWebViewClient);
        // Uses the vertical scroll delta; for t=500 and oldt=480 the delta is 20, so a visible
        // button fades up and hides, and a negative delta brings a hidden one back.
        mWebView.setOnCustomScroolChangeListener(new MyWebView.ScrollInterface() {
                @Override
                public void onSChanged(int l, int t, int oldl, int oldt) {
                    if (t - oldt > 0 && !moreButtonHidden) { //向下滑
                        Animation anim1 = AnimationUtils.loadAnimation(getActivity(), R.anim.float_button_up_fade);
                        anim1.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                moreButtonHidden = true;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        // View animations only change drawing, so fill-after is what keeps the
                        // button in its faded end state instead of snapping back.
                        anim1.setFillAfter(true);
                        DA_button_more.startAnimation(anim1);
                    } else if (t - oldt < 0 && moreButtonHidden) { //向上划
                        Animation anim2 = AnimationUtils.loadAnimation(getActivity(), R.anim.float_button_down_fade);
                        anim2.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                moreButtonHidden = false;
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        anim2.setFillAfter(true);
                        DA_button_more.startAnimation(anim2);
                    }
                }
            }
        );
        // Loads whatever ID holds now; when the newest-article request succeeds, its handler loads
        // the page again with the fetched ID.
        mWebView.loadUrl(_httpHelper.getArticleUrl(HttpHelper.DAILY_TABLE, ID));

        return view;
    }

    /**
     * 显示popupWindow
     */
    private void showPopupWindow(View parent) {
        // The popup view is inflated once and reused on later clicks; only its listeners and
        // display settings are reapplied.
        if (popWindow == null) {
            View view = ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                    inflate(R.layout.da_popwindow_more, null);
            DA_tv_share = (TextView) view.findViewById(R.id.DA_tv_share);
            DA_tv_collect = (TextView) view.findViewById(R.id.DA_tv_collect);
            DA_tv_history = (TextView) view.findViewById(R.id.DA_tv_history);
            popWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Dims the whole activity window to 0.7 alpha while the popup is open; the dismiss
        // listener restores 1.0.
        WindowManager.LayoutParams params=getActivity().getWindow().getAttributes();
        params.alpha=0.7f;
        getActivity().getWindow().setAttributes(params);

        // One listener serves all three entries and switches on the clicked view's ID.
        OnMoreBtnClickListener onMoreBtnClickListener = new OnMoreBtnClickListener();
        DA_tv_share.setOnClickListener(onMoreBtnClickListener);
        DA_tv_collect.setOnClickListener(onMoreBtnClickListener);
        DA_tv_history.setOnClickListener(onMoreBtnClickListener);
        // 设置popupWindow的显示以及隐藏效果
        popWindow.setAnimationStyle(R.style.more_popwinow_anim_style);
        //点击外部隐藏,该属性需要设置背景才有效
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(true);
        popWindow.setBackgroundDrawable(new BitmapDrawable());
        // Anchored to the bottom-right of the window, offset 10 px horizontally and 300 px
        // vertically.
        popWindow.showAtLocation(parent, Gravity.BOTTOM | Gravity.RIGHT, 10, 300);
        // Registered on each show, replacing the previous listener, so the window alpha is always
        // restored on dismiss.
        popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams params=getActivity().getWindow().getAttributes();
                params.alpha=1.0f;
                getActivity().getWindow().setAttributes(params);
            }
        });
    }

    /**
     * Switches to the given article; reloads at once if the view exists, otherwise marks
     * fromCollect so onCreateView shows it instead of fetching the newest.
     */
    public void collectToDaily(DailyBean dailyBean) {
        ID = dailyBean.getID();
        title = dailyBean.getTitle();
        summary = dailyBean.getArticle();
        if (mWebView != null)
            mWebView.loadUrl(_httpHelper.getArticleUrl(HttpHelper.DAILY_TABLE, ID));
        else
            fromCollect = true;
    }

    /**
     * Only the first element of the array is used, matching the one-item request sent in
     * onCreateView.
     */
    private AsyncHttpResponseHandler getDailyArticleHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Log.d("getDa", "success" + statusCode + new String(responseBody));
            try {
                JSONArray dailyJSONs = new JSONArray(new String(responseBody));
                LinkedList<DailyBean> dailyBeans = new LinkedList<>();
                for (int i = 0; i < dailyJSONs.length(); i++) {
                    JSONObject dailyJSON = dailyJSONs.getJSONObject(i);
                    Gson gson = new Gson();
                    DailyBean dailyBean = gson.fromJson(dailyJSON.toString(), DailyBean.class);
                    dailyBeans.add(dailyBean);
                    Log.d("getDa", dailyBean.toString());
                }
                // Stores the newest entry's ID, title and summary so later share and collect
                // actions refer to it.
                ID = dailyBeans.get(0).getID();
                title = dailyBeans.get(0).getTitle();
                summary = dailyBeans.get(0).getSummary();
                mWebView.loadUrl(_httpHelper.getArticleUrl(HttpHelper.DAILY_TABLE, ID));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            if (Utils.isNetworkConnected(getActivity()))
                Utils.toastMessage(getActivity(), Utils.SERVER_ERROR);
            else
                Utils.toastMessage(getActivity(), Utils.NET_ERROR);
        }
    };

    /**
     * Handles the three popup entries; every branch dismisses the popup after acting.
     */
    private class OnMoreBtnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.DA_tv_share:
                    // Shares the current title and summary with a fixed icon resolved through
                    // Utils.server and the article's page URL.
                    Utils.showShare(getActivity(),
                            title,
                            summary,
                            Utils.server("http://images.example/bbt_new_icon.png"),
                            _httpHelper.getArticleUrl(HttpHelper.DAILY_TABLE, ID));
                    popWindow.dismiss();
                    break;
                case R.id.DA_tv_collect:
                    // A null account means not signed in; the sign-in screen is started with
                    // DAILY_ARTICLE_COLLECT so onActivityResult can continue the collect.
                    if (Utils.getAccount() == null) {
                        Intent intent = new Intent(getActivity(), SignUpBBtActivity.class);
                        intent.putExtra("FromWhere", SignUpBBtActivity.DAILY_ARTICLE_COLLECT);
                        startActivityForResult(intent, DAILY_ARTICLE_COLLECT);
                        popWindow.dismiss();
                    } else {
                        // Signed in: checks for an existing record first, and getCollectHandler
                        // decides whether to save.
                        _httpHelper.getIfCollected(HttpHelper.DAILY_TABLE, "get", Utils.getAccount().getAccount(), ID, getCollectHandler);
                        popWindow.dismiss();
                    }
                    break;
                case R.id.DA_tv_history:
                    Intent intent = new Intent(getActivity(), DailyListActivity.class);
                    // DailyListActivity is expected to return the chosen article in its result
                    // Intent.
                    startActivityForResult(intent, GET_HISTORY_LIST);
                    popWindow.dismiss();
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful sign-in the account is available, so the collect check that was
        // interrupted runs now.
        if (requestCode == DAILY_ARTICLE_COLLECT && resultCode == Activity.RESULT_OK) {
            _httpHelper.getIfCollected(HttpHelper.DAILY_TABLE, "get", Utils.getAccount().getAccount(), ID, getCollectHandler);
        }
        if (requestCode == GET_HISTORY_LIST && resultCode == Activity.RESULT_OK) {
            // Reads articleID, title and summary from the result extras, then reloads the WebView
            // with the new ID.
            ID = data.getExtras().getInt("articleID");
            title = data.getExtras().getString("title");
            summary = data.getExtras().getString("summary");
            mWebView.loadUrl(_httpHelper.getArticleUrl(HttpHelper.DAILY_TABLE, ID));
        }
    }

    /**
     * Second step of collecting: a non-empty reply only shows an already-collected toast; the save
     * sends the account, the article ID and the current formatted date.
     */
    private AsyncHttpResponseHandler getCollectHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // an empty result means the article is not collected yet
            if (new String(responseBody).equals("[]"))
                _httpHelper.saveCollected(HttpHelper.DAILY_TABLE, "save", Utils.getAccount().getAccount(), ID, Utils.getFormatDate(), saveCollectHandler);
            else
                Toast.makeText(getActivity(), "您已经收藏过该文章", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

        }
    };

    /**
     * Reads the integer "status" field; 1 shows a success toast, any other value a failure toast,
     * and a body without that field is only logged.
     */
    private AsyncHttpResponseHandler saveCollectHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                JSONObject jsonObject = new JSONObject(new String(responseBody));
                if (jsonObject.getInt("status") == 1)
                    Toast.makeText(getActivity(), "收藏成功", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getActivity(), "收藏失败", Toast.LENGTH_SHORT).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Ends the analytics page session opened in onResume.
        AVAnalytics.onFragmentEnd("DailyArticleFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the analytics page session; paired with onFragmentEnd in onPause.
        AVAnalytics.onFragmentStart("DailyArticleFragment");
    }
}
