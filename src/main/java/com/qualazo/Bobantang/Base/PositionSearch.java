/*
 * Loads one campus's places from a GeoJSON asset into a shared list and answers lookups over it:
 * exact name matches, keyword suggestions sent to a listener, the place whose bounding box holds a
 * point (directly or on a new thread, posted back through UIResultHandler), and the nearest place
 * centre. initPoiDatas must run before any lookup; until then each lookup sees an empty list and
 * returns its fallback. Each load replaces the list, so lookups follow the last campus loaded.
 */
package com.qualazo.Bobantang.Base;

import android.content.Context;
import android.content.res.AssetManager;

import com.baidu.mapapi.model.LatLng;
import com.qualazo.Bobantang.data.PoiData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PositionSearch {

    /**
     * Values for areaType in initPoiDatas; they index amDataPath, so NORTH reads the _n file and
     * SOUTH the _s file.
     */
    public static final int NORTH = 0,SOUTH=1;
    private static PositionSearch instance;
    /**
     * One entry per GeoJSON feature of the last load; getPoiDatas hands out this same list, so
     * callers see later reloads.
     */
    private ArrayList<PoiData> poiDatas;
    /**
     * Compared with getDistatce, which returns kilometres, so this cutoff is 100 m.
     */
    private static final float NearByDistance = 0.1f;
    private Context context;
    private String[] amDataPath={"SCUTFlatMapMetaData_n.geojson","SCUTFlatMapMetaData_s.geojson"};
    // 建议搜索结果监听器，根据关键字返回匹配的地点名称
    private OnGetSuggestionResultListener SuggestionResultListener = null;



    public interface OnGetSuggestionResultListener {

        /**
         * 获取建议搜索结果，得到getSuggestion返回的搜索结果
         *
         * @param res 匹配的地点名称列表
         */
        void onGetSuggestionResult(ArrayList<String> res);
    }


    private PositionSearch() {
        poiDatas = new ArrayList<>();
    }


    private PositionSearch(Context context) {
        poiDatas = new ArrayList<>();
    }

    /**
     * Both overloads are synchronized on the class, so only the first call creates the instance;
     * the Context passed here is never stored.
     */
    public synchronized static PositionSearch getInstance(Context context) {
        if (instance == null) {
            instance = new PositionSearch(context);
        }
        return instance;
    }

    public synchronized static PositionSearch getInstance() {
        if (instance == null) {
            instance = new PositionSearch();
        }
        return instance;
    }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener){
        SuggestionResultListener=listener;
    }


    /**
     * 从assets中读取指定校区的地点数据
     */
    public void initPoiDatas(Context context,int areaType) {
        AssetManager am = context.getAssets();
        // Cleared first; since the catch sits outside the feature loop, a bad feature stops the
        // load and keeps only the features before it.
        poiDatas.clear();
        try {
            // An areaType other than 0 or 1 throws here and is caught below, leaving the list
            // empty.
            String dataPath=amDataPath[areaType];
            InputStream istream = am.open(dataPath);
            byte[] jsonData = readStream(istream);
            String json = new String(jsonData);
            JSONObject jsonObject = new JSONObject(json);//通过字符串创建JSONObject对象
            // 获取JSON数组
            JSONArray jsonArray = jsonObject.getJSONArray("features");
            for (int i = 0; i < jsonArray.length(); i++) {
                PoiData poiData = new PoiData();
                JSONObject feature = jsonArray.getJSONObject(i);
                JSONObject properties = feature.getJSONObject("properties");
                //set poi name
                poiData.placename = properties.getString("name");
                //set poi type
                poiData.placetype = properties.getString("type");
                //set poi center
                JSONArray center = properties.getJSONArray("center");
                // GeoJSON stores positions as [longitude, latitude], so index 1 becomes the
                // latitude: [113.3, 23.1] gives LatLng(23.1, 113.3).
                poiData.center = new LatLng(center.getDouble(1), center.getDouble(0));
                // The sub list is optional: a missing or malformed array throws inside this inner
                // try and is ignored, leaving sub as PoiData sets it.
                try{
                    JSONArray sub = properties.getJSONArray("sub");
                    ArrayList<String> asub=new ArrayList<>();
                    for (int j = 0; j < sub.length(); j++) {
                        asub.add(sub.getString(j));
                    }
                    poiData.sub=asub;
                }catch (Exception e){}
                //set poi vertices
                JSONObject geometry = feature.getJSONObject("geometry");
                JSONArray coordinates = geometry.getJSONArray("coordinates");
                LatLng[] Vertices = new LatLng[coordinates.length()];
                for (int j = 0; j < coordinates.length(); j++) {
                    JSONArray coordinate = coordinates.getJSONArray(j);
                    Vertices[j] = new LatLng(coordinate.getDouble(1), coordinate.getDouble(0));
                }
                poiData.Vertices = Vertices;
                poiDatas.add(poiData);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Case-sensitive exact match; every feature with that name is returned. With no match the list
     * holds one placeholder with only its name and type set.
     */
    public ArrayList<PoiData> getPosition(String name) {
        ArrayList <PoiData> resultpoiDatas=new ArrayList<PoiData>();
        for (int i = 0; i < poiDatas.size(); i++) {
            PoiData poiData = poiDatas.get(i);
            if (name.equals(poiData.placename)) {
                resultpoiDatas.add(poiData);
            }
        }   if(resultpoiDatas.size()==0){
            PoiData poiData = new PoiData();
            poiData.placename = "无此地点数据";
            poiData.placetype = "无";
            resultpoiDatas.add(poiData);
        }
        return  resultpoiDatas;
    }

    /**
     * Select which kind of number run getnum rewrites: ARABIC_NUM targets runs of Chinese numeral
     * characters, CHINESE_NUM targets runs of digits.
     */
    final int ARABIC_NUM=1,CHINESE_NUM=2;

    /**
     * Suggests every place whose name contains the query with lowercase a to d raised, or either
     * numeral-rewritten form of it, in list order. The result goes synchronously to the listener,
     * which must be set first. An empty query matches every name.
     */
    public void getSuggestion(String name){
        ArrayList<String> pregetname=new ArrayList<String>();
        String s=smallToCapital(name);
        String arabicplacename=getnum(s,ARABIC_NUM);
        String chineseplacename=getnum(s,CHINESE_NUM);
        for (int i = 0; i < poiDatas.size(); i++) {
            String placename = poiDatas.get(i).placename;
            // For "a3" the forms are "A3", "A3" again (no Chinese numerals) and "A" followed by
            // NumChange's rendering of 3.
            if(placename.contains(s)||placename.contains(arabicplacename)||placename.contains(chineseplacename)){
                pregetname.add(placename);
            }
        }
        SuggestionResultListener.onGetSuggestionResult(pregetname);
    }


    /**
     * 搜索某地点的属性数据
     */
    public PoiData searchPositionData(LatLng iLatLng) {
        // Tests each place's axis-aligned bounding box with inclusive edges, not the polygon
        // itself; the first place in list order whose box holds the point wins.
        for (int i = 0; i < poiDatas.size(); i++) {
            // Start at the far ends of both ranges so the first vertex sets every bound; a place
            // with no vertices keeps min above max and matches nothing.
            double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
            for (LatLng v : poiDatas.get(i).Vertices) {
                minLat = Math.min(minLat, v.latitude);
                maxLat = Math.max(maxLat, v.latitude);
                minLng = Math.min(minLng, v.longitude);
                maxLng = Math.max(maxLng, v.longitude);
            }
            if (iLatLng.latitude >= minLat && iLatLng.latitude <= maxLat
                    && iLatLng.longitude >= minLng && iLatLng.longitude <= maxLng)
                return poiDatas.get(i);
        }
        PoiData poiData = new PoiData();
        poiData.placename = "无此地点数据";
        poiData.placetype = "无";
        return poiData;
    }

    /**
     * 异步搜索某地点的属性数据
     */
    public void searchPositionData(LatLng iLatLng, UIResultHandler<PoiData> positionDataSearchResultHandler) {
        // Each call starts a new thread; the result reaches the handler's onResult on the main
        // thread.
        SearchPositionDataTask searchPositionDataTask = new SearchPositionDataTask(iLatLng, positionDataSearchResultHandler);
        searchPositionDataTask.start();
    }

    public class SearchPositionDataTask extends Thread {
        private final LatLng iLatLng;
        private final UIResultHandler<PoiData> positionDataSearchResultHandler;

        public SearchPositionDataTask(LatLng iLatLng, UIResultHandler<PoiData> positionDataSearchResultHandler) {
            this.iLatLng = iLatLng;
            this.positionDataSearchResultHandler = positionDataSearchResultHandler;
        }

        @Override
        public void run() {
            PoiData poiData = searchPositionData(iLatLng);
            positionDataSearchResultHandler.notifyResult(poiData);
        }
    }

    /**
     * Only centres strictly closer than NearByDistance count; ties keep the earlier place. With
     * none in range it returns a fresh PoiData with nothing set here, unlike the placeholder of
     * getPosition.
     */
    public PoiData searchNearest(LatLng iLatLng) {
        PoiData nearestPlace = new PoiData();
        double minDistance = NearByDistance;
        for (int i = 0; i < poiDatas.size(); i++) {
            double thisDistance = getDistatce(iLatLng, poiDatas.get(i).center);
            if (thisDistance < minDistance) {
                minDistance = thisDistance;
                nearestPlace = poiDatas.get(i);
            }
        }
        return nearestPlace;
    }

    /**
     * Mind the order of the other overload: both latitudes first, then both longitudes.
     */
    public static double getDistatce(LatLng iLatLng1, LatLng iLatLng2) {
        return getDistatce(iLatLng1.latitude, iLatLng2.latitude, iLatLng1.longitude, iLatLng2.longitude);
    }

    /**
     * Haversine great-circle distance on a sphere of radius 6371 km. Example: points 0.001° of
     * latitude apart give c ≈ 1.745e-5 rad and about 0.111 km, just outside the 100 m cutoff.
     */
    public static double getDistatce(double lat1, double lat2, double lon1, double lon2) {
        double R = 6371; // Radius of the earth in km
        double dLat = (lat2 - lat1) * Math.PI / 180;
        double dLon = (lon2 - lon1) * Math.PI / 180;
        double a =
                Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                        Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180) *
                                Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c; // Distance in km
    }

    private String getnum(String num , int totype) {
        ArrayList<String> numList =getNumFromString(num,totype);
        String result=num;
        if (numList.size() != 0) {
            if (totype == ARABIC_NUM) {
                for (int i = 0; i < numList.size(); i++) {
                    result= result.replace(numList.get(i), ""+ CNNMFilter.cnNumericToArabic(numList.get(i), true));
                }
            } else {
                for (int i = 0; i < numList.size(); i++) {
                    NumChange numChange = new NumChange(numList.get(i));
                    result= result.replace(numList.get(i), numChange.degreezero(numChange.degree(NumChange.convertAtoW(numChange.number))));
                }
            }
        }
        return result;
    }

    private String smallToCapital(String string){
        return string.replace('a', 'A')
                .replace('b', 'B')
                .replace('c', 'C')
                .replace('d', 'D');
    }

    private ArrayList<String> getNumFromString(String string, int totype){
        String tomatch;
        // The + is greedy, so adjacent numerals form one run: "十二号楼" yields ["十二"] and "12栋"
        // yields ["12"].
        if (totype == ARABIC_NUM) {tomatch="([零一二三四五六七八九十]+)";} else {tomatch="(\\d+)";}
        ArrayList<String> matcherNum=new ArrayList<String>();
        Pattern pattern=Pattern.compile(tomatch);
        Matcher matcher=pattern.matcher(string);
        while(matcher.find()){
            matcherNum.add(matcher.group());
        }
        return matcherNum;
    }


    /**
     * 从输入流中获取数据
     *
     * @param inStream
     * @return
     * @throws Exception
     */
    public static byte[] readStream(InputStream inStream) throws Exception {
        // Copies in 1024-byte chunks until read returns -1, then closes the input stream, so
        // callers must not reuse it.
        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = inStream.read(buffer)) != -1) {
            outSteam.write(buffer, 0, len);
        }
        outSteam.close();
        inStream.close();
        return outSteam.toByteArray();
    }
    public ArrayList<PoiData> getPoiDatas() {
        return poiDatas;
    }



}
