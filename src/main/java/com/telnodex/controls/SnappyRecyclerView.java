/*
 * Turns flings into smooth scrolls by offsets computed from the first and last visible children
 * and the display width, and reports positions to an optional SnappyListner. fling picks the
 * offset from the velocity and from where those children's edges sit against the screen center. It
 * returns true on every path, so the default fling never runs. onScrollStateChanged repeats the
 * edge check once scrolling goes idle. Both methods cast the layout manager to
 * LinearLayoutManager, so one must be attached.
 */
package com.telnodex.controls;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SnappyRecyclerView extends RecyclerView {

    /**
     * Stays null until setOnSnapLister is called, and notifyListner skips the callback while it is
     * null.
     */
    public SnappyListner snappyListner = null;

    public SnappyRecyclerView(Context context) {
        super(context);
    }

    public SnappyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnappyRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSnapLister (SnappyListner listner)
    {
        snappyListner = listner;
    }


    // Replaces the normal fling with a smooth scroll that centers the next or previous item.
    @Override
    public boolean fling(int velocityX, int velocityY) {
        Log.d("SNAPP","fling");

        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        // The display width is used, not this view's width, so the centering math assumes the list
        // spans the whole screen.
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

        int last = layoutManager.findLastVisibleItemPosition();
        View lastchild = layoutManager.findViewByPosition(last);
        View firstchild = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());

        // With a 1080 px display and 600 px children, endspacing is 240 and firstExtreme is 840,
        // which are the left and right edges a child has when it is centered.
        int endspacing = (screenWidth - lastchild.getWidth())/2;
        int firstExtreme = (screenWidth - firstchild.getWidth())/2+firstchild.getWidth();

        int leftExtreme = lastchild.getRight();
        int rightExtreme = firstchild.getLeft();

        int lastCenterOffset = leftExtreme-endspacing;
        int firstCenterOffset = firstExtreme-leftExtreme;

        // Slow fling: snap by position relative to the screen center
        if (Math.abs(velocityX)<1000)
        {
            // When the last child's right edge is past the center, scroll by minus
            // firstCenterOffset and report the index after the last visible one.
            if (leftExtreme>(screenWidth/2))
            {
                Log.d("SNAPP", "dir1");
                smoothScrollBy(-firstCenterOffset,0);
                notifyListner(last+1,getAdapter().getItemCount());

            }else if (rightExtreme<(screenWidth/2)){
                Log.d("SNAPP", "dir2");
                smoothScrollBy(lastCenterOffset,0);
                notifyListner(last,getAdapter().getItemCount());
            }
            else if (velocityX>0)
            {
                smoothScrollBy(-firstCenterOffset,0);
            }
            else
            {
                smoothScrollBy(lastCenterOffset,0);
            }

            return true;

        }
        else {
            // On a fast fling, positive velocity reports the last visible index and negative
            // velocity reports the one after it.
            if (velocityX>0) {
                Log.d("SNAPP", "dir3");
                smoothScrollBy(lastCenterOffset, 0);
                notifyListner(last,getAdapter().getItemCount());
            }
            else {
                Log.d("SNAPP", "dir4");
                smoothScrollBy(-firstCenterOffset,0);
                notifyListner(last+1,getAdapter().getItemCount());
            }

        }
        return true;
    }

    public void notifyListner (int pos, int total)
    {
        if (snappyListner!=null)
        {
            Log.d("SNAPP", "snap listner");
            snappyListner.onSnap(pos,total);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Runs after every scroll ends, including the smooth scrolls started by fling. When
        // neither edge test holds, nothing moves.
        if (state==RecyclerView.SCROLL_STATE_IDLE)

        {
            LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
            int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;

            int last = layoutManager.findLastVisibleItemPosition();
            View lastchild = layoutManager.findViewByPosition(last);
            View firstchild = layoutManager.findViewByPosition(layoutManager.findFirstVisibleItemPosition());

            int endspacing = (screenWidth - lastchild.getWidth())/2;
            int firstExtreme = (screenWidth - firstchild.getWidth())/2+firstchild.getWidth();

            // Here the offsets use the last child's left edge and the first child's right edge.
            // With the sizes above, a last child at left 700 gives an offset of 460, which moves
            // that edge to 240 and centers the child.
            int leftExtreme = lastchild.getLeft();
            int rightExtreme = firstchild.getRight();

            int lastCenterOffset = leftExtreme-endspacing;
            int firstCenterOffset = firstExtreme-rightExtreme;

            if (leftExtreme>(screenWidth/2))
            {
                smoothScrollBy(-firstCenterOffset,0);
            }
            else if (rightExtreme<(screenWidth/2))
            {
                smoothScrollBy(lastCenterOffset,0);
            }

        }
    }
}
