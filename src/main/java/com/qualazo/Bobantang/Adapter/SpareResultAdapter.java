/*
 * Feeds a list of RoomBean to a grid. Each cell is the item_spare_room layout used directly as a
 * TextView, showing the room name and coloured by isContinu. The list is held, not copied, so
 * changes to it show after the adapter is notified.
 */
package com.qualazo.Bobantang.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualazo.Bobantang.R;
import com.qualazo.Bobantang.data.RoomBean;

import java.util.List;

/**
 * One grid cell per free room; a room free in both periods (continu) gets a yellow background.
 */
public class SpareResultAdapter extends BaseAdapter {
    private Context context;
    private List<RoomBean> rooms;

    public SpareResultAdapter(Context context, List<RoomBean> rooms) {
        this.context = context;
        this.rooms = rooms;
    }

    @Override
    public int getCount() {
        return rooms.size();
    }

    @Override
    public Object getItem(int position) {
        return rooms.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when no recycled cell is given. The layout's root must be a TextView
            // for the cast below.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_spare_room, parent, false);
        }
        TextView room = (TextView) convertView;
        room.setText(rooms.get(position).getRoom());
        // Both branches set a colour, so a recycled cell that was yellow is reset to transparent.
        room.setBackgroundColor(rooms.get(position).isContinu() ? Color.YELLOW : Color.TRANSPARENT);
        return convertView;
    }
}
