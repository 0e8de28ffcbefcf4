// Stand-in for the PullToRefresh library, which no registry serves: only the members this app calls.
// A downward drag while the view is at its start, or reaching its end, starts a refresh the mode allows;
// a label shows until onRefreshComplete(). No animation.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * The library's Mode also has DISABLED and MANUAL_REFRESH_ONLY. This stub has neither, so a
     * view always refreshes from at least one end.
     */
    public enum Mode {
        PULL_FROM_START, PULL_FROM_END, BOTH
    }

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    public static class LoadingLayoutProxy {
        private CharSequence refreshingLabel = "";
        private CharSequence lastUpdatedLabel;

        public void setRefreshingLabel(CharSequence label) {
            refreshingLabel = label;
        }

        public void setLastUpdatedLabel(CharSequence label) {
            lastUpdatedLabel = label;
        }
    }

    protected final TextView startLabel;
    protected final TextView endLabel;
    private final T refreshableView;
    private final LoadingLayoutProxy loadingLayoutProxy = new LoadingLayoutProxy();
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> listener;
    private boolean refreshing;
    private float downY;
    private boolean downAtStart;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        startLabel = newLabel(context);
        endLabel = newLabel(context);
        refreshableView = createRefreshableView(context);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private static TextView newLabel(Context context) {
        TextView label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, 20, 0, 20);
        label.setVisibility(GONE);
        return label;
    }

    protected abstract T createRefreshableView(Context context);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public LoadingLayoutProxy getLoadingLayoutProxy() {
        return loadingLayoutProxy;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    public void onRefreshComplete() {
        refreshing = false;
        startLabel.setVisibility(GONE);
        endLabel.setVisibility(GONE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            downAtStart = isReadyForPullStart();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dy = ev.getY() - downY;
            float minPull = 50 * getResources().getDisplayMetrics().density;
            if (dy > minPull && downAtStart && isReadyForPullStart()) {
                refresh(true);
            } else if (dy < -minPull && isReadyForPullEnd()) {
                refresh(false);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // Starts a pull-down (fromStart) or pull-up refresh if the mode allows it and none is running.
    protected void refresh(boolean fromStart) {
        if (refreshing || mode == (fromStart ? Mode.PULL_FROM_END : Mode.PULL_FROM_START)) {
            return;
        }
        refreshing = true;
        TextView label = fromStart ? startLabel : endLabel;
        CharSequence lastUpdated = loadingLayoutProxy.lastUpdatedLabel;
        // The library shows the last-updated label as its own line of text under the refreshing
        // label, and it shows pull and release labels during the drag. Here both texts share one
        // TextView, and nothing shows before the finger lifts.
        label.setText(lastUpdated == null ? loadingLayoutProxy.refreshingLabel
                : loadingLayoutProxy.refreshingLabel + "\n" + lastUpdated);
        label.setVisibility(VISIBLE);
        if (listener != null) {
            if (fromStart) {
                listener.onPullDownToRefresh(this);
            } else {
                listener.onPullUpToRefresh(this);
            }
        }
    }
}
