/*
 * Activity for a root dashboard grid. It hands fixed layout, decoration, analytics and ad settings
 * to DashboardActivity through overrides, and it handles item clicks. A click looks up the target
 * class by position in the activity_000_classes array. When ads are enabled, it also names the
 * tapped card's views and pairs them with transition names picked from the target theme's app bar
 * layout. It then starts the target through ActivityLauncher and clears the static
 * NavigationState.
 */
package com.bravenix.kenangan.indonesia.ngono;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.databinding.ViewDataBinding;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravenix.kenangan.indonesia.ngono.databinding.DashboardItemBinding;

import java.util.ArrayList;
import java.util.List;

public class Dashboard_000 extends DashboardActivity implements OnItemClickListener, ItemBindingProvider {
    private static final boolean rootDashboard = true;

    /**
     * Static, so one instance is shared by every Dashboard_000 and outlives activity recreation;
     * getItemBindingUtils creates it on its first call.
     */
    private static DashboardItemBindingUtils itemBindingUtils;
    private boolean showBanner = true;
    private boolean ready = true;

    private static AndromoActivity.ActivityHelper activityHelper
            = new AndromoActivity.ActivityHelper();

    /**
     * FLAG_ACTIVITY_CLEAR_TOP clears every activity above an existing Dashboard_000 in the task,
     * so the dashboard comes back to the top instead of sitting under them.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, Dashboard_000.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    // Releases background drawable callbacks and removes child views recursively
    private void unbindDrawables(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                view.getBackground().setCallback(null);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                // Each child is unbound before removeAllViews, because once removed the children
                // can no longer be reached through getChildAt; clearing the background callback
                // drops the drawable's reference to its view.
                for (int i = 0; i < group.getChildCount(); i++) {
                    unbindDrawables(group.getChildAt(i));
                }
                group.removeAllViews();
            }
        }
    }

    @Override
    protected DashboardAdapter createAdapter() {
        // This activity fills two arguments because it implements both OnItemClickListener and
        // ItemBindingProvider.
        return new DashboardAdapter(this, this, "16:9");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Dashboard_000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected int getBackgroundImageDrawableId() {
        return 0;
    }

    @Override
    protected boolean getBackgroundImageEnabled() {
        return false;
    }

    public DashboardItemBinding getBinding(ViewDataBinding binding) {
        return DashboardItemBinding.class.cast(binding);
    }

    @Override
    public String[] getClassNamesArray(Context context) {
        // Reads the same array that getParentClassNamesArray and onItemClick use, but through the
        // caller's Context resources rather than this activity's.
        return context.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected float getDecorationSize() {
        return 4.0f;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtils == null) {
            itemBindingUtils = new DashboardItemBindingUtils();
        }

        return itemBindingUtils;
    }

    /**
     * The grid values are fixed: 4 columns and 4 minimum spans, at most 4 spans in portrait and 5
     * in landscape, 180 as minimum span size and 0 as maximum.
     */
    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    public Class<DashboardItemBinding> getItemBindingClass() {
        return DashboardItemBinding.class;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0.0f;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180.0f;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getShowAdsOnDashboard() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isHiddenActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // In this class rootDashboard is true, so the left operand is false, activityHelper is
        // never asked and the result is false.
        return !isRootDashboard() && activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isRootDashboard() {
        return rootDashboard;
    }

    @Override
    protected boolean isShareActionEnabled() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the toolbar titles
        setToolbarTitle(R.string.Dashboard_000_activity_title);
    }

    public void onItemClick(View view, int position, long id, ViewDataBinding binding) {

        Resources res = getResources();
        // Get the titles and class names from array resources
        String[] targetTitles = res.getStringArray(R.array.activity_000_titles);
        String[] targetClasses = res.getStringArray(R.array.activity_000_classes);

        // Positions at or past the end of the classes array are ignored: with 6 classes, position
        // 6 launches nothing and leaves NavigationState untouched.
        if (position < targetClasses.length) {
            String targetClass = targetClasses[position];

            // Transition naming runs only when adsEnabled is true; otherwise the click goes
            // straight to the launch below.
            if (adsEnabled) {

                int appBarLayoutId = ThemeUtils.resolveAttr(
                        ThemeUtils.getThemeForClass(this, targetClass), R.attr.app_bar_layout);

                boolean hasToolbar = false;
                boolean titleInAppBar = true;

                // Collapsing without image gives toolbar and title in app bar; collapsing with
                // image gives toolbar only; standard without image gives title in app bar only;
                // any other layout gives neither.
                switch (appBarLayoutId) {
                    case R.layout.collapsing_app_bar_no_image:
                        hasToolbar = true;
                        break;
                    case R.layout.collapsing_app_bar_with_image:
                        hasToolbar = true;
                        titleInAppBar = false;
                        break;
                    case R.layout.standard_app_bar_no_image:
                        break;
                    default:
                        titleInAppBar = false;
                        break;
                }

                // Name the item views for the shared element transition
                DashboardItemBinding itemBinding = (DashboardItemBinding) binding;
                ConstraintLayout cardView = itemBinding.itemRoot;
                if (cardView != null) {
                    // Appending the item id keeps names unique per card, so id 7 yields
                    // item_root_7 and item_image_7.
                    ViewCompat.setTransitionName(cardView, ("item_root_" + id));
                }
                ImageView imageView = itemBinding.itemImage;
                if (imageView != null) {
                    ViewCompat.setTransitionName(imageView, ("item_image_" + id));
                }

                View statusBar = findViewById(android.R.id.statusBarBackground);
                View navigationBar = findViewById(android.R.id.navigationBarBackground);

                List<Pair<View, String>> sharedElementList = new ArrayList<>(8);
                if (imageView != null) {
                    // The image pairs with app_bar_layout when it shows a plain ColorDrawable or
                    // the title sits in the app bar; a collapsing bar with image and any other
                    // drawable pairs it with activity_image.
                    sharedElementList.add(Pair.create(imageView,
                            (imageView.getDrawable() instanceof ColorDrawable || titleInAppBar ? "app_bar_layout" : "activity_image")));
                }
                TextView textView = itemBinding.itemTitle;
                if (textView != null) {
                    ViewCompat.setTransitionName(textView, ("item_title_" + id));
                    // Both collapsing layouts pair the title with collapsing_toolbar; the others
                    // pair it with toolbar.
                    sharedElementList.add(Pair.create(textView,
                            (hasToolbar ? "collapsing_toolbar" : "toolbar")));
                }
                sharedElementList.add(Pair.create(statusBar, "android:status:background"));
                sharedElementList.add(Pair.create(navigationBar, "android:navigation:background"));
                sharedElementList.add(Pair.create(toolbar, "toolbar"));

                Pair<View, String>[] sharedElementArray = sharedElementList.toArray(new Pair[sharedElementList.size()]);

                targetClass = targetClasses[position];
            }

            // The launch happens for every in-range position, whether or not the transition step
            // above ran.
            ActivityLauncher.start(this, targetClass);

            // Reset the navigation state
            NavigationState.pending = false;
            NavigationState.count = 0;
        }

    }

    @Override
    public void onItemClick(View view, BindingViewHolder viewHolder) {
        // Takes position and id from the holder at click time and forwards them to the positional
        // handler.
        onItemClick(view, viewHolder.getAdapterPosition(), viewHolder.getItemId(), viewHolder.binding);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.material_dashboard_vertical_main);
    }
}
