/*
 * Adapts a title array to grid tiles. Inflating and filling each tile is delegated to the
 * ItemBindingUtils that the provider returns each time. Each row's click listener hands the view
 * and its holder to the listener, so the listener can read the clicked position.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v7.widget.RecyclerView;

/**
 * The dashboard's tiles, one per title; a click goes to the OnItemClickListener.
 */
public class DashboardAdapter extends RecyclerView.Adapter<BindingViewHolder> {
    private final OnItemClickListener listener;
    private final ItemBindingProvider provider;
    private final String aspectRatio;
    private String[] titles = new String[0];

    public DashboardAdapter(OnItemClickListener listener, ItemBindingProvider provider, String aspectRatio) {
        this.listener = listener;
        this.provider = provider;
        this.aspectRatio = aspectRatio;
        // Ids equal positions, so they stay stable only while the titles keep their order.
        setHasStableIds(true);
    }

    public void setTitles(String[] titles) {
        // The array is kept as given, and the whole grid is redrawn.
        this.titles = titles;
        notifyDataSetChanged();
    }

    @Override
    public BindingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final BindingViewHolder holder = new BindingViewHolder(
                provider.getItemBindingUtils().inflate(LayoutInflater.from(parent.getContext()), parent));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The holder is passed rather than a position so the listener can read the
                // position when the click happens, after any rebinding.
                listener.onItemClick(view, holder);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(BindingViewHolder holder, int position) {
        provider.getItemBindingUtils().bind(holder.binding, titles[position], aspectRatio);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }
}
