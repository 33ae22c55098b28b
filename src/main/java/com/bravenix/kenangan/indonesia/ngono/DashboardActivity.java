/*
 * Builds a grid screen of tiles entirely from abstract hooks that a subclass supplies. onCreate
 * sets the background, then sets up a GridLayoutManager whose span count comes from getSpanCount
 * and whose direction comes from getLayoutStyle. It adds optional spacing and attaches the adapter
 * from createAdapter, giving it one title per class name. Ads are loaded when the subclass asks
 * for them. The options menu is delegated to the inherited three-argument overload together with
 * the share flag.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Arrays;

/**
 * A screen of tiles in a grid. The subclass's hooks give the grid's layout, its decoration and
 * background, ads, the share action and the parent navigation.
 */
public abstract class DashboardActivity extends AndromoActivity {
    protected RecyclerView recyclerView;

    protected abstract DashboardAdapter createAdapter();

    protected abstract int getBackgroundImageDrawableId();

    protected abstract boolean getBackgroundImageEnabled();

    /**
     * The classes the tiles start, one per tile.
     */
    public abstract String[] getClassNamesArray(Context context);

    protected abstract float getDecorationSize();

    /**
     * 1 spaces the tiles by getDecorationSize dp; any other type adds no decoration.
     */
    protected abstract int getDecorationType();

    protected abstract int getLayoutColumns();

    /**
     * Whether the span count follows the screen width (getLayoutMinSpanSize and
     * getLayoutMaxSpanSize, in dp per tile) instead of getLayoutColumns.
     */
    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract float getLayoutMinSpanSize();

    protected abstract int getLayoutMinSpans();

    /**
     * 0 scrolls the grid vertically, any other style horizontally.
     */
    protected abstract int getLayoutStyle();

    protected abstract boolean getShowAdsOnDashboard();

    protected abstract boolean isHiddenActivity();

    protected abstract boolean isRootDashboard();

    protected abstract boolean isShareActionEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records the subclass's ad choice before the layout is built, and the same flag decides
        // the ad load at the end of onCreate.
        adsEnabled = getShowAdsOnDashboard();
        // A drawable id of 0 means no image, so the window keeps its default background.
        if (getBackgroundImageEnabled() && getBackgroundImageDrawableId() != 0) {
            getWindow().setBackgroundDrawableResource(getBackgroundImageDrawableId());
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(this, getSpanCount(),
                getLayoutStyle() == 0 ? GridLayoutManager.VERTICAL : GridLayoutManager.HORIZONTAL, false));
        if (getDecorationType() == 1) {
            // Converts dp to pixels for this display. For example, 4 dp at density 2.0 becomes 8
            // px.
            final int space = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    getDecorationSize(), getResources().getDisplayMetrics());
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // Every side of every tile gets the space, so neighbouring tiles end up two
                    // spaces apart while the grid's outer edges get one. With 8 px, that is 16 px
                    // between tiles.
                    outRect.set(space, space, space, space);
                }
            });
        }
        // Each title is shown on a tile in the position order of getClassNamesArray, and the
        // adapter uses that position as the tile's id.
        DashboardAdapter adapter = createAdapter();
        // One tile per class, titled from the dashboard's titles array.
        adapter.setTitles(Arrays.copyOf(getResources().getStringArray(R.array.activity_000_titles),
                getClassNamesArray(this).length));
        recyclerView.setAdapter(adapter);
        if (adsEnabled) {
            AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
    }

    /**
     * getLayoutColumns, or as many tiles as fit the width at the natural span sizes, kept between
     * getLayoutMinSpans and the maximum for the orientation.
     */
    protected int getSpanCount() {
        Configuration config = getResources().getConfiguration();
        // The ceiling depends on the orientation at creation time, so a rotation that recreates
        // the activity recomputes it.
        int maxSpans = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
        int spans = getLayoutColumns();
        if (getLayoutMatchNaturalSpanSize()) {
            // A minimum tile width caps how many tiles fit. For example, 411 dp / 120 dp gives 3
            // spans.
            if (getLayoutMinSpanSize() > 0) {
                spans = (int) (config.screenWidthDp / getLayoutMinSpanSize());
            }
            if (getLayoutMaxSpanSize() > 0) {
                // A maximum tile width raises the count when tiles would be too wide. For example,
                // ceil(411 / 200) = 3, so the count stays 3.
                spans = Math.max(spans, (int) Math.ceil(config.screenWidthDp / getLayoutMaxSpanSize()));
            }
        }
        // Clamps to [min, max], with the minimum winning if it exceeds the maximum. For example,
        // with min 2 and portrait max 4, the 3 spans above stay 3, while a wide screen giving 7
        // drops to 4.
        return Math.max(getLayoutMinSpans(), Math.min(maxSpans, spans));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Passes the subclass's share choice to the inherited overload, which builds the menu.
        return onCreateOptionsMenu(getMenuInflater(), menu, isShareActionEnabled());
    }
}
