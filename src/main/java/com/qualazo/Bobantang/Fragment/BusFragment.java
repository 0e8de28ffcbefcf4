/*
 * Builds the bus screen: a ViewPager of two child fragments whose titles feed a TabLayout. On each
 * page change it calls the static stop of the page being left and the static firstStart of the
 * page now shown. It then reports the page to MainActivity under the key "bus". currentIndex
 * remembers the shown page between changes and starts at 0, the pager's first page.
 */
package com.qualazo.Bobantang.Fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualazo.Bobantang.Activity.MainActivity;
import com.qualazo.Bobantang.Adapter.FragmentPageAdapter;
import com.qualazo.Bobantang.Fragment.InBusFragment.CampusBusFragment;
import com.qualazo.Bobantang.Fragment.InBusFragment.SpecialBusFragment;
import com.qualazo.Bobantang.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The 出行 tab: page 0 is the campus bus, page 1 the special bus. The page left is stopped and the
 * page shown is started again.
 */
public class BusFragment extends Fragment {
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private int currentIndex = 0;

    public BusFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bus, container, false);
        mViewPager = (ViewPager) view.findViewById(R.id.bus_view_pager);
        mTabLayout = (TabLayout) view.findViewById(R.id.bus_tab_layout);

        List<String> titles = new ArrayList<>();
        titles.add("校园巴士");
        titles.add("专线二");
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new CampusBusFragment());
        fragments.add(new SpecialBusFragment());
        // The child fragment manager ties the page fragments to this fragment's lifecycle rather
        // than the activity's.
        mViewPager.setAdapter(new FragmentPageAdapter(getChildFragmentManager(), fragments, titles));
        mTabLayout.setupWithViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The old page must be stopped before currentIndex is overwritten; swapping these
                // steps would stop the new page instead.
                stopPage(currentIndex);
                currentIndex = position;
                startPage(position);
                MainActivity.setTabIndex("bus", position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return view;
    }

    private void stopPage(int index) {
        // Any index other than 0 maps to the special bus, matching the two pages.
        if (index == 0)
            CampusBusFragment.stop();
        else
            SpecialBusFragment.stop();
    }

    private void startPage(int index) {
        if (index == 0)
            CampusBusFragment.firstStart();
        else
            SpecialBusFragment.firstStart();
    }
}
