/*
 * Shows browse results in a single-line list, one row per DIDL object, marking containers so they
 * read as folders.
 */
package com.galtavio.dlnashaing;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;

/**
 * Lists the containers and items of a browsed container by title. Containers end with a slash.
 */
public class FileArrayAdapter extends ArrayAdapter<DIDLObject> {

    public FileArrayAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        DIDLObject object = getItem(position);
        // For example, a container titled Audios shows "Audios/" and an item titled beep shows
        // "beep".
        view.setText(object instanceof Container ? object.getTitle() + "/" : object.getTitle());
        return view;
    }
}
