/*
 * Binds a list of daily articles to text-only rows showing a title, the author, a summary cut to
 * 30 characters and a month-and-day date. It holds the caller's list by reference and offers
 * append, clear and descending-ID sort operations on it. A batch append halts at the first ID it
 * already holds.
 */
package com.qualazo.Bobantang.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualazo.Bobantang.R;
import com.qualazo.Bobantang.data.DailyBean;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class DailyListAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    public LinkedList<DailyBean> DailyBeans;
    private Context context;

    public DailyListAdapter(Context context,
            LinkedList<DailyBean> DailyBeans) {
        layoutInflater = LayoutInflater.from(context);
        this.DailyBeans = DailyBeans;
        this.context = context;
    }

    @Override
    public int getCount() {
        return DailyBeans.size();
    }

    @Override
    public Object getItem(int index) {
        return DailyBeans.get(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        final DailyBean DailyBean = DailyBeans.get(position);
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(
                    R.layout.daily_article_list_item, parent, false);
            viewHolder.article_title = (TextView) convertView
                    .findViewById(R.id.DA_article_title);
            viewHolder.article_summary = (TextView) convertView
                    .findViewById(R.id.DA_article_summary);
            viewHolder.article_author = (TextView) convertView
                    .findViewById(R.id.DA_article_author);
            viewHolder.article_date = (TextView) convertView
                    .findViewById(R.id.DA_article_date);
            convertView.setTag(viewHolder);
        } else {
            // Reused rows keep their holder in the tag, so findViewById runs only once for each
            // inflated row.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.article_author.setText(DailyBean.getAuthor());
        viewHolder.article_title.setText(DailyBean.getTitle());
        viewHolder.article_summary.setText(shrinkArticle(DailyBean
                .getSummary()));
        viewHolder.article_date.setText(formatDate(DailyBean.getDate()));
        return convertView;
    }

    /**
     * Stops at the first ID already present, including one added earlier in this same loop, and
     * drops the items after it. Incoming 8, 7, 6 with 7 already held adds just 8.
     */
    public void appendDailyBeans(LinkedList<DailyBean> DailyBeans2) {
        for (int i = 0; i < DailyBeans2.size(); i++) {
            DailyBean dailyBean = DailyBeans2.get(i);
            int code = dailyBean.getID();
            if (hasItem(code) == true) {
                break;
            }
            this.DailyBeans.addLast(dailyBean);
        }
    }

    /**
     * Adds without checking IDs.
     */
    public void appendDailyBean(DailyBean dailyBean) {
        DailyBeans.addLast(dailyBean);
    }

    /**
     * Linear scan comparing IDs against every held article.
     */
    private boolean hasItem(int code) {
        for (int i = 0; i < DailyBeans.size(); i++) {
            if (code == DailyBeans.get(i).getID()) {
                return true;
            }
        }
        return false;
    }

    public void clearDaily() {
        DailyBeans.clear();
    }

    /**
     * The comparator subtracts IDs to give a descending order: IDs 2, 10, 4 become 10, 4, 2.
     */
    public void sortDaily() {
        Collections.sort(DailyBeans, new DailyBeanComparator());
    }

    public class DailyBeanComparator implements Comparator<DailyBean> {
        @Override
        public int compare(DailyBean lhs, DailyBean rhs) {
            return rhs.getID() - lhs.getID();
        }
    }

    class ViewHolder {
        TextView article_summary;
        TextView article_title;
        TextView article_author;
        TextView article_date;
    }

    /**
     * Needs at least 10 characters, with the month at indexes 5–6 and the day at 8–9. A leading
     * zero turns into a space, so "12-01" at those indexes yields "12月 1日".
     */
    public static String formatDate(String day) {
        final char[] month = {
                ' ', ' '
        };
        final char[] date = {
                ' ', ' '
        };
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
     * Text of 30 or more characters is cut to its first 30 plus "...", so a 30-character summary
     * comes out 33 characters long.
     */
    private String shrinkArticle(String catalog) {
        if (catalog.length() >= 30) {
            catalog = catalog.substring(0, 30) + "...";
        }
        return catalog;
    }

}
