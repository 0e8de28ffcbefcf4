// Stand-in for the LuseenBottomNavigation library, which no registry serves: only the members this app calls.
package com.luseen.luseenbottomnavigation.BottomNavigation;

public interface OnBottomNavigationItemClickListener {
    void onNavigationItemClick(int index);
}
