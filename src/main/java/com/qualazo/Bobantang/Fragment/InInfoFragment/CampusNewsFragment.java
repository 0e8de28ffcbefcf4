/*
 * Shows a pull-to-refresh list of campus news and opens ArticleDetailsActivity for a tapped item.
 * Lists are fetched as JSON arrays through the shared HttpHelper singleton. onCreate builds the
 * backing list and obtains the helper before onCreateView uses both, so that lifecycle order is
 * required. Three response handlers feed one adapter. The full-list and search handlers clear it
 * and refill it, while the append handler adds to what is already shown. Whenever a response
 * parses, the handler sorts and invalidates the adapter.
 */
package com.qualazo.Bobantang.Fragment.InInfoFragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.avos.avoscloud.AVAnalytics;
import com.qualazo.Bobantang.Activity.Info.ArticleDetailsActivity;
import com.qualazo.Bobantang.Adapter.CampusNewsListAdapter;
import com.qualazo.Bobantang.Base.HttpHelper;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.R;
import com.qualazo.Bobantang.data.NewsBean;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampusNewsFragment extends Fragment {

    /**
     * Backing list passed to the adapter constructor; created in onCreate so it exists before
     * onCreateView builds the adapter.
     */
    private LinkedList<NewsBean> NewsBeanList;
    private CampusNewsListAdapter listAdapter;
    private PullToRefreshListView listView;
    /**
     * Shared helper from HttpHelper.getInstance(), set in onCreate and used by every request in
     * this fragment.
     */
    private HttpHelper _httpHelper;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_campus_news, container, false);

        // NewsBeanList is non-null here because the fragment lifecycle calls onCreate before
        // onCreateView.
        listAdapter = new CampusNewsListAdapter(getActivity(), NewsBeanList);
        // Must follow adapter creation, since initPostListView binds listAdapter to the list view.
        initPostListView(view);
        // Final so the click listener can read the text typed at click time.
        final EditText searchText = (EditText) view.findViewById(R.id.campus_news_search_text);
        view.findViewById(R.id.campus_news_search_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Results go to searchCNHandler, which replaces the list contents rather than
                // merging.
                _httpHelper.searchCN("get", searchText.getText().toString(), searchCNHandler);
            }
        });
        // Initial load, the same request a pull-down refresh sends; getCNlistHandler replaces
        // whatever the adapter holds.
        _httpHelper.getList(HttpHelper.CAMPUS_NEWS_TABLE, "get", -1, 15, getCNlistHandler);

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NewsBeanList = new LinkedList<>();
        _httpHelper = HttpHelper.getInstance();
    }

    private void initPostListView(View rootView) {
        listView = (PullToRefreshListView) rootView.findViewById(R.id.campus_news_lv);
        listView.getRefreshableView().setDivider(null);
        // BOTH enables pull-down and pull-up, which OnRefreshListener2 below handles as separate
        // callbacks.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.getLoadingLayoutProxy().setRefreshingLabel("正在刷新...");
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is offset by one for the pull-to-refresh header
                NewsBean newsBean = listAdapter.NewsBeans.get(position - 1);
                // Hands the item's ID, title, summary and picture URL to ArticleDetailsActivity
                // under these bundle keys.
                Intent intent = new Intent(getActivity(), ArticleDetailsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("ID", newsBean.getID());
                bundle.putString("title", newsBean.getTitle());
                bundle.putString("summary", newsBean.getSummary());
                bundle.putString("imageURL", newsBean.getPicture());
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            }
        });
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                // The last-updated label is stamped when the pull starts, not when the response
                // arrives, as abbreviated date plus time.
                String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                _httpHelper.getList(HttpHelper.CAMPUS_NEWS_TABLE, "get", -1, 15, getCNlistHandler);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                int count = listAdapter.getCount();
                // With an empty adapter there is no ID to page from, so pull-up falls back to a
                // full reload.
                if (count == 0) {
                    _httpHelper.getList(HttpHelper.CAMPUS_NEWS_TABLE, "get", -1, 15, getCNlistHandler);
                } else {
                    // load older items below the smallest ID currently shown
                    int minID = 0;
                    // Linear scan for the smallest ID, with 0 meaning "not yet set"; for IDs 42,
                    // 37, 40 minID becomes 42, then 37, and stays 37.
                    for (int i = 0; i < count; i++) {
                        NewsBean newsBean = (NewsBean) listAdapter.getItem(i);
                        if (minID == 0) {
                            minID = newsBean.getID();
                        } else {
                            if (minID > newsBean.getID())
                                minID = newsBean.getID();
                        }
                    }
                    // Asks for 10 items relative to minID; appendCNlistHandler keeps the current
                    // items and adds these.
                    _httpHelper.getList(HttpHelper.CAMPUS_NEWS_TABLE, "get", minID, 10, appendCNlistHandler);
                }
            }
        });
    }

    /**
     * Handles full-list responses from the initial load, pull-down, and pull-up on an empty list.
     */
    private AsyncHttpResponseHandler getCNlistHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                Log.d("getCN", "success" + statusCode + new String(responseBody));
                // The body is expected to be a JSON array; each element is re-serialized and
                // mapped to NewsBean with Gson.
                JSONArray newsJSONs = new JSONArray(new String(responseBody));
                LinkedList<NewsBean> newsBeans = new LinkedList<>();
                for (int i = 0; i < newsJSONs.length(); i++) {
                    JSONObject newsJSON = newsJSONs.getJSONObject(i);
                    Gson gson = new Gson();
                    NewsBean newsBean = gson.fromJson(newsJSON.toString(), NewsBean.class);
                    newsBeans.add(newsBean);
                    Log.d("getCN", newsBean.toString());
                }
                // Clearing before appending makes a reload replace the list instead of duplicating
                // entries already shown.
                listAdapter.clearNews();
                listAdapter.appendNewsBeans(newsBeans);
                listAdapter.sortNews();
                listAdapter.notifyDataSetInvalidated();
                // The refresh indicator is ended on success and in the catch branch alike, so a
                // bad body doesn't leave it spinning.
                listView.onRefreshComplete();
            } catch (JSONException e) {
                e.printStackTrace();
                Utils.toastMessage(getActivity(), Utils.SERVER_ERROR);
                listView.onRefreshComplete();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // Picks the toast by connectivity: server error when the network is up, network error
            // when it is not.
            if (Utils.isNetworkConnected(getActivity()))
                Utils.toastMessage(getActivity(), Utils.SERVER_ERROR);
            else
                Utils.toastMessage(getActivity(), Utils.NET_ERROR);

            listView.onRefreshComplete();
        }
    };

    /**
     * Same parsing as getCNlistHandler but without clearing, so new items merge with current ones
     * and sortNews orders the combined list.
     */
    private AsyncHttpResponseHandler appendCNlistHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                Log.d("getCN", "success" + statusCode + new String(responseBody));
                JSONArray newsJSONs = new JSONArray(new String(responseBody));
                LinkedList<NewsBean> newsBeans = new LinkedList<>();
                for (int i = 0; i < newsJSONs.length(); i++) {
                    JSONObject newsJSON = newsJSONs.getJSONObject(i);
                    Gson gson = new Gson();
                    NewsBean newsBean = gson.fromJson(newsJSON.toString(), NewsBean.class);
                    newsBeans.add(newsBean);
                    Log.d("getCN", newsBean.toString());
                }
                listAdapter.appendNewsBeans(newsBeans);
                listAdapter.sortNews();
                listAdapter.notifyDataSetInvalidated();
                listView.onRefreshComplete();
            } catch (JSONException e) {
                e.printStackTrace();
                Utils.toastMessage(getActivity(), Utils.SERVER_ERROR);
                listView.onRefreshComplete();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            // responseBody can be null on failure, hence the guard before building the log string.
            Log.d("getLAF", "failure" + statusCode + (responseBody == null ? "" : new String(responseBody)));
            if (Utils.isNetworkConnected(getActivity()))
                Utils.toastMessage(getActivity(), Utils.SERVER_ERROR);
            else
                Utils.toastMessage(getActivity(), Utils.NET_ERROR);

            listView.onRefreshComplete();
        }
    };

    /**
     * Search results: a literal "[]" body only shows a no-result toast and leaves the current list
     * untouched; any other array replaces it.
     */
    private AsyncHttpResponseHandler searchCNHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                Log.d("searchCN", "success" + statusCode + new String(responseBody));
                // Exact string match, so a body like "[ ]" skips the toast, parses to zero items,
                // and leaves the list empty after clearNews.
                if (new String(responseBody).equals("[]"))
                    Utils.toastMessage(getActivity(), Utils.SEARCH_NO_RESULT);
                else {
                    JSONArray newsJSONs = new JSONArray(new String(responseBody));
                    LinkedList<NewsBean> newsBeans = new LinkedList<>();
                    for (int i = 0; i < newsJSONs.length(); i++) {
                        JSONObject newsJSON = newsJSONs.getJSONObject(i);
                        Gson gson = new Gson();
                        NewsBean newsBean = gson.fromJson(newsJSON.toString(), NewsBean.class);
                        newsBeans.add(newsBean);
                        Log.d("searchCN", newsBean.toString());
                    }
                    listAdapter.clearNews();
                    listAdapter.appendNewsBeans(newsBeans);
                    listAdapter.sortNews();
                    listAdapter.notifyDataSetInvalidated();
                    listView.onRefreshComplete();
                }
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
        // Ends the analytics page session opened in onResume under the same fragment name.
        AVAnalytics.onFragmentEnd("CampusNewsFragment");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the analytics page session; paired with onFragmentEnd in onPause.
        AVAnalytics.onFragmentStart("CampusNewsFragment");
    }
}
