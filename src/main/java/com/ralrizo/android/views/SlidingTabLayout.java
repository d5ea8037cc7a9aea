package com.ralrizo.android.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * To be used with ViewPager to provide a tab indicator component.
 * <p/>
 * To use the component, simply add it to your view hierarchy. Then in your
 * {@link android.app.Activity} or {@link android.support.v4.app.Fragment} call
 * {@link #setViewPager(android.support.v4.view.ViewPager)} providing it the ViewPager this layout is being used for.
 * <p/>
 * The colors can be customized in two ways. The first and simplest is to provide an array of colors
 * via {@link #setSelectedIndicatorColors(int...)}. The
 * alternative is via a {@link TabColorizer} set with {@link #setCustomTabColorizer(TabColorizer)}.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	/**
	 * Distributes the available space evenly amongst the tabs.
	 */
	private boolean distributeEvenly;

	/**
	 * The View providing the tabs.
	 */
	final TabStrip tabStrip;

	private int tabLayoutResId;
	private int tabTitleResId;

	private int titleOffset;

	ViewPager viewPager;
	ViewPager.OnPageChangeListener pageChangeListener;

	private SparseArray tabContentDescriptions = new SparseArray();

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		// This is the only child of the scroll view; a HorizontalScrollView accepts a single
		// direct child.
		super(context, attrs, defStyle);

		// Disable the Scroll Bar
		setHorizontalScrollBarEnabled(false);
		// Make sure that the Tab Strips fills this View
		setFillViewport(true);

		// Converted to pixels once here. For example, 24 dp at density 2.0 gives 48 px.
		titleOffset =
				(int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

		tabStrip = new TabStrip(context);
		tabStrip.setLayoutListener(new TabStripLayoutListener(this));
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Set the custom {@link TabColorizer} to be used.
	 * <p/>
	 * If you only require simple custmisation then you can use
	 * {@link #setSelectedIndicatorColors(int...)} to achieve
	 * similar effects.
	 */
	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		tabStrip.setCustomTabColorizer(tabColorizer);
	}

	/**
	 * Read only while tabs are being built, so it must be set before setViewPager to take effect.
	 */
	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	/**
	 * Sets the colors to be used for indicating the selected tab. These colors are treated as a
	 * circular array. Providing one color will mean that all tabs are indicated with the same color.
	 */
	public void setSelectedIndicatorColors(int... colors) {
		tabStrip.setSelectedIndicatorColors(colors);
	}

	/**
	 * Set the {@link ViewPager.OnPageChangeListener}.
	 * When using {@link SlidingTabLayout} you are required to set any {@link ViewPager.OnPageChangeListener}
	 * through this method. This is so that the layout can update it's scroll position correctly.
	 *
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		// This is only stored here. setViewPager installs its own listener on the pager, so
		// outside listeners must be passed through this method.
		pageChangeListener = listener;
	}

	/**
	 * Set the {@link ViewPager} to use when setting up the tabs.
	 *
	 * @param viewPager the ViewPager
	 */
	public void setViewPager(ViewPager viewPager) {
		// Old tabs are removed first, so calling this again does not duplicate them. A null pager
		// leaves the strip empty.
		tabStrip.removeAllViews();

		this.viewPager = viewPager;

		if (viewPager != null) {
			viewPager.setOnPageChangeListener(new PageChangeListener(this));
			populateTabStrip();
		}
	}

	/**
	 * Create a default view to be used for tabs. This is called if no custom tab layout is set.
	 */
	protected TextView createDefaultTabView(Context context) {
		TextView textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setLayoutParams(
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

		TypedValue outValue = new TypedValue();
		getContext().getTheme()
				.resolveAttribute(android.R.attr.selectableItemBackground,
						outValue,
						true
				);
		textView.setBackgroundResource(outValue.resourceId);

		// For example, 16 dp at density 1.5 gives 24 px of padding on every side.
		int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
		textView.setPadding(padding, padding, padding, padding);

		return textView;
	}

	private void populateTabStrip() {
		// The pager must already have an adapter, because one tab is built for each page.
		final PagerAdapter adapter = viewPager.getAdapter();
		final TabClickListener tabClickListener = new TabClickListener(this);

		for (int i = 0; i < adapter.getCount(); i++) {
			View tabView = null;
			TextView tabTitleView = null;

			// A custom layout is used only when a layout id is set; its title view is looked up by
			// tabTitleResId.
			if (tabLayoutResId != 0) {
				// If there is a custom tab view layout id set, try and inflate it
				tabView =
						LayoutInflater.from(getContext()).inflate(tabLayoutResId, tabStrip, false);
				tabTitleView = (TextView) tabView.findViewById(tabTitleResId);
			}

			if (tabView == null) {
				tabView = createDefaultTabView(getContext());
			}

			// Falls back to the tab view itself when no title view was found and the tab is a
			// TextView.
			if (tabTitleView == null && TextView.class
					.isInstance(tabView)) {
				tabTitleView = (TextView) tabView;
			}

			if (distributeEvenly) {
				// Zero width with weight 1 gives every tab an equal share of the strip. This
				// requires LinearLayout params.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
				lp.width = 0;
				lp.weight = 1;
			}

			tabTitleView.setText(adapter.getPageTitle(i));
			tabView.setOnClickListener(tabClickListener);
			// Descriptions are keyed by page position. Positions without an entry get none.
			String desc = (String) tabContentDescriptions.get(i, null);
			if (desc != null) {
				tabView.setContentDescription(desc);
			}

			tabStrip.addView(tabView);
			// Only the pager's current page starts out selected.
			if (i == viewPager.getCurrentItem()) {
				tabView.setSelected(true);
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (viewPager != null) {
			// Scrolls to the current tab once the view is attached, so the selected tab is in view
			// on first display.
			scrollToTab(viewPager.getCurrentItem(), 0);
		}
	}

	final void scrollToTab(int tabIndex, int positionOffset) {
		final int tabStripChildCount = tabStrip.getChildCount();
		// Out-of-range indexes and an empty strip are ignored instead of causing a failure.
		if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
			return;
		}

		View selectedChild = tabStrip.getChildAt(tabIndex);
		if (selectedChild != null) {
			int targetScrollX = selectedChild.getLeft() + positionOffset;

			// The first tab at rest stays flush left; every other position keeps titleOffset in
			// front. For example, a tab left edge of 300 with offset 0 and titleOffset 48 scrolls
			// to 252.
			if (tabIndex > 0 || positionOffset > 0) {
				// If we're not at the first child and are mid-scroll, make sure we obey the offset
				targetScrollX -= titleOffset;
			}

			scrollTo(targetScrollX, 0);
		}
	}

	/**
	 * The text size to use for the tab text in SP.
	 */
	private static final float TEXT_SIZE_SP = 12;

	/**
	 * Padding used for tab views in the the form of density independent pixels.
	 */
	private static final int TAB_VIEW_PADDING_DIPS = 16;

	/**
	 * Scroll offset kept before the selected tab, in density independent pixels.
	 */
	private static final int TITLE_OFFSET_DIPS = 24;
}
