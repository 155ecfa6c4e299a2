/*
 * Adapts an array of ClipType values to a spinner, using the spinner_view layout and the Lato font
 * for both the closed view and the drop-down rows. Each call inflates a new row instead of reusing
 * convertView, and both views label a type in the same way. The drop-down rows differ only by a
 * white background and blue text.
 */
package com.selmerex.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selmerex.android.R;
import com.selmerex.android.db.ClipItem;

/**
 * Spinner of clip types. NONE is shown as "SelmeRex" and every other type uses toString(Activity),
 * so the context passed in must be an Activity.
 */
public class ClipSearchSpinnerAdapter extends ArrayAdapter<ClipItem.ClipType> {
    private String[] strClipTypes = null;
    /**
     * The same array handed to the superclass, so positions here match ArrayAdapter's items and
     * count.
     */
    private ClipItem.ClipType[] clipTypes = null;
    private Context context = null;
    private LayoutInflater inflater;
    private Typeface latoRegular;

    public ClipSearchSpinnerAdapter(Context _context, int textViewResourceId, ClipItem.ClipType[] _clipTypes) {
        // ArrayAdapter keeps the array too and supplies getCount, so the number of rows equals
        // clipTypes.length.
        super(_context, textViewResourceId, _clipTypes);
        this.context = _context;
        this.clipTypes = _clipTypes;
        latoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/latoregular.ttf");
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so each call builds a fresh row.
        View row = inflater.inflate(R.layout.spinner_view, parent, false);
        TextView txtClipType = (TextView) row.findViewById(R.id.spinnerText);
        txtClipType.setTypeface(latoRegular);
        txtClipType.setText(clipTypes[position] == ClipItem.ClipType.NONE ? "SelmeRex" : clipTypes[position].toString((Activity) context));
        return row;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View row = inflater.inflate(R.layout.spinner_view, parent, false);
        // Only the drop-down rows set their own background and text colour; the closed view keeps
        // the layout's colours.
        row.setBackgroundColor(Color.parseColor("#ffffff"));
        TextView txtClipType = (TextView) row.findViewById(R.id.spinnerText);
        txtClipType.setTextColor(Color.parseColor("#17A0D8"));
        txtClipType.setTypeface(latoRegular);
        txtClipType.setText(clipTypes[position] == ClipItem.ClipType.NONE ? "SelmeRex" : clipTypes[position].toString((Activity) context));
        return row;
    }
}
