/*
 * Checks Dashboard_000's tile grid: one tile per entry in the titles array, and a click on each
 * tile starts the class at the same position in the classes array. A click past the end starts
 * nothing. The grid's span count is checked under a portrait and a landscape configuration, set
 * through Robolectric qualifiers.
 */
package com.bravenix.kenangan.indonesia.ngono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DashboardTest {
    private Dashboard_000 start() {
        return Robolectric.buildActivity(Dashboard_000.class).setup().get();
    }

    @Test
    public void showsATitledTilePerEntryAndStartsItsClass() {
        Dashboard_000 dashboard = start();
        String[] titles = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView recycler = (RecyclerView) dashboard.findViewById(R.id.recycler);
        // Measuring and laying out in a tall 1080 by 20000 box makes the recycler bind tile views.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 20000);
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        // The first and last positions cover both ends of the list.
        for (int position : new int[] {0, titles.length - 1}) {
            recycler.scrollToPosition(position);
            // Laid out again after the scroll, so a view holder exists for that position.
            recycler.layout(0, 0, 1080, 20000);
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
            assertEquals(titles[position], ((TextView) holder.itemView.findViewById(R.id.item_title)).getText().toString());
            holder.itemView.performClick();
            Intent started = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(classes[position], started.getComponent().getClassName());
        }
    }

    @Test
    public void aPositionPastTheEndStartsNothing() {
        Dashboard_000 dashboard = start();
        int count = dashboard.getResources().getStringArray(R.array.activity_000_classes).length;
        // Position count is one past the last valid index.
        dashboard.onItemClick(null, count, count, null);
        assertNull(shadowOf(dashboard).getNextStartedActivity());
    }

    /**
     * A new dashboard for each call, so it reads the qualifiers that are current at that moment.
     */
    private int spanCount() {
        return ((GridLayoutManager) ((RecyclerView) start().findViewById(R.id.recycler))
                .getLayoutManager()).getSpanCount();
    }

    @Test
    public void theSpanCountFollowsTheLayoutHooks() {
        // Portrait, 411dp: two tiles of 180dp fit, but the minimum is 4.
        assertEquals(4, spanCount());
        // Landscape, 1100dp: six fit, but landscape allows at most 5.
        RuntimeEnvironment.setQualifiers("w1100dp-h800dp-land");
        assertEquals(5, spanCount());
    }
}
