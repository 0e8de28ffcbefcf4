/*
 * Feeds a list widget one row per stop of a bus route, with the stop names taken from one of two
 * fixed arrays chosen by the constructor's boolean. Callers pass the row positions where buses are
 * to resetBusShowingIndex. getView then shows a blinking bus icon on those rows and hides it on
 * the rest. Rows show new positions only when they are next drawn, because the reset itself does
 * not refresh the list.
 */
package com.qualazo.Bobantang.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualazo.Bobantang.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpecialBusAdapter extends BaseAdapter {
    /**
     * Used when direction is true; it has 21 stops, against 22 in STATION_NORTH, so the row count
     * depends on direction.
     */
    public static String[] STATION_SOUTH = new String[]{
            "大学城（广中医）总站", "广药路站", "华工生活区站",
            "华工站", "综合商业南区站", "广工站", "中环西路站",
            "美术学院", "市国家档案馆南站", "档案馆路站",
            "华师站", "星海学院站", "北山站", "琶洲大桥北站",
            "科韵路棠安路口站", "科学院地化所站", "省农干科干院站",
            "农科院站", "广园天寿路口东站", "消防总队站",
            "华工大总站"
    };
    public static String[] STATION_NORTH = new String[]{
            "大学城（广中医）总站", "广药路站", "华工生活区站",
            "华工站", "综合商业南区站", "广工站", "中环西路站",
            "美术学院", "市国家档案馆南站", "档案馆路站",
            "华师站", "星海学院站", "地铁大学城北站", "仑头立交站",
            "琶洲大桥北站", "科韵路站", "科韵路棠安路口站",
            "科韵立交西站", "科学院地化所站", "省农干科干院站",
            "农科院站","华工大总站"
    };

    private LayoutInflater layoutInflater;
    private DisplayImageOptions options;
    public String[] stationName;
    /**
     * Keys are row positions, and only their presence is checked. Duplicate indexes collapse into
     * one entry, and keys outside 0..getCount()-1 never match a row.
     */
    public Map<Integer, Boolean> busShowingIndex = new HashMap<Integer, Boolean>();
    private Boolean direction;

    public SpecialBusAdapter(Context context, Boolean direction) {
        layoutInflater = LayoutInflater.from(context);
        this.direction = direction;
        // direction must be non-null, because unboxing a null Boolean throws here.
        if (direction) {
            stationName = STATION_SOUTH;
        } else {
            stationName = STATION_NORTH;
        }
        this.context = context;
        // Endless fading blink for the bus marker
        alphaAnim = new AnimationSet(true);
        AlphaAnimation Anim1 = new AlphaAnimation(1.0f, 0.5f);
        Anim1.setRepeatMode(Animation.REVERSE);
        Anim1.setRepeatCount(Animation.INFINITE);
        // The alpha falls from 1.0 to 0.5 in one second and then climbs back, so a full blink
        // takes two seconds; every bus row shares this one AnimationSet.
        Anim1.setDuration(1000);
        alphaAnim.addAnimation(Anim1);
    }

    private Context context;
    private AnimationSet alphaAnim;


    public void resetBusShowingIndex(List<Integer> stationIndexes) {
        // Clearing first drops the positions from the previous call, so a bus that has moved
        // leaves no stale icon behind.
        busShowingIndex.clear();
        for (int i = 0; i < stationIndexes.size(); i++) {
            busShowingIndex.put(stationIndexes.get(i), true);
        }
    }


    @Override
    public int getCount() {
        return stationName.length;
    }

    @Override
    public Object getItem(int index) {
        return stationName[index];
    }

    @Override
    public long getItemId(int position) {
        // The position works as a stable id only because the station arrays never change.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.item_special_bus_station, parent, false);
            viewHolder.bus = (ImageView) convertView.findViewById(R.id.bus);
            viewHolder.station = (TextView) convertView.findViewById(R.id.stationName);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.station.setText(stationName[position]);
        // Example: after resetBusShowingIndex([0, 5]), rows 0 and 5 blink and all other rows hide
        // the icon.
        if (busShowingIndex.containsKey(position)) {
            viewHolder.bus.setVisibility(View.VISIBLE);
            viewHolder.bus.startAnimation(alphaAnim);
        } else {
            // A recycled view may still carry a running animation from another row, so the
            // animation is stopped before the icon is hidden.
            viewHolder.bus.clearAnimation();
            viewHolder.bus.setVisibility(View.INVISIBLE);
        }


        return convertView;
    }

    class ViewHolder {
        ImageView bus;
        TextView station;

    }
}
