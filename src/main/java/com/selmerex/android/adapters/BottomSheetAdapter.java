/*
 * Shows clip actions in a RecyclerView, one row per index of two parallel lists: an icon resource
 * and a label. Every holder sets its label's typeface from the font loaded once in the
 * constructor. A tap on a row collapses the host activity's bottom sheet, hides fmlClipItemsBlack,
 * shows the floating button and passes the row index to doActionForClipItem. The context must
 * therefore be a MainActivityMaterial, and the list order must match the indexes that method
 * expects.
 */
package com.selmerex.android.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmerex.android.R;
import com.selmerex.android.activities.MainActivityMaterial;

import java.util.Collections;
import java.util.List;

public class BottomSheetAdapter extends RecyclerView.Adapter<BottomSheetAdapter.MyViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    /**
     * These empty defaults are always replaced by the constructor, so a null argument there makes
     * getItemCount throw.
     */
    private List<Integer> actionIcon = Collections.emptyList();
    private List<String> actionName = Collections.emptyList();
    private Typeface latoRegular;

    /**
     * The lists are stored as given. actionName must be at least as long as actionIcon, because
     * the row count comes from actionIcon and binding reads actionName at the same index.
     */
    public BottomSheetAdapter(Context _context, List<Integer> _actionIcon, List<String> _actionName) {
        actionIcon = _actionIcon;
        actionName = _actionName;
        context = _context;
        inflater = LayoutInflater.from(context);
        // Loaded once and shared by every holder; MyViewHolder is an inner class so that it can
        // read this field.
        latoRegular = Typeface.createFromAsset(context.getAssets(), "fonts/latoregular.ttf");
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.bottomsheet_item, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        holder.imgClipActionIcon.setImageResource(actionIcon.get(position));
        holder.txtClipActionName.setText(actionName.get(position));

        // The listener is replaced on each bind and keeps the position it was bound with.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivityMaterial) context).sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                ((MainActivityMaterial) context).fmlClipItemsBlack.setVisibility(View.GONE);
                ((MainActivityMaterial) context).fab.setVisibility(View.VISIBLE);
                ((MainActivityMaterial) context).doActionForClipItem(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Only actionIcon decides the row count.
        return actionIcon.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgClipActionIcon;
        private TextView txtClipActionName;

        public MyViewHolder(View itemView) {
            super(itemView);
            imgClipActionIcon = (ImageView) itemView.findViewById(R.id.imgClipActionIcon);
            txtClipActionName = (TextView) itemView.findViewById(R.id.txtClipActionName);
            txtClipActionName.setTypeface(latoRegular);
        }
    }
}
