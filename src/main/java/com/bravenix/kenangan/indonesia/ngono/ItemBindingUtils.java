/*
 * Defines how a dashboard tile's binding is made, without attaching it to the parent, and then
 * filled with a title and aspect ratio.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Makes the binding of one dashboard tile and fills it.
 */
public interface ItemBindingUtils {
    ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent);

    /**
     * Shows the title on the tile, and its image at the aspect ratio given as "width:height".
     */
    void bind(ViewDataBinding binding, String title, String aspectRatio);
}
