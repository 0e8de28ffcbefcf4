/*
 * Lists the signed-in user's favourites from one table and lets the user open or remove them.
 * onCreateView picks the adapter by tableType and asks the server for the favourite ids.
 * getCollectedIDHandler passes those ids to a second request, whose handler fills the adapter,
 * sorts it and redraws the list. The empty-id, JSON-error and failure paths and the end of the
 * second request each call finishedLoading. A long press removes a row locally and sends a delete
 * whose reply is only logged or shown as an error.
 */
package com.qualazo.Bobantang.Fragment.OtherFragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.qualazo.Bobantang.Activity.Info.ArticleDetailsActivity;
import com.qualazo.Bobantang.Adapter.CampusNewsListAdapter;
import com.qualazo.Bobantang.Adapter.DailyListAdapter;
import com.qualazo.Bobantang.Base.HttpHelper;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.R;
import com.qualazo.Bobantang.data.DailyBean;
import com.qualazo.Bobantang.data.NewsBean;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The signed-in user's favourites of one kind: collectType 0 is campus news (table 1), 1 is the
 * daily article (table 2). The ids come first, then the articles themselves.
 */
public class CollectFragment extends Fragment {

    /**
     * The host activity is told through this when loading ends, whether or not anything was
     * loaded.
     */
    public interface FinishedLoadingListener {
        void finishedLoading();
    }

    /**
     * Compared only with HttpHelper.CAMPUS_NEWS_TABLE; any other value is handled as the daily
     * table.
     */
    private int tableType;
    private ListView listView;
    private CampusNewsListAdapter newsAdapter;
    private DailyListAdapter dailyAdapter;
    /**
     * Clicks and long presses read rows from these lists by list-view position.
     */
    private LinkedList<NewsBean> newsBeans = new LinkedList<>();
    private LinkedList<DailyBean> dailyBeans = new LinkedList<>();
    private HttpHelper _httpHelper;

    public CollectFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collect, container, false);
        // HttpHelper numbers the favourite tables from 1.
        tableType = getArguments().getInt("collectType") + 1;
        _httpHelper = HttpHelper.getInstance();

        listView = (ListView) view.findViewById(R.id.collect_lv);
        // Only the adapter for this table is created, and the other stays null. Every later branch
        // tests tableType the same way, so the null one is never touched.
        if (tableType == HttpHelper.CAMPUS_NEWS_TABLE) {
            newsAdapter = new CampusNewsListAdapter(getActivity(), newsBeans);
            listView.setAdapter(newsAdapter);
        } else {
            dailyAdapter = new DailyListAdapter(getActivity(), dailyBeans);
            listView.setAdapter(dailyAdapter);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (tableType == HttpHelper.CAMPUS_NEWS_TABLE) {
                    NewsBean newsBean = newsBeans.get(position);
                    // Opens the details screen on top of this one and leaves the list in place.
                    // The daily branch instead closes this screen.
                    Intent intent = new Intent(getActivity(), ArticleDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("ID", newsBean.getID());
                    bundle.putString("title", newsBean.getTitle());
                    bundle.putString("summary", newsBean.getSummary());
                    bundle.putString("imageURL", newsBean.getPicture());
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);
                } else {
                    // UserFragment reads "ID" and "article" and opens the article on the 资讯 tab.
                    DailyBean dailyBean = dailyBeans.get(position);
                    Intent intent = new Intent();
                    intent.putExtra("ID", dailyBean.getID());
                    intent.putExtra("article", dailyBean.getArticle());
                    // setResult before finish hands RESULT_OK with the id and article back to the
                    // activity that started this one.
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("")
                        .setMessage("确定取消收藏？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The row leaves the list at once, without waiting for the reply.
                                if (tableType == HttpHelper.CAMPUS_NEWS_TABLE) {
                                    // The id is read before remove; after the removal, position
                                    // points to the next row or past the end.
                                    _httpHelper.delete(tableType, "delete", newsBeans.get(position).getID(), deleteHandler);
                                    newsBeans.remove(position);
                                    newsAdapter.notifyDataSetChanged();
                                } else {
                                    _httpHelper.delete(tableType, "delete", dailyBeans.get(position).getID(), deleteHandler);
                                    dailyBeans.remove(position);
                                    dailyAdapter.notifyDataSetChanged();
                                }
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });

        // The account name comes from the in-memory account held by Utils.
        _httpHelper.getAllCollectedID(tableType, "get", Utils.getAccount().getAccount(), getCollectedIDHandler);
        return view;
    }

    /**
     * The host activity must implement FinishedLoadingListener, or this cast throws
     * ClassCastException.
     */
    private void finishedLoading() {
        ((FinishedLoadingListener) getActivity()).finishedLoading();
    }

    /**
     * Connectivity is checked when the error is shown, which picks the network message over the
     * server message.
     */
    private void showError() {
        if (Utils.isNetworkConnected(getActivity()))
            Utils.toastMessage(getActivity(), Utils.SERVER_ERROR);
        else
            Utils.toastMessage(getActivity(), Utils.NET_ERROR);
    }

    /**
     * Rows of the favourite table: account, articleID, date. An empty list ends the loading.
     */
    private AsyncHttpResponseHandler getCollectedIDHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                Log.d("getCollectedID", "success" + statusCode + new String(responseBody));
                // The body is a JSON array of rows; only articleID is read. For example,
                // [{"articleID":5,…},{"articleID":9,…}] gives IDs [5, 9].
                JSONArray idJSONs = new JSONArray(new String(responseBody));
                ArrayList<Integer> IDs = new ArrayList<>();
                for (int i = 0; i < idJSONs.length(); i++) {
                    IDs.add(idJSONs.getJSONObject(i).getInt("articleID"));
                }
                if (IDs.size() == 0) {
                    finishedLoading();
                } else {
                    _httpHelper.getAllCollected(tableType, "get", IDs, getCollectedHandler);
                }
            } catch (JSONException e) {
                // Malformed JSON ends loading with no toast, and the list stays empty.
                e.printStackTrace();
                finishedLoading();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            showError();
            finishedLoading();
        }
    };

    /**
     * Turns the second reply, a JSON array of whole articles, into beans of the table's type and
     * puts them into the adapter.
     */
    private AsyncHttpResponseHandler getCollectedHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                Log.d("getCollected", "success" + statusCode + new String(responseBody));
                JSONArray articleJSONs = new JSONArray(new String(responseBody));
                Gson gson = new Gson();
                if (tableType == HttpHelper.CAMPUS_NEWS_TABLE) {
                    LinkedList<NewsBean> beans = new LinkedList<>();
                    for (int i = 0; i < articleJSONs.length(); i++) {
                        // Each JSONObject is turned back into text for Gson, which maps its keys
                        // onto NewsBean fields by name.
                        beans.add(gson.fromJson(articleJSONs.getJSONObject(i).toString(), NewsBean.class));
                    }
                    // The adapter calls run clear, append, sort, then notify last, so the list
                    // view draws the final order.
                    newsAdapter.clearNews();
                    newsAdapter.appendNewsBeans(beans);
                    newsAdapter.sortNews();
                    newsAdapter.notifyDataSetChanged();
                } else {
                    LinkedList<DailyBean> beans = new LinkedList<>();
                    for (int i = 0; i < articleJSONs.length(); i++) {
                        beans.add(gson.fromJson(articleJSONs.getJSONObject(i).toString(), DailyBean.class));
                    }
                    dailyAdapter.clearDaily();
                    dailyAdapter.appendDailyBeans(beans);
                    dailyAdapter.sortDaily();
                    dailyAdapter.notifyDataSetChanged();
                }
            } catch (JSONException e) {
                // A parse error skips the update, but loading still ends below.
                e.printStackTrace();
            }
            // Runs after both the success case and the JSON-error case.
            finishedLoading();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            showError();
            finishedLoading();
        }
    };

    /**
     * Replies are only logged. On failure an error is shown, but the row already removed from the
     * list is not put back.
     */
    private AsyncHttpResponseHandler deleteHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Log.d("deleteCollected", "success" + statusCode + new String(responseBody));
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            showError();
        }
    };
}
