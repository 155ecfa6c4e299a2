/*
 * Shows a list of ClipItem in a RecyclerView through FragmentContentsAdapter, or a "no clip item"
 * text when there is nothing to show. The list comes from the constructor and is read once, in
 * onCreateView, which also creates the adapter only when the list has items. getFragmentAdapter
 * therefore returns null before the view exists, and also when the list was null or empty.
 */
package com.selmerex.android.adapters;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmerex.android.R;
import com.selmerex.android.db.ClipItem;

import java.util.ArrayList;

public class ClipItemsFragment extends Fragment {
    private RecyclerView recyclerView;
    private TextView txtNoClipItemFound;
    /**
     * Public, so it can be set before the view is created; onCreateView reads it only once.
     */
    public ArrayList<ClipItem> lstClipItem = null;
    private FragmentContentsAdapter fragmentContentsAdapter;

    /**
     * Used when the system restores the fragment; the activity then shows its clips again.
     */
    public ClipItemsFragment() {
    }

    /**
     * The list is stored as given, not copied.
     */
    public ClipItemsFragment(ArrayList<ClipItem> _lstClipItem) {
        this.lstClipItem = _lstClipItem;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragmentcontent, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rsvRecyclerView);
        txtNoClipItemFound=(TextView) view.findViewById(R.id.txtNoClipItemFound);
        // Both a null list and a list of size 0 take the empty branch, which hides the
        // RecyclerView and leaves no adapter.
        if(lstClipItem!=null && lstClipItem.size()>0){
            recyclerView.setVisibility(View.VISIBLE);
            txtNoClipItemFound.setVisibility(View.GONE);
            fragmentContentsAdapter = new FragmentContentsAdapter(getActivity(), lstClipItem);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(fragmentContentsAdapter);
        }else{
            recyclerView.setVisibility(View.GONE);
            txtNoClipItemFound.setVisibility(View.VISIBLE);
        }
        return view;
    }

    /**
     * Null until onCreateView has run with a non-empty list.
     */
    public FragmentContentsAdapter getFragmentAdapter(){
        return this.fragmentContentsAdapter;
    }
}
