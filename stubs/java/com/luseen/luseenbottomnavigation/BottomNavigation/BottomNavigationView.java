// Stand-in for the LuseenBottomNavigation library, which no registry serves: only the members this app calls.
// A row of tabs built in code (icon over title on the item's colour); a click or selectTab(i) marks
// tab i selected and calls the listener with i.
package com.luseen.luseenbottomnavigation.BottomNavigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BottomNavigationView extends LinearLayout {
    private OnBottomNavigationItemClickListener listener;
    private int selectedIndex;

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addTab(BottomNavigationItem item) {
        LinearLayout tab = new LinearLayout(getContext());
        tab.setOrientation(VERTICAL);
        tab.setGravity(Gravity.CENTER);
        tab.setBackgroundColor(item.color);
        tab.setClickable(true);
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(item.imageResource);
        tab.addView(icon);
        TextView title = new TextView(getContext());
        title.setText(item.title);
        tab.addView(title);
        final int index = getChildCount();
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(index);
            }
        });
        addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        markSelected(selectedIndex);
    }

    public void selectTab(int index) {
        markSelected(index);
        if (listener != null) {
            listener.onNavigationItemClick(index);
        }
    }

    public void setOnBottomNavigationItemClickListener(OnBottomNavigationItemClickListener listener) {
        this.listener = listener;
    }

    // The selected tab shows its icon and title fully, the others faded.
    private void markSelected(int index) {
        selectedIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            ViewGroup tab = (ViewGroup) getChildAt(i);
            tab.setSelected(i == index);
            for (int j = 0; j < tab.getChildCount(); j++) {
                tab.getChildAt(j).setAlpha(i == index ? 1f : 0.5f);
            }
        }
    }
}
