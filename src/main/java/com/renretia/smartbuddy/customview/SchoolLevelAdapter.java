/*
 * Adapts a list of strings for a Spinner. It applies one shared typeface to both the closed view
 * and the dropdown rows, but colours them differently: mid blue for the selected view and greyish
 * brown for dropdown rows.
 */
package com.renretia.smartbuddy.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nets.smartbuddy.R;

import java.util.List;

/**
 * Custom school level adapter for <code>Spinner</code>
 */
public class SchoolLevelAdapter extends ArrayAdapter<String> {

    /**
     * Shared by every row. It stays null until setTypefaceAsset is called.
     */
    private Typeface typeface;

    public SchoolLevelAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }

    /**
     * Loads the font from the app's assets at the given path. Rows pick it up the next time
     * getView or getDropDownView binds them.
     */
    public void setTypefaceAsset(String path) {
        typeface = Typeface.createFromAsset(getContext().getAssets(), path);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or reuses the row and fills in its text, so the resource passed
        // to the constructor must have a TextView as its root or this cast fails.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setTypeface(typeface);
        view.setTextColor(ContextCompat.getColor(getContext(), R.color.mid_blue_color));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        view.setTypeface(typeface);
        view.setTextColor(ContextCompat.getColor(getContext(), R.color.greyish_brown_color));
        return view;
    }
}
