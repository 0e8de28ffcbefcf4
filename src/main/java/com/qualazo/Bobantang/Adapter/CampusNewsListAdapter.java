/*
 * Binds a list of news items to rows holding a title, a shortened summary, the author, a
 * month-and-day date and a thumbnail loaded through Universal Image Loader. The adapter keeps the
 * caller's list itself. appendNewsBeans, appendNewsBean, clearNews and sortNews edit that list in
 * place, and duplicates are recognised by ID.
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
import com.qualazo.Bobantang.data.NewsBean;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class CampusNewsListAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private DisplayImageOptions options;
	public LinkedList<NewsBean> NewsBeans;
	private Context context;

	public CampusNewsListAdapter(Context context, LinkedList<NewsBean> NewsBeans) {
		layoutInflater = LayoutInflater.from(context);
		this.NewsBeans = NewsBeans;
		this.context = context;
		// Empty or failed image URIs fall back to the launcher icon. Downloaded images are cached
		// on disk and decoded as RGB_565, which uses two bytes per pixel.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.ic_launcher_bbt80)
				.showImageOnFail(R.drawable.ic_launcher_bbt80)
				.resetViewBeforeLoading(true).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(20))
				.displayer(new FadeInBitmapDisplayer(300))
				.build();
	}

	@Override
	public int getCount() {
		return NewsBeans.size();
	}

	@Override
	public Object getItem(int index) {
		return NewsBeans.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		final NewsBean NewsBean = NewsBeans.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.campus_news_list_item, parent, false);
			viewHolder.article_title = (TextView) convertView
					.findViewById(R.id.article_title);
			viewHolder.article_summary = (TextView) convertView
					.findViewById(R.id.article_summary);
			viewHolder.article_image = (ImageView) convertView
					.findViewById(R.id.article_image);
			viewHolder.article_author = (TextView) convertView
					.findViewById(R.id.article_author);
			viewHolder.article_date = (TextView) convertView
					.findViewById(R.id.article_date);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The tag is set to the URL just before the check below, so that check comes down to a
		// null test: a null picture skips loading and only logs.
		final String imageURL = NewsBean.getPicture();
		viewHolder.article_image
				.setTag(imageURL);
		viewHolder.article_author.setText(NewsBean.getAuthor());
		viewHolder.article_title.setText(NewsBean.getTitle());
		viewHolder.article_summary.setText(shrinkDetails(NewsBean.getSummary()));
		viewHolder.article_date.setText(formatDate(NewsBean.getDate()));
		if (imageURL != null
				&& viewHolder.article_image.getTag() != null
				&& viewHolder.article_image.getTag().equals(
						imageURL)) {
			ImageLoader.getInstance().displayImage(imageURL, viewHolder.article_image,
					options, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					// Paints the view light grey as the load starts.
					view.setBackgroundColor(Color.rgb(240, 240, 240));
				}

			});
		} else {
			Log.d("loadImage", "null imgURL or tag not match imgView");
		}
		return convertView;
	}

	/**
	 * Appends incoming items in order and stops at the first ID already held, skipping everything
	 * after it. Example: with IDs 5 and 4 held, incoming 7, 6, 5, 3 adds only 7 and 6. hasItem
	 * also sees items added earlier in this call, so an ID repeated inside the batch stops it too.
	 */
	public void appendNewsBeans(LinkedList<NewsBean> NewsBeans2) {
		for (int i = 0; i < NewsBeans2.size(); i++) {
			NewsBean newsBean = NewsBeans2.get(i);
			int code = newsBean.getID();
			if (hasItem(code) == true) {
				break;
			}
			this.NewsBeans.addLast(newsBean);
		}
	}

	/**
	 * No ID check here, so this can add a duplicate.
	 */
	public void appendNewsBean(NewsBean newsBean) {
		NewsBeans.addLast(newsBean);
	}

	/**
	 * Linear scan by ID, so a batch append costs up to held times incoming comparisons.
	 */
	private boolean hasItem(int code) {
		for (int i = 0; i < NewsBeans.size(); i++) {
			if (code == NewsBeans.get(i).getID()) {
				return true;
			}
		}
		return false;
	}
	
	public void clearNews() {
		NewsBeans.clear();
	}
	
	public void sortNews() {
		// Newest first by descending ID, e.g. IDs 3, 9, 5 become 9, 5, 3.
		Collections.sort(NewsBeans, new NewsBeanComparator());
	}
	
	public class NewsBeanComparator implements Comparator<NewsBean> {
		@Override
		public int compare(NewsBean lhs, NewsBean rhs) {
			return rhs.getID() - lhs.getID();
		}
	}

	class ViewHolder {
		ImageView article_image;
		TextView article_summary;
		TextView article_title;
		TextView article_author;
		TextView article_date;
	}

	/**
	 * Needs at least 10 characters, otherwise getChars throws. The month comes from indexes 5–6
	 * and the day from 8–9, and a leading zero becomes a space, so "03-07" at those indexes gives
	 * " 3月 7日".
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
	 * Text of 26 or more characters keeps its first 26 and gains "...", so even a 26-character
	 * summary gets the ellipsis. Shorter text is returned unchanged.
	 */
	private String shrinkDetails(String details) {
		if (details.length() >= 26)
			details = details.substring(0, 26) + "...";
		return details;
	}

}
