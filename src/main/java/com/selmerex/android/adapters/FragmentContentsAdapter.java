/*
 * Feeds a RecyclerView with clip rows grouped under date divider rows, and filters them by text
 * and type. The constructor inserts a divider before each new day into the given list, and that
 * list then stays the unfiltered source. A copy becomes the displayed list that getItemCount and
 * onBindViewHolder read. On each filter call, ClipFilter rebuilds the displayed list from the
 * source, drops the old dividers and inserts fresh ones, and publishResults swaps the new list in.
 * Tapping a row opens ClipItemActivity for that clip, and the row's overflow button hands the clip
 * to the main activity's bottom sheet.
 */
package com.selmerex.android.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.selmerex.android.R;
import com.selmerex.android.activities.ClipItemActivity;
import com.selmerex.android.activities.MainActivityMaterial;
import com.selmerex.android.db.ClipItem;
import com.selmerex.android.utils.StaticMethods;

import java.util.ArrayList;

public class FragmentContentsAdapter extends RecyclerView.Adapter<FragmentContentsAdapter.ClipItemViewHolder> implements Filterable {
    private Activity activity = null;
    /**
     * Unfiltered source. It is the same list object the caller passed in, so the caller's list
     * also gains the divider rows the constructor adds.
     */
    private ArrayList<ClipItem> lstClipItem = null;
    /**
     * The rows actually shown. publishResults replaces this list as a whole with the one each
     * filter run builds.
     */
    private ArrayList<ClipItem> lstClipItemFiltered = null;
    private LayoutInflater inflater = null;
    private ClipFilter clipFilter = null;

    private Typeface latoRegular = null;
    private Typeface latoLight = null;

    public FragmentContentsAdapter(Activity _activity, ArrayList<ClipItem> _lstClipItem) {
        activity = _activity;
        lstClipItem = _lstClipItem;
        // Dividers go in before the copy below, so the first display already shows them; for
        // example, three clips on two days become five rows.
        AddDateDividersToClipList(lstClipItem);
        lstClipItemFiltered = new ArrayList<ClipItem>();
        lstClipItemFiltered.addAll(_lstClipItem);
        clipFilter = new ClipFilter();
        inflater = LayoutInflater.from(_activity);

        // Typefaces are loaded once per adapter here, because the inner ClipItemViewHolder applies
        // latoLight to every row it builds.
        latoRegular = Typeface.createFromAsset(activity.getAssets(), "fonts/latoregular.ttf");
        latoLight = Typeface.createFromAsset(activity.getAssets(), "fonts/latolight.ttf");
    }

    @Override
    public ClipItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row inflates the same layout, which holds both a clip view and a divider view in
        // one ViewSwitcher, so a recycled holder can serve either kind of row.
        View view = inflater.inflate(R.layout.fragmentcontent_viewswitcher, parent, false);
        ClipItemViewHolder holder = new ClipItemViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(ClipItemViewHolder holder, final int position) {
        try {
            // Positions index the filtered list, matching getItemCount.
            final ClipItem clipItem = lstClipItemFiltered.get(position);

            // Rows of type NONE are the date dividers made by AddDateDividersToClipList; they show
            // switcher child 1 with only the formatted date.
            if (clipItem.getClipType() == ClipItem.ClipType.NONE) {
                holder.viewSwitcher.setDisplayedChild(1);
                // The divider's date is read through getText as yyyy-MM-dd and rewritten for
                // display through StaticMethods.
                holder.txtContentDateDivider.setText(StaticMethods.formateDateFromstring("yyyy-MM-dd", "dd   MMMM   yyyy", clipItem.getText()));
            } else {
                holder.viewSwitcher.setDisplayedChild(0);

                // Names over 20 characters are cut to the first 19 plus "...": a 25-character text
                // shows 19 characters and the ellipsis, while a text of exactly 20 shows whole.
                holder.txtContentName.setText(clipItem.getText().length() > 20 ? clipItem.getText().substring(0, 19) + "..." : clipItem.getText());
                holder.txtContentInfo.setText(clipItem.getClipType().toString(activity));

                // Each clip type sets its own icon and indicator colour; a type with no case here
                // keeps the icon and colour the recycled view last had.
                switch (clipItem.getClipType()) {
                    case URL: {
                        holder.imgContentPhoto.setImageResource(R.drawable.img_clipitem_url);
                        holder.vwContentIndicator.setBackgroundColor(Color.parseColor("#1186C0"));
                    }
                    break;
                    case MOBPHONE: {
                        holder.imgContentPhoto.setImageResource(R.drawable.img_clipitem_phone);
                        holder.vwContentIndicator.setBackgroundColor(Color.parseColor("#A3D407"));
                    }
                    break;
                    case EMAIL: {
                        holder.imgContentPhoto.setImageResource(R.drawable.img_clipitem_mail);
                        holder.vwContentIndicator.setBackgroundColor(Color.parseColor("#406B7A"));
                    }
                    break;
                    case TEXT: {
                        holder.imgContentPhoto.setImageResource(R.drawable.img_clipitem_textfolder);
                        holder.vwContentIndicator.setBackgroundColor(Color.parseColor("#F99B42"));
                    }
                    break;
                    case IMAGE: {
                        holder.imgContentPhoto.setImageResource(R.drawable.img_clipitem_photo);
                        holder.vwContentIndicator.setBackgroundColor(Color.parseColor("#796EFF"));
                    }
                    break;
                    case VIDEO: {
                        holder.imgContentPhoto.setImageResource(R.drawable.img_clipitem_video);
                        holder.vwContentIndicator.setBackgroundColor(Color.parseColor("#46CAB5"));
                    }
                    break;
                    case TEXT_PLAIN: {
                        holder.imgContentPhoto.setImageResource(R.drawable.img_clipitem_doc);
                        holder.vwContentIndicator.setBackgroundColor(Color.parseColor("#FB0054"));
                    }
                    break;
                    case OTHER_FILE_FORMAT: {
                        holder.imgContentPhoto.setImageResource(R.drawable.img_clipitem_otherfile);
                        holder.vwContentIndicator.setBackgroundColor(Color.parseColor("#673AB7"));
                    }
                    break;
                }

                // Listeners are set again on every bind, because the clipItem they capture changes
                // when the holder is recycled for another position.
                holder.llFragmentContentItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent clipItemIntent = new Intent(activity, ClipItemActivity.class);
                            // The clip travels as the "ClipItem" extra, and request code 1 comes
                            // back to this activity's onActivityResult when the detail screen
                            // finishes.
                            clipItemIntent.putExtra("ClipItem", clipItem);
                            activity.startActivityForResult(clipItemIntent, 1);
                        } catch (Exception e) {
                        }
                    }
                });

                // The overflow action casts the adapter's activity to MainActivityMaterial, so it
                // needs that activity. It hides fab, shows fmlClipItemsBlack and expands the
                // bottom sheet before recording which clip the sheet acts on.
                holder.imgContentOverflow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((MainActivityMaterial) activity).fab.setVisibility(View.INVISIBLE);
                        ((MainActivityMaterial) activity).fmlClipItemsBlack.setVisibility(View.VISIBLE);
                        ((MainActivityMaterial) activity).sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                        ((MainActivityMaterial) activity).setOverflowedClipItem(clipItem);
                    }
                });
            }
        } catch (Exception ex) {
            // A row that fails to bind keeps neither the text nor the actions of a recycled clip.
            holder.txtContentName.setText("");
            holder.llFragmentContentItem.setOnClickListener(null);
            holder.imgContentOverflow.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // Counts the filtered list with its dividers, so each divider takes one position.
        return lstClipItemFiltered.size();
    }

    @Override
    public Filter getFilter() {
        return clipFilter;
    }

    /**
     * As with any android.widget.Filter, performFiltering runs on a background thread and
     * publishResults runs on the UI thread.
     */
    public class ClipFilter extends Filter {
        /**
         * Type restriction read by each filter run. NONE allows every clip type; any other value
         * keeps only clips of that type, so set it before calling filter.
         */
        public ClipItem.ClipType clipType = ClipItem.ClipType.NONE;

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is a case-insensitive substring search: "ab" keeps a clip whose text is
            // "Cab", and an empty constraint keeps every clip.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            ArrayList<ClipItem> lstFiltered = new ArrayList<>();
            // Scans the unfiltered source, which already holds the constructor's dividers.
            for (int i = 0; i < lstClipItem.size(); i++) {
                ClipItem clipItemFiltered = lstClipItem.get(i);
                // Old dividers are skipped because fresh ones are built for the result below, so a
                // day with no matching clips gets no divider.
                if (clipItemFiltered.getClipType() != ClipItem.ClipType.NONE && clipItemFiltered.getText().toLowerCase().contains(filterString)) {
                    if (clipType == ClipItem.ClipType.NONE || clipType == clipItemFiltered.getClipType())
                        lstFiltered.add(clipItemFiltered);
                }
            }

            AddDateDividersToClipList(lstFiltered);

            results.values = lstFiltered;
            results.count = lstFiltered.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The list built in performFiltering becomes the displayed list, and the whole view is
            // redrawn.
            lstClipItemFiltered = (ArrayList<ClipItem>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Walks the list and inserts a NONE-type row before each item whose date differs from the
     * previous item's date. The date is the first 10 characters of getCreatedAt, the yyyy-MM-dd
     * part of a yyyy-MM-dd HH:mm stamp. Clips must already be grouped by day, or a day appears
     * under several dividers.
     */
    private void AddDateDividersToClipList(ArrayList<ClipItem> _lstClipItem) {
        // A getCreatedAt shorter than 10 characters throws and stops insertion, leaving the
        // dividers added so far.
        try {
            String prevDate = "";
            String curDate = "";

            for (int i = 0; i < _lstClipItem.size(); i++) {
                curDate = _lstClipItem.get(i).getCreatedAt().substring(0, 10);
                if (!curDate.equals(prevDate)) {
                    // Trace: clips a and b fall on one day and c on the next. At i=0 a divider
                    // goes in before a, and the loop moves to i=2, which is b with the same date,
                    // so nothing is added. At i=3, c gets a new divider, and the list ends as
                    // divider, a, b, divider, c.
                    _lstClipItem.add(i, new ClipItem(0, "", 0, "", "", ClipItem.ClipType.NONE, "", "", curDate, "", 0, 0));
                    prevDate = curDate;
                    //Because of adding a new date item, increase index by one.
                    i++;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Holds the views of one inflated row. Being an inner class, it reads the adapter's typefaces,
     * which the adapter constructor has already loaded.
     */
    public class ClipItemViewHolder extends RecyclerView.ViewHolder {

        private ViewSwitcher viewSwitcher;
        private ImageView imgContentPhoto;
        private ImageView imgContentOverflow;
        private View vwContentIndicator;
        private TextView txtContentName;
        private TextView txtContentInfo;
        private TextView txtContentDateDivider;
        private LinearLayout llFragmentContentItem;

        public ClipItemViewHolder(View itemView) {
            super(itemView);

            viewSwitcher = (ViewSwitcher) itemView.findViewById(R.id.viewSwitcher);
            imgContentPhoto = (ImageView) itemView.findViewById(R.id.imgContentPhoto);
            imgContentOverflow = (ImageView) itemView.findViewById(R.id.imgContentOverflow);
            vwContentIndicator = itemView.findViewById(R.id.vwContentIndicator);
            txtContentName = (TextView) itemView.findViewById(R.id.txtContentName);
            txtContentInfo = (TextView) itemView.findViewById(R.id.txtContentInfo);
            txtContentDateDivider = (TextView) itemView.findViewById(R.id.txtContentDateDivider);

            txtContentName.setTypeface(latoLight);
            txtContentInfo.setTypeface(latoLight);
            txtContentDateDivider.setTypeface(latoLight);

            llFragmentContentItem = (LinearLayout) itemView.findViewById(R.id.llFragmentContentItem);
        }
    }
}
