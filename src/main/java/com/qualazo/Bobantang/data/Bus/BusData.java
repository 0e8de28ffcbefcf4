/*
 * Holds one bus's state, parsed from JSON and shared by the campus and special subclasses. Each
 * constructor hands a JSON object or string to the subclass's init, so what each field means
 * depends on the subclass. clone gives a shallow copy, which the view layer uses on every refresh.
 * Subclasses turn their toString JSON into Parcel data.
 */
package com.qualazo.Bobantang.data.Bus;

import android.os.Parcelable;

import org.json.JSONObject;

public abstract class BusData implements Parcelable, Cloneable {
    public static final int SPECIALBUS_NORTH = 2;//校内北向班车
    public static final int SPECIALBUS_SOUTH = 3;//校内南向班车
    public static final int CAMPUSBUS = 1;//校园巴士
    public static final int NOT_NEED_BUS = 0;//不需要班车
    public static final boolean TO_THE_NORTH = false;//向北
    public static final boolean TO_THE_SOUTH = true;//向南

    /**
     * Holds one of the type constants above; it stays 0 (NOT_NEED_BUS) until init sets it.
     */
    public int busDataType;//班车类型
    public String name = null;//数据名称
    public Boolean direction = null;//方向 0向北1，向南
    public Integer time = null;//预计到达，水木分钟为单位，否则为剩余站数
    public Boolean stop = null;//是否停车，水木无，莱教逻辑相反，莱教为车到站
    public Integer stationIndex = null;//站点号，连续的从0开始
    public Double percent = null;//这个数字代表已经到站点的百分比，因为车站数量可能不只一站，所以定为double
    public Boolean fly = null;//停运,水木无

    public BusData() {
    }

    public BusData(String busdata) {
        // A parse failure is printed and swallowed, which leaves every field null and busDataType
        // at 0.
        try {
            JSONObject jsonObject = new JSONObject(busdata);
            init(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BusData(JSONObject bus) {
        init(bus);
    }

    public void setDirection(Boolean direction) {
        this.direction = direction;
    }

    public BusData clone(){
        BusData obj=null;
        try{
            // Since the class implements Cloneable, Object.clone succeeds here and copies each
            // field reference.
            obj=(BusData)super.clone();
        }catch(CloneNotSupportedException e){
            e.printStackTrace();
        }
        return obj;
    }

    protected abstract void init(JSONObject bus);

    @Override
    public abstract String toString();

    /**
     * 由该公共汽车数据提供者计算公共汽车预计下一站位置的方法
     * @return 公共汽车目前所处的站点 BusData.stationIndex 或下一站位置
     */
    public abstract int calculateStation();
}
