/*
 * Wraps an inflated dashboard tile, so callers reach its root, image and title views through
 * fields instead of repeated lookups. inflate is the only way to build one, and the constructor
 * casts the root and finds the children once. Every data-binding override does nothing, so the
 * binding never schedules or runs any bindings.
 */
package com.bravenix.kenangan.indonesia.ngono.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravenix.kenangan.indonesia.ngono.AspectRatioImageView;
import com.bravenix.kenangan.indonesia.ngono.R;

/**
 * The binding of one dashboard tile (layout dashboard_item), written by hand: it binds no
 * variables, it only holds the tile's views.
 */
public class DashboardItemBinding extends ViewDataBinding {
    public final ConstraintLayout itemRoot;
    public final AspectRatioImageView itemImage;
    public final TextView itemTitle;

    private DashboardItemBinding(View root) {
        // Passes no DataBindingComponent and zero observable fields, which matches onFieldChange
        // always returning false.
        super(null, root, 0);
        itemRoot = (ConstraintLayout) root;
        // findViewById returns null when the inflated layout lacks that id, and casting null
        // succeeds, so a missing view shows up later as a null field rather than here.
        itemImage = (AspectRatioImageView) root.findViewById(R.id.item_image);
        itemTitle = (TextView) root.findViewById(R.id.item_title);
    }

    public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new DashboardItemBinding(inflater.inflate(R.layout.dashboard_item, parent, attachToParent));
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
