/*
 * Builds and sends every network request the app makes, through one shared AsyncHttpClient, and
 * hands each response to the caller's ResponseHandlerInterface. Most methods pick a server table
 * name from an integer type code, serialize their filters with Gson into JSON strings, and send
 * them to BASE_URL as table, method, data and sometimes option or set parameters. The instance
 * fields table, method, data and option are scratch state that each method overwrites before
 * building its request. Callers normally reach the object through getInstance, which returns the
 * one instance the holder class creates.
 */
package com.qualazo.Bobantang.Base;

import android.content.Context;
import android.util.Log;

import com.qualazo.Bobantang.data.AccountBean;
import com.qualazo.Bobantang.data.LAFBean;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpHelper {

    /**
     * Shared type codes that getList and delete map to table names; getArticleUrl and the
     * favourite methods handle only 1 and 2.
     */
    public static final int CAMPUS_NEWS_TABLE = 1;
    public static final int DAILY_TABLE = 2;
    public static final int LOST_TABLE = 3;
    public static final int FOUND_TABLE = 4;
    private static final String BASE_URL = Utils.server("http://203.0.113.10/api/protype.php?");
    private static final String ARTICLE_URL = Utils.server("http://news.example/news/index.php?");
    private static final String QINIU_TOKEN_URL = Utils.server("http://api.example/qiniu/index.php");
    /**
     * Static, so the request methods and cancelAllRequest all act on the client created by the
     * most recent constructor call.
     */
    private static AsyncHttpClient httpClient;
    /**
     * Per-call scratch values, reassigned at the start of each request method and then read to
     * build the URL or params.
     */
    private String table;
    private String method;
    private String data;
    private String option;

    public HttpHelper() {
        httpClient = new AsyncHttpClient();
    }

    public static HttpHelper getInstance() {
        return HttpHelperHolder.instance;
    }

    /**
     * Passing true asks loopj to also interrupt requests that are already running, not just queued
     * ones.
     */
    public void cancelAllRequest() {
        httpClient.cancelAllRequests(true);
    }

    //获得url
    public String getArticleUrl(int articleType, int id) {
        // Only news and daily articles have a web page; lost and found codes, and any other value,
        // fall to the empty string.
        switch (articleType) {
            case CAMPUS_NEWS_TABLE:
                return ARTICLE_URL + "ID=" + id + "&articleType=schoolInformation";
            case DAILY_TABLE:
                return ARTICLE_URL + "ID=" + id + "&articleType=dailySoup";
            default:
                return "";
        }
    }

    //获得特殊公交车车次时间
    public void getSpecialBus(Context context, boolean direction, ResponseHandlerInterface Handler) {
        // true selects dir=0 and false selects dir=1 in the query string.
        httpClient.get(context,
            Utils.server("http://api.example/bus.php?dir=" + (direction ? "0" : "1")),
            Handler);
    }

    //获得校园资讯、天天例汤、失物招领列表
    public void getList(int tableType, String method, int minID, int infoNumber, ResponseHandlerInterface listHandler) {
        String IDName = "ID";

        switch (tableType) {
            case CAMPUS_NEWS_TABLE:
                table = "schoolInformation";
                break;
            case DAILY_TABLE:
                table = "dailySoup";
                break;
            case LOST_TABLE:
                table = "lostItems";
                break;
            case FOUND_TABLE:
                table = "pickItems";
                break;
        }

        this.method = method;

        // -1 means first page: no ID filter, just a limit option, e.g. infoNumber 10 gives option
        // {"limit":["0","10"]} and data "{}".
        if (minID == -1) {
            Gson gson = new Gson();
            String[] limits = new String[2];
            limits[0] = "0";
            limits[1] = infoNumber + "";
            Map<String, String[]> fields = new HashMap<>();
            fields.put("limit", limits);


            data = "{}";
            option = gson.toJson(fields);
        } else {
            // Later pages ask for the IDs just below minID, so never more than minID of them;
            // minID 5 with infoNumber 10 clamps to 5.
            if (minID < infoNumber) {
                infoNumber = minID;
            }
            // Traced: minID 20, infoNumber 3 builds IDs ["19","18","17"]; minID 5 with infoNumber
            // 10 gives ["4","3","2","1","0"]. Zero left means nothing to ask for, so both data and
            // option are empty objects.
            if (infoNumber != 0) {
                Gson gson = new Gson();
                String[] IDs = new String[infoNumber];
                for (int i = 1; i <= infoNumber; i++) {
                    IDs[i - 1] = String.valueOf(minID - i);
                }
                Map<String, String[]> fields = new HashMap<>();
                fields.put(IDName, IDs);

                data = gson.toJson(fields);
                option = "{}";
            } else {
                data = "{}";
                option = "{}";
            }
        }

        // data and option are concatenated into the query string as raw JSON rather than passed
        // through RequestParams.
        httpClient.get(BASE_URL + "table=" + table + "&method=" + this.method + "&data=" + data + "&option=" + option, listHandler);
        Log.d("getList", BASE_URL + "table=" + table + "&method=" + method + "&data=" + data);
    }

    //保存失物信息
    public void saveLAF(int lostOrFound, String method,
                        LAFBean lafBean, ResponseHandlerInterface Handler) {

        // 0 selects the lost table; any other value selects the found table. The same rule is used
        // by searchLAF and getPublishedLAF.
        table = (lostOrFound == 0) ? "lostItems" : "pickItems";
        this.method = method;
        Gson gson = new Gson();
        //去除lafBean的ID属性
        try {
            // Gson output is reparsed into a JSONObject so that a single property can be dropped
            // before sending.
            JSONObject lafJSON = new JSONObject(gson.toJson(lafBean));
            lafJSON.remove("ID");
            //转化为data
            data = lafJSON.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // data goes through RequestParams here, so loopj encodes it instead of it being pasted
        // into the URL.
        httpClient.get(BASE_URL + "table=" + table + "&method=" + this.method, new RequestParams("data", data), Handler);
        Log.d("saveLAF", BASE_URL + "table=" + table + "&method=" + method + "&data=" + data);
    }

    //搜索失物招领
    public void searchLAF(int lostOrFound, String method, String content,
                          int district, int objectType, ResponseHandlerInterface Handler) {

        table = (lostOrFound == 0) ? "lostItems" : "pickItems";
        this.method = method;

        Gson gson = new Gson();
        Map<String, String> fields = new HashMap<>();

        // -1 for district or objectType, and an empty content string, mean no filter on that
        // column, so the key is left out of data.
        if (district != -1)
            fields.put("campus", district + "");
        if (objectType != -1)
            fields.put("type", objectType + "");

        if (!content.equals(""))
            fields.put("details", content);

        data = gson.toJson(fields);
        // The same map is cleared and reused for option, which names details as the column matched
        // fuzzily rather than exactly.
        fields.clear();
        fields.put("fuzzy", "details");

        option = gson.toJson(fields);
        httpClient.get(BASE_URL + "table=" + table + "&method=" + method, new RequestParams("data", data, "option", option), Handler);
        Log.d("search", BASE_URL + "table=" + table + "&method=" + method + "&data=" + data);
    }

    //搜索校园资讯
    public void searchCN(String method, String content, ResponseHandlerInterface Handler) {
        table = "schoolInformation";
        this.method = method;

        Gson gson = new Gson();
        Map<String, String> fields = new HashMap<>();
        fields.put("summary", content);

        data = gson.toJson(fields);
        Map<String, String> optionFields = new HashMap<>();
        // Unlike searchLAF, the option key here is written "Fuzzy" with a capital F, and summary
        // is always put in data even when content is empty.
        optionFields.put("Fuzzy", "summary");
        option = gson.toJson(optionFields);
       
        httpClient.get(BASE_URL + "table=" + table + "&method=" + method, new RequestParams("data", data, "option", option), Handler);
        Log.d("search", BASE_URL + "table=" + table + "&method=" + method + "&data=" + data);
    }

    //获得某用户发布过的失物招领
    public void getPublishedLAF(int lostOrFound, String method,
                                String account, ResponseHandlerInterface LAFHandler) {
        table = (lostOrFound == 0) ? "lostItems" : "pickItems";
        this.method = method;

        Gson gson = new Gson();
        Map<String, String> fields = new HashMap<>();
        fields.put("account", account);
        data = gson.toJson(fields);

        httpClient.get(BASE_URL + "table=" + table + "&method=" + this.method + "&data=" + data, LAFHandler);
        Log.d("getPublishedLAF", BASE_URL + "table=" + table + "&method=" + method + "&data=" + data);
    }

    //保存校园资讯收藏或天天例汤收藏
    public void saveCollected(int articleType, String method, String account, int articleID, String date, ResponseHandlerInterface Handler) {
        switch (articleType) {
            case CAMPUS_NEWS_TABLE:
                table = "favouritedInformation";
                break;
            case DAILY_TABLE:
                table = "favouritedSoup";
                break;
        }
        this.method = method;
        Gson gson = new Gson();
        Map<String, String> fields = new HashMap<>();
        // Every value is sent as a string, so articleID 42 becomes "42" in
        // {"account":...,"articleID":"42","date":...}.
        fields.put("account", account + "");
        fields.put("articleID", articleID + "");
        fields.put("date", date);

        data = gson.toJson(fields);

        httpClient.get(BASE_URL + "table=" + table + "&method=" + method + "&data=" + data, Handler);
        Log.d("saveCollection", BASE_URL + "table=" + table + "&method=" + method + "&data=" + data);

    }

    //获得校园资讯收藏与天天例汤收藏,看是否收藏
    public void getIfCollected(int articleType, String method, String account, int articleID, ResponseHandlerInterface Handler) {
        // Same table choice as saveCollected; the response tells whether this account already has
        // this one article in favourites.
        switch (articleType) {
            case CAMPUS_NEWS_TABLE:
                table = "favouritedInformation";
                break;
            case DAILY_TABLE:
                table = "favouritedSoup";
                break;
        }
        this.method = method;

        Gson gson = new Gson();
        Map<String, String> fields = new HashMap<>();
        fields.put("account", account);
        fields.put("articleID", articleID + "");
        data = gson.toJson(fields);

        httpClient.get(BASE_URL + "table=" + table + "&method=" + method + "&data=" + data, Handler);
        Log.d("getIfCollected", BASE_URL + "table=" + table + "&method=" + method + "&data=" + data);

    }

    //获得全部收藏标识列表,看哪些已经收藏
    public void getAllCollectedID(int collectType, String method, String account, ResponseHandlerInterface Handler) {
        // Unlike getIfCollected, only the account is sent, so the server returns every favourited
        // entry of that type for the user.
        switch (collectType) {
            case CAMPUS_NEWS_TABLE:
                table = "favouritedInformation";
                break;
            case DAILY_TABLE:
                table = "favouritedSoup";
                break;
        }
        this.method = method;

        Gson gson = new Gson();
        Map<String, String> fields = new HashMap<>();
        fields.put("account", account);
        data = gson.toJson(fields);

        httpClient.get(BASE_URL + "table=" + table + "&method=" + method + "&data=" + data, Handler);
        Log.d("getAllCollectedID", BASE_URL + "table=" + table + "&method=" + method + "&data=" + data);
    }

    //删除收藏数据或失物招领信息
    public void delete(int tableType, String method, int itemID, ResponseHandlerInterface Handler) {
        String IDName = "";

        // Favourite tables are keyed by articleID, lost and found tables by ID; e.g. LOST_TABLE
        // with itemID 9 sends {"ID":"9"} to lostItems.
        switch (tableType) {
            case CAMPUS_NEWS_TABLE:
                table = "favouritedInformation";
                IDName = "articleID";
                break;
            case DAILY_TABLE:
                table = "favouritedSoup";
                IDName = "articleID";
                break;
            case LOST_TABLE:
                table = "lostItems";
                IDName = "ID";
                break;
            case FOUND_TABLE:
                table = "pickItems";
                IDName = "ID";
                break;
        }
        this.method = method;

        Gson gson = new Gson();
        Map<String, String> fields = new HashMap<>();
        fields.put(IDName, String.valueOf(itemID));

        data = gson.toJson(fields);
        // The map is cleared only after serialization, so data already holds the key and value.
        fields.clear();

        httpClient.get(BASE_URL + "table=" + table + "&method=" + this.method + "&data=" + data, Handler);
        Log.d("getList", BASE_URL + "table=" + table + "&method=" + method + "&data=" + data);
    }

    //获得全部收藏详细内容
    public void getAllCollected(int collectType, String method, ArrayList<Integer> IDs, ResponseHandlerInterface Handler) {
        // Unlike the other favourite methods, this reads the article tables themselves, fetching
        // full content for IDs obtained elsewhere.
        switch (collectType) {
            case CAMPUS_NEWS_TABLE:
                table = "schoolInformation";
                break;
            case DAILY_TABLE:
                table = "dailySoup";
                break;
        }
        this.method = method;

        Gson gson = new Gson();
        Map<String, int[]> fields = new HashMap<>();
        // Copying into int[] makes Gson emit numbers, e.g. list [3,7] becomes {"ID":[3,7]},
        // whereas getList sends IDs as strings.
        int[] ids = new int[IDs.size()];
        for (int i = 0; i < IDs.size(); i++) {
            ids[i] = IDs.get(i);
        }
        fields.put("ID", ids);
        data = gson.toJson(fields);

        httpClient.get(BASE_URL + "table=" + table + "&method=" + this.method + "&data=" + data, Handler);
        Log.d("getAllCollected", BASE_URL + "table=" + table + "&method=" + method + "&data=" + data);
    }

    //登录
    public void bbtAccountSignIn(String username, String password, ResponseHandlerInterface Handler) {
        method = "get";
        table = "users";

        Gson gson = new Gson();
        Map<String, String> fields = new HashMap<>();
        fields.put("account", username);
        fields.put("password", password);
        data = gson.toJson(fields);

        // table, method and data all travel in the POST body instead of the query string, keeping
        // the credentials out of the URL.
        RequestParams rp = new RequestParams();
        rp.add("table", table);
        rp.add("method", method);
        rp.add("data", data);
        httpClient.post(BASE_URL, rp, Handler);
        //data 含有密码，不写入日志
        Log.d("bbtAccountSignIn", BASE_URL + "table=" + table + "&method=" + method);
    }

    //验证账号
    public void checkAuthorityAccount(String username, String password, ResponseHandlerInterface Handler) {
        // Account and password go as two plain form fields to a separate endpoint, not wrapped in
        // a JSON data parameter.
        RequestParams params = new RequestParams();
        params.add("account", username);
        params.add("password", password);

        httpClient.post(Utils.server("http://203.0.113.10/api/jw2005/checkAccount.php"), params, Handler);
    }

    //保存已经验证过后的新用户
    public void saveBBtAccount(String name, String username, String password, ResponseHandlerInterface Handler) {
        // Uses the same POST form layout as sign-in, with method save and the display name stored
        // as userName.
        method = "save";
        table = "users";

        Gson gson = new Gson();
        Map<String, String> fields = new HashMap<>();
        fields.put("userName", name);
        fields.put("account", username);
        fields.put("password", password);

        data = gson.toJson(fields);

        RequestParams rp = new RequestParams();
        rp.add("table", table);
        rp.add("method", method);
        rp.add("data", data);
        httpClient.post(BASE_URL, rp, Handler);
        //data 含有密码，不写入日志
        Log.d("saveBBtAccount", BASE_URL + "table=" + table + "&method=" + method);
    }

    //保存修改过的用户信息
    public void saveBBtAccount(AccountBean accountBean, ResponseHandlerInterface Handler) {
        method = "modify";
        table = "users";

        Gson gson = new Gson();
        // data holds only the account, identifying which user row to change.
        Map<String, String> fields = new HashMap<>();
        fields.put("account", accountBean.getAccount());

        data = gson.toJson(fields);
        // The map is cleared and refilled with the new profile values, which are serialized into
        // option and sent under the parameter name set.
        fields.clear();
        fields.put("userLogo", accountBean.getUserLogo());
        fields.put("nickName", accountBean.getNickName());
        fields.put("userName", accountBean.getUserName());
        option = gson.toJson(fields);

        httpClient.get(BASE_URL + "table=" + table + "&method=" + method, new RequestParams("data", data, "set", option), Handler);
        Log.d("saveBBtAccount", BASE_URL + "table=" + table + "&method=" + method + "&data=" + data + "&set=" + option);
    }

    //保存反馈，内容是任意文本，用post
    public void saveFeedback(String account, String content, ResponseHandlerInterface Handler) {
        method = "save";
        table = "feedback";

        Gson gson = new Gson();
        Map<String, String> fields = new HashMap<>();
        fields.put("account", account);
        fields.put("content", content);

        data = gson.toJson(fields);

        // Free-form content is posted in the body like the account calls, but unlike them the full
        // data is also logged.
        RequestParams rp = new RequestParams();
        rp.add("table", table);
        rp.add("method", method);
        rp.add("data", data);
        httpClient.post(BASE_URL, rp, Handler);
        Log.d("saveFeedback", BASE_URL + "table=" + table + "&method=" + method + "&data=" + data);
    }

    //请求七牛上传的token
    public void getUploadToken(ResponseHandlerInterface Handler) {
        // Current time in whole seconds; it is joined into "api|qiniu|<seconds>" and handed to
        // RSA_Encrypt.encrypt.
        long epoch = System.currentTimeMillis()/1000;
        String requestString = "";
        try {
            requestString = RSA_Encrypt.encrypt("api|qiniu|" + epoch);
        } catch (Exception e) {
            e.printStackTrace();
        }
        RequestParams rp = new RequestParams();
        rp.add("data", requestString);
        httpClient.post(QINIU_TOKEN_URL, rp, Handler); //用post
    }

    //内部类实现单例
    private static class HttpHelperHolder {
        private static HttpHelper instance = new HttpHelper();
    }
}
