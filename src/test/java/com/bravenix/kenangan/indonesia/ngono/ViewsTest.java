/*
 * Checks two custom views inside a plain Activity. The first is AspectRatioImageView, sizing a
 * 200x100 drawable under different flag attributes, measure specs and an ancestor cap. The second
 * is DetachingRecyclerView, which lets go of its adapter when it is removed from an attached
 * parent. Each view is built directly from a Robolectric attribute set rather than inflated from a
 * layout.
 */
package com.bravenix.kenangan.indonesia.ngono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit creates a new instance for each test, so every test gets its own freshly set up
     * Activity as the views' context.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** An AspectRatioImageView from attributes, showing a 200x100 drawable. */
    private AspectRatioImageView image(AttributeSet attrs) {
        // Every test image has the same 2:1 intrinsic ratio, so every expected size below is 2:1
        // as well.
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * Shorthand for MeasureSpec.makeMeasureSpec; mode is EXACTLY, AT_MOST or UNSPECIFIED.
     */
    private static int spec(int size, int mode) {
        return MeasureSpec.makeMeasureSpec(size, mode);
    }

    @Test
    public void aspectRatioImageViewDerivesOneSideOrFitsBoth() {
        // Flag 1 with an exact width of 300: the height follows as 300 * 100 / 200 = 150, and the
        // 1000 AT_MOST height limit does not come into play.
        AspectRatioImageView heightByWidth = image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.flag, "1").build());
        heightByWidth.measure(spec(300, MeasureSpec.EXACTLY), spec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, heightByWidth.getMeasuredWidth());
        assertEquals(150, heightByWidth.getMeasuredHeight());

        // Flag 2 with an exact height of 150: the width follows as 150 * 200 / 100 = 300, well
        // under the 1000 AT_MOST width limit.
        AspectRatioImageView widthByHeight = image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.flag, "2").build());
        widthByHeight.measure(spec(1000, MeasureSpec.AT_MOST), spec(150, MeasureSpec.EXACTLY));
        assertEquals(300, widthByHeight.getMeasuredWidth());
        assertEquals(150, widthByHeight.getMeasuredHeight());

        // Flag 3 with both sides AT_MOST 300: a width of 300 gives a height of 150, which fits
        // under 300, so the result is 300x150.
        AspectRatioImageView fit = image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.flag, "3").build());
        fit.measure(spec(300, MeasureSpec.AT_MOST), spec(300, MeasureSpec.AT_MOST));
        assertEquals(300, fit.getMeasuredWidth());
        assertEquals(150, fit.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.custom);
        // The ancestor is never measured, so its 400x400 exists only as layout params. The middle
        // frame sits in between, so the view's direct parent is not the view named by
        // parentViewId.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout middle = new FrameLayout(activity);
        ancestor.addView(middle);
        AspectRatioImageView view = image(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.flag, "3")
                .addAttribute(R.attr.parentViewId, "@android:id/custom")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        middle.addView(view);
        // Both 500 AT_MOST limits are looser than the cap, so any smaller size must come from the
        // ancestor.
        view.measure(spec(500, MeasureSpec.AT_MOST), spec(500, MeasureSpec.AT_MOST));
        // Width capped at 400 * 0.5 = 200, height at 400: the 200x100 drawable fits at scale 1.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterOnDetach() {
        FrameLayout root = new FrameLayout(activity);
        // Setting the root as the content view attaches it to the window. Adding the recycler then
        // attaches it too, and removing it triggers the detach.
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // A one-item adapter is enough here. Its rows stay empty because the test only checks the
        // adapter reference.
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        root.addView(recycler);
        assertNotNull(recycler.getAdapter());
        root.removeView(recycler);
        // The adapter is expected to be null right after removal, with no layout pass or looper
        // idle in between.
        assertNull(recycler.getAdapter());
    }
}
