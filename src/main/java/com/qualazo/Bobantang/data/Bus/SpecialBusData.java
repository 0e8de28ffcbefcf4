/*
 * A special (in-campus) bus record that reads two JSON forms. init takes the server form from
 * BusSearchResult, with an injected direction and a 1-based stationSeq. initString reads the
 * compact form that toString writes (direction, stationIndex, percent, busDataType), which makes
 * the Parcel round trip. Direction chooses north or south, both the type and the station
 * numbering.
 */
package com.qualazo.Bobantang.data.Bus;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class SpecialBusData extends BusData {


    public static final Parcelable.Creator<BusData> CREATOR = new Parcelable.Creator<BusData>() {
        @Override
        public BusData createFromParcel(Parcel in) {
            return new SpecialBusData(in);
        }

        @Override
        public BusData[] newArray(int size) {
            return new BusData[size];
        }
    };

    /**
     * Defaults to a north bus at station 1 with percent 0; name, time, stop and fly stay null.
     */
    public SpecialBusData() {
        this.direction = false;
        this.stationIndex = 1;
        this.percent = 0d;
        this.busDataType = BusData.SPECIALBUS_NORTH;
    }

    public SpecialBusData(JSONObject bus) {
        super(bus);
    }

    public SpecialBusData(String busdata) {
        // Goes through initString rather than BusData's parsing because the compact form has no
        // stationSeq, which init reads.
        this.initString(busdata);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.toString());
    }

    protected SpecialBusData(Parcel in) {
        this(in.readString());
    }

    /**
     * A failure leaves the fields after it unset; name, time, stop and fly are never read here.
     */
    protected void initString(String busdata) {
        try {
            JSONObject jsonObject = new JSONObject(busdata);
            direction = jsonObject.getBoolean("direction");
            percent = jsonObject.getDouble("percent");
            stationIndex = jsonObject.getInt("stationIndex");
            busDataType = jsonObject.getInt("busDataType");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void init(JSONObject bus) {
        try {
            //SpecialBus不使用Name这个参数
            this.direction = bus.getBoolean("direction");
            if (!this.direction) {
                //站点号转换为从0开始
                this.stationIndex = bus.getInt("stationSeq") - 1;
                this.percent = 0d;
                this.busDataType = BusData.SPECIALBUS_NORTH;
            } else {
                //南向站点号需要改变
                this.stationIndex = 21 - bus.getInt("stationSeq");
                // -0.0 compares equal to 0, so calculateStation still treats the bus as at its
                // station.
                this.percent = -0d;
                this.busDataType = BusData.SPECIALBUS_SOUTH;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        JSONObject bus = new JSONObject();
        try {
            bus.put("direction", this.direction);
            bus.put("stationIndex", this.stationIndex);
            bus.put("percent", this.percent);
            bus.put("busDataType", this.busDataType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bus.toString();
    }

    /**
     * 由该公共汽车数据提供者计算公共汽车预计下一站位置的方法
     * 水木数据的方法
     * @return 如果处于0%或者50%则直接返回stationIndex，否则返回下一站位置
     */
    @Override
    public int calculateStation() {
        int station;
        // Same rule as the campus bus, with the result kept within 1..11. Example: station 15,
        // direction false, percent 0.2 gives 16, which is out of range, so 15.
        if (percent == 0 || percent == 0.5)
            station = this.stationIndex;
        else {
            station = this.stationIndex + (direction ? -1 : 1);
            if (station > 11 || station < 1)
                station = this.stationIndex;
        }
        return station;
    }
}
