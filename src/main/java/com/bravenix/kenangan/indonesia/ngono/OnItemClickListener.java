/*
 * A one-method callback receiving the clicked view and its BindingViewHolder.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.view.View;

/**
 * Told when a dashboard tile is clicked.
 */
public interface OnItemClickListener {
    void onItemClick(View view, BindingViewHolder viewHolder);
}
