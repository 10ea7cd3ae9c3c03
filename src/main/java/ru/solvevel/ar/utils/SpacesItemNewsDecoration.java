/*
 * Gives news list items pixel offsets by size: an item whose getIs_big is true gets 2 below it,
 * and any other item gets 1 on each side. The list's adapter must be a NewsAdapter, because it is
 * cast to one to read its items.
 */
package ru.solvevel.ar.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ru.solvevel.ar.adapters.NewsAdapter;

public class SpacesItemNewsDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        NewsAdapter adapter = (NewsAdapter)parent.getAdapter();
        int position = parent.getChildLayoutPosition(view);
        if (adapter.items.get(position).getIs_big()) {
            outRect.bottom = 2;
        } else {
            outRect.right = 1;
            outRect.left = 1;
        }

    }
}
