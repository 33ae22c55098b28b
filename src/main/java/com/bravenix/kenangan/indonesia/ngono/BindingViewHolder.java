/*
 * Pairs a grid row with the data binding of its views, so the row's views can be refilled from
 * that same binding whenever the row is reused.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/**
 * A row of a RecyclerView, holding the binding of its views.
 */
public class BindingViewHolder extends RecyclerView.ViewHolder {
    public final ViewDataBinding binding;

    public BindingViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}
