package com.tech.buzen.businesschinese;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base of the list adapters. Each list row holds bucketSize elements side by side, each made by
 * the subclass's getBucketElement. The row count follows the live list, so rows added to or
 * removed from it show after notifyDataSetChanged.
 */
public abstract class BucketListAdapter<T> extends BaseAdapter {

    protected Activity ctx;
    protected ArrayList<HashMap<String, Object>> elements;
    /**
     * One element a row unless enableAutoMeasure sets more.
     */
    protected int bucketSize = 1;

    public BucketListAdapter(Activity ctx, ArrayList<HashMap<String, Object>> elements) {
        this.ctx = ctx;
        this.elements = elements;
    }

    /**
     * Puts as many elements in a row as fit across the screen at the given minimum width in dp,
     * at least one.
     */
    public void enableAutoMeasure(float minElementWidthDp) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        bucketSize = Math.max(1, (int) (metrics.widthPixels / (minElementWidthDp * metrics.density)));
    }

    @Override
    public int getCount() {
        return (elements.size() + bucketSize - 1) / bucketSize;
    }

    @Override
    public Object getItem(int position) {
        return elements.get(position * bucketSize);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds the row afresh on each call. A last row that is not full is padded with empty views,
     * so every element keeps the same width.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout bucket = new LinearLayout(ctx);
        bucket.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = position * bucketSize; i < (position + 1) * bucketSize; i++) {
            View element = i < elements.size() ? getBucketElement(i, elements.get(i)) : new View(ctx);
            bucket.addView(element, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        return bucket;
    }

    protected abstract View getBucketElement(int position, HashMap<String, Object> element);
}
