/*
 * A campus bus record read from JSON with capitalised keys (Name, Direction, Time, Stop,
 * StationIndex, Fly). Parcel transport writes the toString JSON and rebuilds through the String
 * constructor, which goes through BusData parsing and then init. The two default constructors
 * build their own JSON and pass it through the same init.
 */
package com.qualazo.Bobantang.data.Bus;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class CampusBusData extends BusData {

    public static final Parcelable.Creator<BusData> CREATOR = new Parcelable.Creator<BusData>() {
        @Override
        public BusData createFromParcel(Parcel in) {
            return new CampusBusData(in);
        }

        @Override
        public BusData[] newArray(int size) {
            return new BusData[size];
        }
    };

    //构造方法
    public CampusBusData(Boolean direction, int StationIndex) {
        // Builds a running bus (not stopped, not suspended) at the given station. With no
        // busDataType key, init's read of it throws and is caught, and init then sets the type.
        JSONObject bus = new JSONObject();
        try {
            bus.put("Name", "BUS");
            bus.put("Direction", direction);
            bus.put("Time", 0);
            bus.put("Stop", false);
            bus.put("StationIndex", StationIndex);
            bus.put("Percent", 0);
            bus.put("Fly", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        init(bus);
    }

    public CampusBusData() {
        // Describes a stopped, suspended bus at station 1 with direction false.
        JSONObject bus = new JSONObject();
        try {
            bus.put("Name", "BUS");
            bus.put("Direction", false);
            bus.put("Time", 0);
            bus.put("Stop", true);
            bus.put("StationIndex", 1);
            bus.put("Percent", 0);
            bus.put("Fly", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        init(bus);
    }

    public CampusBusData(JSONObject bus) {
        super(bus);
    }

    public CampusBusData(String busdata) {
        super(busdata);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole state goes out as one JSON string, busDataType included, and the String
        // constructor reads it back.
        dest.writeString(this.toString());
    }

    protected CampusBusData(Parcel in) {
        this(in.readString());
    }

    @Override
    protected void init(JSONObject bus) {
        try {
            // All reads share one try, so a missing or mistyped key skips every read after it. If
            // Stop is missing, stop, stationIndex, percent and fly stay null on a new object.
            this.name = bus.getString("Name");
            this.direction = bus.getBoolean("Direction");
            this.time = bus.getInt("Time");
            this.stop = bus.getBoolean("Stop");
            this.stationIndex = bus.getInt("StationIndex");
            // Any Percent in the JSON is ignored. Because percent is always 0.0, calculateStation
            // returns stationIndex for parsed data.
            this.percent = 0.0;
            this.fly = bus.getBoolean("Fly");
            this.busDataType = bus.getInt("busDataType");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Replaces whatever busDataType was read, so the type is always CAMPUSBUS.
        this.busDataType = BusData.CAMPUSBUS;
    }

    @Override
    public String toString() {
        JSONObject bus = new JSONObject();
        try {
            bus.put("Name", this.name);
            bus.put("Direction", this.direction);
            bus.put("Time", this.time);
            bus.put("Stop", this.stop);
            bus.put("StationIndex", this.stationIndex);
            bus.put("Percent", this.percent);
            bus.put("Fly", this.fly);
            bus.put("busDataType", this.busDataType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bus.toString();
    }

    /**
     * 由该公共汽车数据提供者计算公共汽车预计下一站位置的方法
     * 莱教数据的方法
     * @return 如果处于0%或者50%则直接返回stationIndex，否则返回下一站位置
     */
    @Override
    public int calculateStation() {
        int station;
        // At 0 or 0.5 the bus counts as at its station. Otherwise the next station is one step on:
        // direction true subtracts 1 and false adds 1. A result outside 1..11 falls back to
        // stationIndex; for example, station 11, direction false, percent 0.3 gives 12, so 11.
        if (this.percent == 0 || this.percent == 0.5)
            station = this.stationIndex;
        else {
            station = this.stationIndex + (this.direction ? -1 : 1);
            if (station > 11 || station < 1)
                station = this.stationIndex;
        }
        return station;
    }
}
