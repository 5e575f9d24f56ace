/*
 * Binds a list of entry log items into rows inflated from fragment_entrylog, showing each item's
 * startTime and content, and reports a tapped row's item to the listener. The list is held by
 * reference, so the adapter shows whatever that list holds when RecyclerView next asks for the
 * count and binds rows.
 */
package com.raltenex.light;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltenex.R;
import com.raltenex.light.model.EntryLog;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that displays {@link EntryLog.EntryItem}s and reports clicks
 * to an {@link EntryLogListFragment.OnListFragmentInteractionListener}.
 */
public class EntryLogAdapter extends RecyclerView.Adapter<EntryLogAdapter.EntryViewHolder> {

    private final List<EntryLog.EntryItem> entries;
    /**
     * May be null; taps are then ignored.
     */
    private final EntryLogListFragment.OnListFragmentInteractionListener listener;

    public EntryLogAdapter(List<EntryLog.EntryItem> items, EntryLogListFragment.OnListFragmentInteractionListener listener) {
        entries = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public EntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_entrylog, parent, false);
        return new EntryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final EntryViewHolder holder, int position) {
        // The item is stored on the holder so the click listener, set again on each bind, reports
        // the item bound at click time rather than a captured position; after a holder is reused
        // for row 5, a tap reports row 5's item.
        holder.entry = entries.get(position);
        holder.idText.setText(entries.get(position).startTime);
        holder.contentText.setText(entries.get(position).content);

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    listener.onEntryLogSelected(holder.entry);
                }
            }
        });

    }





    /******************
     * VIEWHOLDER HERE
     ******************/
    public class EntryViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final TextView idText;
        public final TextView contentText;
        public EntryLog.EntryItem entry;

        public EntryViewHolder(View view) {
            // Views are looked up once per holder, so each bind only sets text.
            super(view);
            rootView = view;
            idText = (TextView) view.findViewById(R.id.id);
            contentText = (TextView) view.findViewById(R.id.content);
        }

        @Override
        public String toString() {
            // Appends the content text in quotes to the default description.
            return super.toString() + " '" + contentText.getText() + "'";
        }
    }
}
