package com.telnodex.controls;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical list that asks its listener for the next page when it is scrolled down to its last row.
 */
public class QWRecyclerView extends RecyclerView {

    public interface LoadmoreInterface {
        void onloadmore();
    }

    public QWRecyclerView(Context context) {
        super(context);
    }

    public QWRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QWRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnLoadmoreListner(final LoadmoreInterface listner, final LayoutManager layoutManager) {
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only a downward scroll counts, so layout passes never ask for a page.
                if (dy > 0 && getAdapter() != null && ((LinearLayoutManager) layoutManager)
                        .findLastVisibleItemPosition() >= getAdapter().getItemCount() - 1) {
                    listner.onloadmore();
                }
            }
        });
    }
}
