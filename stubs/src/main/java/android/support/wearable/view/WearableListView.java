/*
 * This stub builds the list on a stock RecyclerView with a LinearLayoutManager and a
 * LinearSnapHelper. setGreedyTouchMode ignores its argument.
 */
package android.support.wearable.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the wearable support library's WearableListView (not served): a vertical
 * RecyclerView whose items snap to the centre. A tap on an item reaches the ClickListener, a tap
 * above the first item is a top-empty-region click; items that implement OnCenterProximityListener
 * hear when they enter or leave the centre, and the OnScrollListeners hear the scroll, its state
 * and the central position.
 */
public class WearableListView extends RecyclerView {

    public interface ClickListener {
        void onClick(ViewHolder v);

        void onTopEmptyRegionClick();
    }

    public interface OnScrollListener {
        void onScroll(int scroll);

        void onAbsoluteScrollChange(int scroll);

        void onScrollStateChanged(int scrollState);

        void onCentralPositionChanged(int centralPosition);
    }

    public interface OnCenterProximityListener {
        void onCenterPosition(boolean animate);

        void onNonCenterPosition(boolean animate);
    }

    public abstract static class Adapter extends RecyclerView.Adapter<ViewHolder> {
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private ClickListener mClickListener;
    private final List<OnScrollListener> mScrollListeners = new ArrayList<>();
    private final Map<View, Boolean> mCentred = new WeakHashMap<>();
    private int mCentralPosition = NO_POSITION;

    public WearableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        new LinearSnapHelper().attachToRecyclerView(this);
        final GestureDetector taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }
        });
        addOnItemTouchListener(new SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                taps.onTouchEvent(e);
                return false;
            }
        });
        super.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                for (OnScrollListener listener : mScrollListeners) {
                    listener.onScroll(dy);
                    listener.onAbsoluteScrollChange(computeVerticalScrollOffset());
                }
                updateCentre();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                for (OnScrollListener listener : mScrollListeners) {
                    listener.onScrollStateChanged(newState);
                }
            }
        });
    }

    /** Greedy mode: a started vertical drag is kept from the parents, as RecyclerView already does. */
    public void setGreedyTouchMode(boolean greedy) {
    }

    public void setClickListener(ClickListener listener) {
        mClickListener = listener;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        mScrollListeners.add(listener);
    }

    private void onTap(float x, float y) {
        View child = findChildViewUnder(x, y);
        if (mClickListener == null) {
            return;
        }
        if (child != null) {
            mClickListener.onClick((ViewHolder) getChildViewHolder(child));
        } else if (getChildCount() > 0 && y < getChildAt(0).getTop()) {
            mClickListener.onTopEmptyRegionClick();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateCentre();
    }

    /** Tells each item whether it now holds the centre, when that changed, and the listeners the central position. */
    private void updateCentre() {
        View central = findChildViewUnder(getWidth() / 2f, getHeight() / 2f);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Boolean centred = child == central;
            if (child instanceof OnCenterProximityListener && !centred.equals(mCentred.put(child, centred))) {
                if (centred) {
                    ((OnCenterProximityListener) child).onCenterPosition(true);
                } else {
                    ((OnCenterProximityListener) child).onNonCenterPosition(true);
                }
            }
        }
        int position = central == null ? NO_POSITION : getChildAdapterPosition(central);
        if (position != mCentralPosition) {
            mCentralPosition = position;
            for (OnScrollListener listener : mScrollListeners) {
                listener.onCentralPositionChanged(position);
            }
        }
    }
}
