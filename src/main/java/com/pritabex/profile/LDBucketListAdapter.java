package com.pritabex.profile;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Shows a list of elements as a grid: each list row holds elementsPerRow equally wide cells. A
 * subclass builds one cell in getBucketElement, given the element's index in the whole list.
 * The last row's unused cells stay empty.
 */
public abstract class LDBucketListAdapter<T> extends BaseAdapter {

    protected Activity mActivity;
    protected ArrayList<T> mElements;
    protected int mElementsPerRow;

    public LDBucketListAdapter(Activity activity, ArrayList<T> elements, int elementsPerRow) {
        mActivity = activity;
        mElements = elements;
        mElementsPerRow = Math.max(1, elementsPerRow);
    }

    /**
     * The cell view of one element. position is the element's index in the list; convertView is
     * this cell's earlier view to reuse, or null.
     */
    protected abstract View getBucketElement(int position, T element, View convertView);

    @Override
    public int getCount() {
        return (mElements.size() + mElementsPerRow - 1) / mElementsPerRow;
    }

    /** The elements of one row. */
    @Override
    public Object getItem(int position) {
        int start = position * mElementsPerRow;
        return new ArrayList<T>(mElements.subList(start, Math.min(start + mElementsPerRow, mElements.size())));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row;
        if (convertView instanceof LinearLayout
                && ((LinearLayout) convertView).getChildCount() == mElementsPerRow) {
            row = (LinearLayout) convertView;
        } else {
            row = new LinearLayout(mActivity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int i = 0; i < mElementsPerRow; i++) {
                row.addView(new FrameLayout(mActivity),
                        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
        }

        for (int i = 0; i < mElementsPerRow; i++) {
            FrameLayout cell = (FrameLayout) row.getChildAt(i);
            int index = position * mElementsPerRow + i;
            if (index < mElements.size()) {
                View oldView = cell.getChildCount() > 0 ? cell.getChildAt(0) : null;
                View view = getBucketElement(index, mElements.get(index), oldView);
                if (view != oldView) {
                    cell.removeAllViews();
                    cell.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                cell.setVisibility(View.VISIBLE);
            } else {
                cell.setVisibility(View.INVISIBLE);
            }
        }
        return row;
    }
}
