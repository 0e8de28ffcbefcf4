/*
 * Feeds a list of the twelve campus bus stations, one row per station, and marks which rows have a
 * bus heading south or north. Callers pass the occupied row positions to resetBusShowingIndex.
 * getView then shows a pulsing icon on those rows and hides it on the rest. setAnim and
 * setSuspendingAnim swap the animation sets that getView starts, so a new style reaches only rows
 * bound after the swap.
 */
package com.qualazo.Bobantang.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualazo.Bobantang.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CampusBusAdapter extends BaseAdapter {

	/**
	 * Array order gives the row position used as the key in both bus maps, so position 0 is the
	 * first station here and 11 the last.
	 */
	public static String[] STATION = {"南门总站", "中山像站", "百步梯站",
        "27号楼站", "人文馆站", "西五站", "西秀村站", "附中站", "北门站",
        "北湖站", "26号楼站", "北二总站"};
	
	public String[] stationName;
	/**
	 * Row positions that have a southbound bus; the north map works the same way. Only the
	 * presence of a key is checked, and the stored value is always true.
	 */
	public Map<Integer, Boolean> busShowingSouthIndex = new HashMap<Integer, Boolean>();
	public Map<Integer, Boolean> busShowingNorthIndex = new HashMap<Integer, Boolean>();
	
	private LayoutInflater layoutInflater;
	private AnimationSet alphaAnimLeft;
	private AnimationSet alphaAnimRight;
	private Context context;

	public CampusBusAdapter(Context context) {
		layoutInflater = LayoutInflater.from(context);
		this.context = context;
		stationName = STATION;
		setAnim();
	}
	
	/**
	 * Replaces both marked sets by clearing them and then adding each listed position. Duplicates
	 * collapse, and an empty list hides every icon on that side. Nothing is redrawn here; rows
	 * change only when getView runs again.
	 */
	public void resetBusShowingIndex(List<Integer> bsi, List<Integer> bni) {
		busShowingSouthIndex.clear();
		busShowingNorthIndex.clear();
		
		int i = 0;
		while(i < bsi.size()) {
			busShowingSouthIndex.put(bsi.get(i), true);
			i++;
		}
		i = 0;
		while(i < bni.size()) {
			busShowingNorthIndex.put(bni.get(i), true);
			i++;
		}
	}
	
	/**
	 * Slow pulse: opacity goes from 1.0 to 0.5 in 1000 ms and reverses forever, so one
	 * dim-and-back cycle takes 2000 ms. Both sides share this single set.
	 */
	public void setAnim() {
        alphaAnimLeft = new AnimationSet(true);
        AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.5f);
        alphaAnim.setRepeatMode(Animation.REVERSE);
        alphaAnim.setRepeatCount(Animation.INFINITE);
        alphaAnim.setDuration(1000);
        alphaAnimLeft.addAnimation(alphaAnim);
        
        alphaAnimRight = alphaAnimLeft;
    }
	
	/**
	 * Faster wobble: each 125 ms leg both dims and rotates between -30 and 30 degrees, with the
	 * two sides turning opposite ways. The left icon pivots on the parent's centre and the right
	 * on a point 20% across and down. The one alpha animation is added to both sets.
	 */
	public void setSuspendingAnim() {
		alphaAnimLeft = new AnimationSet(true);
		alphaAnimRight = new AnimationSet(true);
		
		AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.5f);
		RotateAnimation rotateAnimLeft = new RotateAnimation(-30, 30, Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
		RotateAnimation rotateAnimRight = new RotateAnimation(30, -30, Animation.RELATIVE_TO_PARENT, 0.2f, Animation.RELATIVE_TO_PARENT, 0.2f);
		
		alphaAnim.setRepeatMode(Animation.REVERSE);
		rotateAnimLeft.setRepeatMode(Animation.REVERSE);
		rotateAnimRight.setRepeatMode(Animation.REVERSE);
		
		alphaAnim.setRepeatCount(Animation.INFINITE);
		rotateAnimLeft.setRepeatCount(Animation.INFINITE);
		rotateAnimRight.setRepeatCount(Animation.INFINITE);
		
		alphaAnim.setDuration(125);
		rotateAnimLeft.setDuration(125);
		rotateAnimRight.setDuration(125);
		
		alphaAnimLeft.addAnimation(alphaAnim);
		alphaAnimLeft.addAnimation(rotateAnimLeft);
		alphaAnimRight.addAnimation(alphaAnim);
		alphaAnimRight.addAnimation(rotateAnimRight);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		if(convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.item_campus_bus_station, parent, false);
			viewHolder.busSouth = (ImageView) convertView.findViewById(R.id.busSouth);
			viewHolder.busNorth = (ImageView) convertView.findViewById(R.id.busNorth);
			viewHolder.station = (TextView) convertView.findViewById(R.id.stationName);
			convertView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		viewHolder.station.setText(stationName[position]);
		// The else branches clear the animation and hide the icon because a recycled row may still
		// carry the bus from the position it showed before.
		if(busShowingSouthIndex.containsKey(position)) {
			viewHolder.busSouth.setVisibility(View.VISIBLE);
			viewHolder.busSouth.startAnimation(alphaAnimLeft);
		}
		else {
			viewHolder.busSouth.clearAnimation();
			viewHolder.busSouth.setVisibility(View.INVISIBLE);
		}
		
		if(busShowingNorthIndex.containsKey(position)) {
			viewHolder.busNorth.setVisibility(View.VISIBLE);
			viewHolder.busNorth.startAnimation(alphaAnimRight);
		}
		else {
			viewHolder.busNorth.clearAnimation();
			viewHolder.busNorth.setVisibility(View.INVISIBLE);
		}
		
		return convertView;
	}
	
	class ViewHolder {
		ImageView busSouth;
		ImageView busNorth;
		TextView station;
	}

}
