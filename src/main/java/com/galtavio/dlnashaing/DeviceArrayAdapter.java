/*
 * Shows each UPnP device in a single-line list row by its friendly name; the base ArrayAdapter
 * holds the devices and builds the row, and getView only replaces the row's text.
 */
package com.galtavio.dlnashaing;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.jupnp.model.meta.Device;

/**
 * Lists UPnP devices of one type by their friendly names.
 */
public class DeviceArrayAdapter extends ArrayAdapter<Device<?, ?, ?>> {

    /**
     * The caller adds only devices of deviceType, such as "MediaServer".
     */
    public DeviceArrayAdapter(Context context, String deviceType) {
        super(context, android.R.layout.simple_list_item_1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The simple_list_item_1 layout is a TextView, so the cast holds.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getDetails().getFriendlyName());
        return view;
    }
}
