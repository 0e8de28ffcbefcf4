/*
 * Shows a two-tab pager, news first and the daily article second. collectToDaily switches to the
 * daily tab and hands it an article; if the page fragment does not exist yet, the request is kept
 * and replayed at the end of initView.
 */
package com.qualazo.Bobantang.Fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualazo.Bobantang.Adapter.FragmentPageAdapter;
import com.qualazo.Bobantang.Fragment.InInfoFragment.CampusNewsFragment;
import com.qualazo.Bobantang.Fragment.InInfoFragment.DailyArticleFragment;
import com.qualazo.Bobantang.R;
import com.qualazo.Bobantang.data.DailyBean;

import java.util.ArrayList;
import java.util.List;

public class InfoFragment extends android.support.v4.app.Fragment {
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private List<Fragment> fragments;
    private FragmentPageAdapter adapter;
    private DailyArticleFragment dailyArticleFragment;
    /**
     * Pending request from a collectToDaily call made before initView; replayed and cleared there.
     */
    private boolean collectToDaily = false;
    private DailyBean collectToDailyData = null;

    /**
     * dailyArticleFragment is set only in initView, after mViewPager, so a non-null value means
     * the pager exists.
     */
    public void collectToDaily(DailyBean dailyBean) {
        if(dailyArticleFragment!=null){
            // Index 1 is the daily tab because of the order fragments and titles are added in
            // initView.
            mViewPager.setCurrentItem(1);
            dailyArticleFragment.collectToDaily(dailyBean);
        }else{
            collectToDaily = true;
            collectToDailyData = dailyBean;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout root's own layout_ attributes are not applied.
        View view=inflater.inflate(R.layout.fragmnt_info,null);

        return initView(view);
    }
    private View initView(View view){
        //find
        mViewPager=(ViewPager)view.findViewById(R.id.info_view_pager);
        mTabLayout=(TabLayout)view.findViewById(R.id.info_tab_layout);

        List<String> titles=new ArrayList<>();
        // Must stay in the same order as fragments below.
        titles.add("活动资讯");titles.add("每日一文");
        fragments=new ArrayList<>();
        fragments.add(new CampusNewsFragment());
        // A rebuilt view keeps the page the pager shows again, so collectToDaily reaches it.
        if(dailyArticleFragment==null)
            dailyArticleFragment=new DailyArticleFragment();
        fragments.add(dailyArticleFragment);
        // The child manager keeps the pages with this fragment, so a rebuilt view gets them back.
        adapter=new FragmentPageAdapter(getChildFragmentManager(),fragments,titles);
        mViewPager.setAdapter(adapter);
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setTabsFromPagerAdapter(adapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Replays a request that arrived before the view existed.
        if(collectToDaily){
            mViewPager.setCurrentItem(1);
            dailyArticleFragment.collectToDaily(collectToDailyData);
            adapter.notifyDataSetChanged();
            // Reset so a later view rebuild does not send the same article again;
            // collectToDailyData is read only while this flag is set.
            collectToDaily =false;
        }
        return view;
    }
}
