/*
 * Maps a BusData to a screen Point. The static screen metrics and the per-route y tables must be
 * set through initScreenSize, initCampusIndex and initSpecialIndex before any instance is built,
 * or the constructor dereferences null. The constructor picks a table and a starting point from
 * the bus type and direction, then refreshBusPosition works out y from stationIndex and percent.
 * refreshState swaps in a clone of the new data and recomputes, with oldPosition keeping the
 * previous y.
 */
package com.qualazo.Bobantang.data.Bus;

import android.graphics.Point;
import android.util.DisplayMetrics;

public class BusViewData {

    public static DisplayMetrics screenSize;
    public Point oldPosition;           //上一次位置
    public Point position;              //校车的中心位置(直接确定校车在屏幕上的位置)
    public BusData busData;             //校车的相关情况
    /**
     * Refers to one of the shared static tables, not a copy of it.
     */
    private float[] index;              //统计校车位置的变量
    public int busPositionError = 0;    //班车位置的偏差矫正


    /**
     * Each table gives a y pixel value per station, indexed by station number.
     */
    public static float[] INDEX_CAMPUS;  //校园巴士校车系统参数
    public static float[] INDEX__SPECIAL_NORTH;  //校内北巴士校车系统参数
    public static float[] INDEX_SPECIAL_SOUTH;  //校内南巴士校车系统参数

    public static final float BUS_OFFSET_LEFT = 0.118F;    //校园巴士去偏移量
    public static final float BUS_OFFSET_RIGHT = 0.508F;   //校园巴士回偏移量

    public static final float BUS_OFFSET_LEFT_SPECIAL = 0.135F;    //校内巴士去偏移量

    public BusViewData(BusData busData) {
        this.busData = busData;

        int x, y;
        oldPosition = new Point();
        //画车系统参数初始化
        if (busData.busDataType == BusData.CAMPUSBUS) {
            // A campus bus with direction false starts at entry 0 in the left column; with true it
            // starts at entry 11 in the right column.
            if (!busData.direction) {
                y = (int) INDEX_CAMPUS[0];
                x = (int) (BUS_OFFSET_LEFT * screenSize.widthPixels);
            } else {
                y = (int) INDEX_CAMPUS[11];
                x = (int) (BUS_OFFSET_RIGHT * screenSize.widthPixels);
            }
            index = INDEX_CAMPUS;
        } else if (busData.busDataType == BusData.SPECIALBUS_NORTH) {
            y = (int) INDEX__SPECIAL_NORTH[0];
            x = (int) (screenSize.widthPixels * BUS_OFFSET_LEFT_SPECIAL);
            index = INDEX__SPECIAL_NORTH;
        } else {
            // Any type other than campus or north lands here and starts at entry 21 of the south
            // table.
            y = (int) INDEX_SPECIAL_SOUTH[21];
            x = (int) (screenSize.widthPixels * BUS_OFFSET_LEFT_SPECIAL);
            index = INDEX_SPECIAL_SOUTH;
        }
        position = new Point(x, y);
        // The starting y is replaced at once by the y computed from the data, and oldPosition.y
        // takes the starting y.
        refreshBusPosition();
    }

    public static void initScreenSize(DisplayMetrics screenSize) {
        BusViewData.screenSize = screenSize;
    }

    public static void initCampusIndex(float[] campus_index) {
        INDEX_CAMPUS = campus_index;
    }

    public static void initSpecialIndex(float[] special_indexN, float[] special_indexS) {
        INDEX__SPECIAL_NORTH = special_indexN;
        INDEX_SPECIAL_SOUTH = special_indexS;
    }


    //设定校车的具体位置
    public void refreshBusPosition() {
        int y, x;
        // Only y is kept as the old position; x is not saved.
        oldPosition.y = position.y;
        //校园巴士和校内巴士位置定位不同
        if (busData.busDataType != BusData.CAMPUSBUS) {
            // y is the table entry for the station plus percent times the spacing between entries
            // 0 and 1. With entries 100 and 140, station 3 and percent 0.5, y = index[3] + 20.
            // Parsed special data has percent 0 or -0, so y is normally the bare entry.
            y = (int) (index[busData.stationIndex] + busData.percent * (index[1] - index[0]));
            if(busData.busDataType == BusData.SPECIALBUS_NORTH){
                // busPositionError is -1 at north stations 1, 2, 3 and 21, and 8 at every other
                // station; the south branch does the same for stations 0, 2, 3 and 20.
                if(busData.stationIndex != 1 && busData.stationIndex != 2 && busData.stationIndex != 3 && busData.stationIndex != 21)
                    this.busPositionError = 8;
                else this.busPositionError = -1;
            }
            if(busData.busDataType == BusData.SPECIALBUS_SOUTH){
                if(busData.stationIndex != 0 && busData.stationIndex != 2 && busData.stationIndex != 3 && busData.stationIndex != 20)
                    this.busPositionError = 8;
                else this.busPositionError = -1;
            }
        } else {
            // Campus station numbers start at 1, hence the -1. y moves from the current station
            // toward the one calculateStation returns. Example: station 4, percent 0.25, direction
            // false gives next 5, so y = index[3] + 0.25 × (index[4] − index[3]). Because init
            // sets percent to 0, y is index[3].
            y = (int) (index[busData.stationIndex - 1] + busData.percent * (index[busData.calculateStation() - 1] - index[busData.stationIndex - 1]));
            this.busPositionError = 5;
        }
        // Only campus buses have x recomputed, since their direction picks the column; special
        // buses keep the x set in the constructor.
        if (busData.busDataType == BusData.CAMPUSBUS) {
            if (!busData.direction) {
                x = (int) (BUS_OFFSET_LEFT * screenSize.widthPixels);
            } else {
                x = (int) (BUS_OFFSET_RIGHT * screenSize.widthPixels);
            }
            position.x = x;
        }
        position.y = y;
    }

    public void refreshState(BusData busData){
        // The view holds its own copy, so later changes to the caller's object only move the bus
        // after the next refresh.
        this.busData = busData.clone();
        refreshBusPosition();
    }
}
