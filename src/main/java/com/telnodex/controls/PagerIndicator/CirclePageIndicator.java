/*
 * Draws a row of dots, one for each page of an attached ViewPager's adapter, with the current page
 * filled and the rest outlined. Attaching a pager and changing the radius both ask for a redraw.
 * Page selection redraws through a listener added to the pager.
 */
package com.telnodex.controls.PagerIndicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * One dot per page of a ViewPager, the current page's dot filled.
 */
public class CirclePageIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    /**
     * Radius in dp; onDraw scales it by the screen density.
     */
    private float radius = 5;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    invalidate();
                }
            });
        }
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null) return;
        int count = viewPager.getAdapter().getCount();
        float r = radius * getResources().getDisplayMetrics().density;
        // Dots sit 3r apart, centre to centre, so the row spans (3·count−1)·r, and left is the
        // first centre. Example: 3 dots, r 10, width 200: left = (200 − 80) / 2 + 10 = 70, so the
        // centres are 70, 100 and 130.
        float left = (getWidth() - (count * 3 - 1) * r) / 2 + r;
        for (int i = 0; i < count; i++) {
            paint.setStyle(i == viewPager.getCurrentItem() ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(Color.DKGRAY);
            canvas.drawCircle(left + i * 3 * r, getHeight() / 2f, r, paint);
        }
    }
}
