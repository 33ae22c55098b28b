/*
 * Supplies the dashboard_item layout for dashboard tiles. bind casts the binding it gets back to
 * that layout's class, so it expects only bindings made by inflate here. It sets the title,
 * applies the aspect ratio as the image's ConstraintLayout dimension ratio, and loads the same
 * tile drawable through Glide.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bravenix.kenangan.indonesia.ngono.databinding.DashboardItemBinding;
import com.bumptech.glide.Glide;

/**
 * Makes and fills the tiles of the dashboard (layout dashboard_item).
 */
public class DashboardItemBindingUtils implements ItemBindingUtils {
    @Override
    public ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        // Not attached here, because the RecyclerView attaches each row itself.
        return DashboardItemBinding.inflate(inflater, parent, false);
    }

    @Override
    public void bind(ViewDataBinding binding, String title, String aspectRatio) {
        DashboardItemBinding item = (DashboardItemBinding) binding;
        item.itemTitle.setText(title);
        ((ConstraintLayout.LayoutParams) item.itemImage.getLayoutParams()).dimensionRatio = aspectRatio;
        Glide.with(item.itemImage.getContext()).load(R.drawable.dashboard_tile).into(item.itemImage);
    }
}
