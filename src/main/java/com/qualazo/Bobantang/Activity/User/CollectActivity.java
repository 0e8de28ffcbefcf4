/*
 * Shows the user's saved items in two tabs, each backed by its own CollectFragment; the two
 * fragments differ only in the "collectType" argument, 0 for the first tab and 1 for the second.
 * The tab titles and the fragment list are built in the same order and handed together to
 * FragmentPageAdapter, which the ViewPager and TabLayout then share. A waiting popup is shown over
 * the root layout at the end of onCreate and stays up until finishedLoading, the
 * CollectFragment.FinishedLoadingListener callback this activity implements, dismisses it.
 */
package com.qualazo.Bobantang.Activity.User;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.qualazo.Bobantang.Adapter.FragmentPageAdapter;
import com.qualazo.Bobantang.Base.Utils;
import com.qualazo.Bobantang.Fragment.OtherFragment.CollectFragment;
import com.qualazo.Bobantang.R;

import java.util.ArrayList;
import java.util.List;

public class CollectActivity extends AppCompatActivity implements CollectFragment.FinishedLoadingListener {

    private Toolbar mToolbar;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    /**
     * Index i here must match titles index i, because the adapter pairs them by position.
     */
    private List<Fragment> fragments;
    private RelativeLayout collect_layout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_collect);

        // Kept as a field because the popup is shown and later dismissed against this same view.
        collect_layout = (RelativeLayout)findViewById(R.id.collevt_layout);
        mTabLayout = (TabLayout) findViewById(R.id.collect_tab_layout);
        mViewPager = (ViewPager) findViewById(R.id.collect_view_pager);

        //准备tab所需数据
        List<String> titles = new ArrayList<>();
        titles.add("校内咨询");
        titles.add("每日一文");
        //添加tab
        mTabLayout.addTab(mTabLayout.newTab().setText(titles.get(0)));
        mTabLayout.addTab(mTabLayout.newTab().setText(titles.get(1)));
        //准备Fragment所需数据
        fragments = new ArrayList<>();
        // Each fragment gets its own Bundle, so the two collectType values cannot overwrite each
        // other.
        Bundle bundle1 = new Bundle();
        CollectFragment newsFragment = new CollectFragment();
        CollectFragment dailyFragment = new CollectFragment();
        bundle1.putInt("collectType",0);
        newsFragment.setArguments(bundle1);
        Bundle bundle2 = new Bundle();
        bundle2.putInt("collectType",1);
        dailyFragment.setArguments(bundle2);
        fragments.add(newsFragment);
        fragments.add(dailyFragment);
        //准备适配器
        FragmentPageAdapter mAdapter = new FragmentPageAdapter(getSupportFragmentManager(), fragments, titles);
        //viewpager加载适配器
        mViewPager.setAdapter(mAdapter);
        //tab的setupWithViewPager
        mTabLayout.setupWithViewPager(mViewPager);
        //绑定数据
        mTabLayout.setTabsFromPagerAdapter(mAdapter);

        mToolbar = (Toolbar)findViewById(R.id.collect_tool_bar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Shown last, after the layout is inflated, since the popup needs an attached anchor view.
        Utils.showWaitingPopupWindow(this,collect_layout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void finishedLoading() {
        // Uses the same anchor that onCreate passed when showing the popup.
        Utils.dismissWaitingPopupWindow(this,collect_layout);
    }
}
