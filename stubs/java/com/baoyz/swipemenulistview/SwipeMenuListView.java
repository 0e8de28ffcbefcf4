// Stand-in for the SwipeMenuListView library, which no registry serves: only the members this app calls.
// A swipe on a row in the set direction opens a small dialog with the row's menu items,
// built by the menu creator; clicking an item calls the menu item click listener.
package com.baoyz.swipemenulistview;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Unlike the library, which slides the row aside to uncover its menu items next to it, this stub
 * lists the items in a dialog. It also asks the creator for a fresh menu at each swipe, where the
 * library builds one with each new row view.
 */
public class SwipeMenuListView extends ListView {
    public static final int DIRECTION_LEFT = 1;

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private int direction = DIRECTION_LEFT;
    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private AlertDialog menuDialog;
    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeDirection(int direction) {
        this.direction = direction;
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.menuItemClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            downPosition = pointToPosition((int) downX, (int) downY);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && downPosition != INVALID_POSITION) {
            float dx = ev.getX() - downX;
            boolean rightWay = direction == DIRECTION_LEFT ? dx < 0 : dx > 0;
            if (rightWay && Math.abs(dx) > 40 * getResources().getDisplayMetrics().density
                    && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                // Cancel the row's press so the swipe is not also taken as a click.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                showMenu(downPosition);
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    private void showMenu(final int position) {
        if (menuCreator == null || (menuDialog != null && menuDialog.isShowing())) {
            return;
        }
        final SwipeMenu menu = new SwipeMenu();
        menuCreator.create(menu);
        LinearLayout row = new LinearLayout(getContext());
        for (int i = 0; i < menu.items.size(); i++) {
            SwipeMenuItem item = menu.items.get(i);
            ImageView view = new ImageView(getContext());
            view.setImageResource(item.icon);
            view.setBackground(item.background);
            view.setPadding(0, 30, 0, 30);
            row.addView(view, new LinearLayout.LayoutParams(item.width, LinearLayout.LayoutParams.WRAP_CONTENT));
            final int index = i;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean keepOpen = menuItemClickListener != null
                            && menuItemClickListener.onMenuItemClick(position - getHeaderViewsCount(), menu, index);
                    if (!keepOpen) {
                        menuDialog.dismiss();
                    }
                }
            });
        }
        menuDialog = new AlertDialog.Builder(getContext()).setView(row).create();
        menuDialog.show();
    }
}
