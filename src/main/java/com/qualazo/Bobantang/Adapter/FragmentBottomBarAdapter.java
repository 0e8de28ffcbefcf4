/*
 * Keeps every tab fragment alive in one container and switches among them by visibility alone. The
 * constructor adds all of them in a single transaction and hooks the bottom bar, so that a click
 * calls showTab with the clicked index. showTab then runs one transaction over the same list. The
 * bar's item order must match the order of the fragment list.
 */
package com.qualazo.Bobantang.Adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.luseen.luseenbottomnavigation.BottomNavigation.BottomNavigationView;
import com.luseen.luseenbottomnavigation.BottomNavigation.OnBottomNavigationItemClickListener;

import java.util.List;

/**
 * Puts every tab fragment into the container, shows the first and switches tabs by showing one
 * fragment and hiding the others, so each keeps its views and state.
 */
public class FragmentBottomBarAdapter {
    private FragmentActivity fragmentActivity;
    private List<Fragment> fragments;

    public FragmentBottomBarAdapter(FragmentActivity fragmentActivity, List<Fragment> fragments, int containerId,
                                    BottomNavigationView bottomNavigationView) {
        this.fragmentActivity = fragmentActivity;
        this.fragments = fragments;
        FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            ft.add(containerId, fragments.get(i));
            if (i != 0) {
                // Index 0 stays visible, so the first tab shows before any click.
                ft.hide(fragments.get(i));
            }
        }
        ft.commit();
        bottomNavigationView.setOnBottomNavigationItemClickListener(new OnBottomNavigationItemClickListener() {
            @Override
            public void onNavigationItemClick(int index) {
                showTab(index);
            }
        });
    }

    /**
     * An index outside the list matches no fragment, so every fragment is hidden.
     */
    private void showTab(int index) {
        FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            if (i == index) {
                ft.show(fragments.get(i));
            } else {
                ft.hide(fragments.get(i));
            }
        }
        ft.commit();
    }
}
