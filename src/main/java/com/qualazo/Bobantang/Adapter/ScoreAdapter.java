/*
 * Shows one row per score record, filling subject, credit, grade and ranking text from each
 * ScoreData and logging each bind through LogController.
 */
package com.qualazo.Bobantang.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualazo.Bobantang.R;
import com.qualazo.Bobantang.data.ScoreData;
import com.qualazo.Bobantang.widget.LogController;

import java.util.List;

public class ScoreAdapter extends BaseAdapter {

	private List<ScoreData> list;
	private Context context;
	private LinearLayout layout;

	/**
	 * Keeps the caller's list by reference, so getCount and getView read its current contents.
	 */
	public ScoreAdapter(List<ScoreData> list, Context context) {
		super();
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated and its four text views are cached in a ViewHolder tag, while a
		// recycled row reuses that holder. Both branches set all four texts, so no value from the
		// row's earlier position survives.
		if(convertView == null){
			
			// Inflated with no parent, so nothing is attached here; the list attaches the returned
			// view.
			convertView = LayoutInflater.from(context).inflate(R.layout.listview_scoreresult,null);
			
			ViewHolder viewHolder = new ViewHolder();
			
			viewHolder.subject = (TextView) convertView.findViewById(R.id.score_subject);
			viewHolder.grade = (TextView) convertView.findViewById(R.id.score_grade);
			viewHolder.credit = (TextView) convertView.findViewById(R.id.score_credit);
			viewHolder.ranking = (TextView) convertView.findViewById(R.id.score_ranking);

			viewHolder.subject.setText(list.get(position).getSubject());
			viewHolder.credit.setText(list.get(position).getCredit());
			viewHolder.grade.setText(list.get(position).getGrade());
			viewHolder.ranking.setText(list.get(position).getRanking());
			
			LogController.toLogi("Score_adapter", "输入成功");
			
			convertView.setTag(viewHolder);
			
		}else{
			ViewHolder viewHolder = (ViewHolder)convertView.getTag();
			viewHolder.subject.setText(list.get(position).getSubject());
			viewHolder.credit.setText(list.get(position).getCredit());
			viewHolder.grade.setText(list.get(position).getGrade());
			viewHolder.ranking.setText(list.get(position).getRanking());
			
			LogController.toLogi("Score_adapter", "输入成功");
		}
		
		return convertView;
	}
	
	/**
	 * Static, so holders carry no reference to the adapter.
	 */
	private static class ViewHolder{
		
		TextView subject;
		TextView credit;
		TextView grade;
		TextView ranking;
		TextView GPA;
		TextView revamp;
	}

}
