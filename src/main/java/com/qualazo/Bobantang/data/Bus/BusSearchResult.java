/*
 * Builds a list of BusData from a server JSON reply, or wraps an existing list, and counts the
 * running buses. A campus reply is an object keyed by bus name; such a bus counts as running only
 * when neither Stop nor Fly is set. A special-bus reply is an array under "d", and every entry in
 * it counts. When built from a list, the type comes from the first element. toString writes the
 * list back out by name, and clone copies each element.
 */
package com.qualazo.Bobantang.data.Bus;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusSearchResult {
    public int runningBusNum;//运行的班车数
    public ArrayList<BusData> busDatas;//班车数据
    public int busType;//班车类型

    public int getBusType() {
        return busType;
    }

    public BusSearchResult() {
        this.runningBusNum = 0;
        this.busDatas = new ArrayList<>();
    }

    /**
     * Malformed JSON throws out of this constructor. An unrecognised busType gives an empty list
     * and a running count of zero.
     */
    public BusSearchResult(String resultJson, int busType) throws Exception {
        JSONObject jsonObject = new JSONObject(resultJson);
        this.runningBusNum = 0;
        this.busType = busType;
        this.busDatas = getBusDatas(jsonObject, busType);
    }

    public BusSearchResult(ArrayList<BusData> busDatas){
        this.init(busDatas);
    }

    public void init(ArrayList<BusData> busDatas){
        this.busDatas = busDatas;
        this.countRunningBuses(busDatas);
    }

    private ArrayList<BusData> getBusDatas(JSONObject resultJson, int busType) throws Exception {
        ArrayList<BusData> datas = new ArrayList<>();
        int n = 0;
        if(busType == BusData.CAMPUSBUS){
            Iterator<String> buses_iterator = resultJson.keys(); //取出班车名称
            while (buses_iterator.hasNext()) {
                String bus_name = buses_iterator.next();
                JSONObject bus = resultJson.getJSONObject(bus_name);
                // A missing Stop or Fly key throws out of the constructor. Stopped or suspended
                // buses are still added to the list; they just aren't counted.
                if (!bus.getBoolean("Stop") && !bus.getBoolean("Fly")) {
                    n++;
                }
                datas.add(new CampusBusData(bus));
            }
        }else if (busType == BusData.SPECIALBUS_NORTH || busType == BusData.SPECIALBUS_SOUTH){
            JSONArray resultJsonArray = resultJson.getJSONArray("d");
            for (int i = 0; i < resultJsonArray.length(); i++) {
                JSONObject bus = resultJsonArray.getJSONObject(i);
                n++;
                // Puts a direction flag into the parsed object in place (false for north, true for
                // south), so that SpecialBusData.init can choose its station numbering.
                bus.put("direction", busType == BusData.SPECIALBUS_NORTH ? false : true);
                datas.add(new SpecialBusData(bus));
            }
        }
        runningBusNum = n;
        return datas;
    }

    public int getRunningBusNum() {
        return runningBusNum;
    }

    private void countRunningBuses(ArrayList<BusData> busDatas) {
        int n = 0;
        // The list is assumed to hold a single type. An empty list keeps the current busType (0
        // for a new object) and gives a count of 0.
        if (busDatas.size() != 0)
            busType = busDatas.get(0).busDataType;
        for (BusData busData : busDatas) {
            // Campus buses count only when neither stopped nor suspended; every other type counts
            // once per entry.
            if (busType == BusData.CAMPUSBUS) {
                if (!busData.stop && !busData.fly)
                    n++;
            } else {
                n++;
            }
        }
        runningBusNum = n;
    }

    public int size(){
        return busDatas.size();
    }

    public String toString(){
        JSONObject buses = new JSONObject();
        for (int i = 0; i < busDatas.size(); i++) {
            try {
                // Entries are keyed by name; buses with the same name are kept together in an
                // array. Values are stored as JSON strings, not objects.
                buses.accumulate(busDatas.get(i).name, busDatas.get(i).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return buses.toString();
    }

    /**
     * Copies each bus into a new result of the same type.
     */
    public BusSearchResult clone(){
        try {
            ArrayList<BusData> datas = new ArrayList<>();
            for (BusData busData : busDatas)
                datas.add(busData.clone());
            // The list constructor recounts the running buses from the copies. busType is set
            // again afterwards because an empty list leaves it at 0.
            BusSearchResult result = new BusSearchResult(datas);
            result.busType = this.busType;
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure falls back to an empty result with type 0.
            return new BusSearchResult();
        }
    }
}
