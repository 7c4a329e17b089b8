/*
 * Feeds the scan list view from a list of BarcodeResult rows, filling each row's id, barcode and
 * count text views.
 */
package com.dallatix.scanhw2d;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class MainLvAdapter extends BaseAdapter {
    private ArrayList<BarcodeResult> mBarcodeResults;

    MainLvAdapter(ArrayList<BarcodeResult> barcodeResults) {
        // Keeps the caller's list itself rather than a copy, so changes the caller makes show up
        // the next time rows are drawn.
        this.mBarcodeResults = barcodeResults;
    }

    @Override
    public int getCount() {
        return mBarcodeResults.size();
    }

    @Override
    public Object getItem(int position) {
        return mBarcodeResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable once rows shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row view is reused as is, and only a fresh one is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main_lv, parent, false);
        }
        BarcodeResult barcodeResult = mBarcodeResults.get(position);
        ((TextView) convertView.findViewById(R.id.item_tv_id)).setText(barcodeResult.getId());
        ((TextView) convertView.findViewById(R.id.item_tv_barcode)).setText(barcodeResult.getBarcode());
        ((TextView) convertView.findViewById(R.id.item_tv_count)).setText(barcodeResult.getCount());
        return convertView;
    }
}
