/*
 * Binds lost-and-found posts to rows showing a title, details cut to 40 characters, a date and a
 * thumbnail fetched by Universal Image Loader. Beside the post list it keeps a separate list of
 * integer type tags, filled by addItemType and read by position through getItemType. Whether any
 * tag exists also changes how appendLAFBeans treats the first duplicate. appendCollection adds a
 * batch in reverse order.
 */
package com.qualazo.Bobantang.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualazo.Bobantang.R;
import com.qualazo.Bobantang.data.LAFBean;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Vector;

public class LostAndFoundListAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	/**
	 * Filled only by addItemType and never cleared here, so it is independent of clearLAF.
	 * getItemType indexes it by position and throws when fewer tags than that have been added.
	 */
	public Vector<Integer> LAFBeansType;
	private DisplayImageOptions options;
	public LinkedList<LAFBean> LAFBeans;
	private Context context;

	public LostAndFoundListAdapter(Context context, LinkedList<LAFBean> LAFBeans) {
		layoutInflater = LayoutInflater.from(context);
		LAFBeansType = new Vector<Integer>();
		this.LAFBeans = LAFBeans;
		this.context = context;
		// Unlike the news list, images here are scaled with EXACTLY rather than EXACTLY_STRETCHED.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_launcher_bbt80)
				.showImageOnFail(R.drawable.ic_launcher_bbt80)
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(20))
				.displayer(new FadeInBitmapDisplayer(300))
				.build();
	}

	@Override
	public int getCount() {
		return LAFBeans.size();
	}

	@Override
	public Object getItem(int index) {

		return LAFBeans.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		final LAFBean LAFBean = LAFBeans.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(
					R.layout.lost_and_found_list_item, parent, false);
			viewHolder.object_type = (TextView) convertView
					.findViewById(R.id.object_type);
			viewHolder.object_detail = (TextView) convertView
					.findViewById(R.id.object_detail);
			viewHolder.object_image = (ImageView) convertView
					.findViewById(R.id.object_image);
			viewHolder.object_date = (TextView) convertView
					.findViewById(R.id.object_date);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final String imageURL = LAFBean.getThumbnail();
		// The tag is set to the URL right before the comparison below, so only a null thumbnail
		// skips the load.
		viewHolder.object_image.setTag(imageURL);
		viewHolder.object_type.setText(LAFBean.getTitle());
		viewHolder.object_detail.setText(shrinkDetails(LAFBean.getDetails()));
		viewHolder.object_date.setText(formatDate(LAFBean.getDate()));
		if (imageURL != null
				&& viewHolder.object_image.getTag() != null
				&& viewHolder.object_image.getTag().equals(
						imageURL)) {
			ImageLoader.getInstance().displayImage(imageURL, viewHolder.object_image,
					options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					view.setBackgroundColor(Color.rgb(240, 240, 240));
				}

			});
		} else {
			Log.d("loadImage", "null imgURL or tag not match imgView");
		}
		return convertView;
	}

	/**
	 * Appends in order until an ID already held appears. If any type tag has been added, that
	 * duplicate is appended too before stopping; otherwise it is dropped. Example with ID 4 held
	 * and incoming 6, 4, 2: with no tags this adds 6, and with tags it adds 6 and 4.
	 */
	public void appendLAFBeans(LinkedList<LAFBean> LAFBeans2) {
		for (int i = 0; i < LAFBeans2.size(); i++) {
			LAFBean lafBean = LAFBeans2.get(i);
			int code = lafBean.getID();
			if (hasItem(code) == true) {
				if(LAFBeansType.size() != 0)
					LAFBeans.addLast(lafBean);
				break;
			}
			this.LAFBeans.addLast(lafBean);
		}
	}

	/**
	 * Adds without checking IDs.
	 */
	public void appendLAFBean(LAFBean lafBean) {
		LAFBeans.addLast(lafBean);
	}

	/**
	 * Walks the batch from its end with no duplicate check, so incoming 1, 2, 3 is appended as 3,
	 * 2, 1.
	 */
	public void appendCollection(LinkedList<LAFBean> lafBeans2) {
		for (int i = lafBeans2.size() - 1; i >= 0; i--) {
			LAFBeans.addLast(lafBeans2.get(i));
		}
	}

	/**
	 * Linear scan over all held posts.
	 */
	private boolean hasItem(int code) {
		for (int i = 0; i < LAFBeans.size(); i++) {
			if (code == LAFBeans.get(i).getID()) {
				return true;
			}
		}
		return false;
	}

	public void clearLAF() {
		LAFBeans.clear();
	}

	public void sortLAF() {
		// Descending by ID, e.g. 1, 5, 3 becomes 5, 3, 1.
		Collections.sort(LAFBeans, new LAFBeanComparator());
	}

	public class LAFBeanComparator implements Comparator<LAFBean> {
		@Override
		public int compare(LAFBean lhs, LAFBean rhs) {
			return rhs.getID() - lhs.getID();
		}
	}

	class ViewHolder {
		ImageView object_image;
		TextView object_detail;
		TextView object_type;
		TextView object_date;
	}

	/**
	 * Needs a string of 10 or more characters, with the month at indexes 5–6 and the day at 8–9,
	 * and blanks a leading zero: "07-15" at those indexes gives " 7月15日".
	 */
	public static String formatDate(String day) {
		final char[] month = { ' ', ' ' };
		final char[] date = { ' ', ' ' };
		day.getChars(5, 7, month, 0);
		day.getChars(8, 10, date, 0);
		if (day.charAt(5) == '0') {
			month[0] = ' ';
		}
		if (day.charAt(8) == '0') {
			date[0] = ' ';
		}
		return new String(month) + "月" + new String(date) + "日";
	}

	/**
	 * Text of 40 or more characters becomes its first 40 plus "...".
	 */
	private String shrinkDetails(String details) {
		if (details.length() >= 40)
			details = details.substring(0, 40) + "...";
		return details;
	}

	/**
	 * Appended in call order; getItemType reads tags back by that same index.
	 */
	public void addItemType(int tag) {
		LAFBeansType.add(tag);
	}

	public int getItemType(int position) {
		return LAFBeansType.get(position);
	}

}
