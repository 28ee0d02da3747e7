package com.jalvobex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Flow layout that places children left to right and starts a new row when the next child would
 * pass the right padding.
 */
public final class TagsLayout extends ViewGroup {

	public TagsLayout(Context context) {
		super(context, null);
	}

	public TagsLayout(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public TagsLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Positions are fixed by onMeasure, so children are placed only after a measure pass.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Do nothing. Children are laid out while measuring.
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxWidth = 0;
		int horGap = DeviceUtils.dpToPx(getContext(), 7.0F);
		int verGap = DeviceUtils.dpToPx(getContext(), 7.0F);

		measureChildren(widthMeasureSpec, heightMeasureSpec);

		int defSize = 0;
		// Right edge for placement: the width the spec offers (EXACTLY or AT_MOST). With an
		// UNSPECIFIED width spec of size 0, every child wraps onto its own row.
		int w = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();

		int startLeftPadding = getPaddingLeft();
		int rowRight = startLeftPadding;
		int currentRowTop = getPaddingTop();
		int rowHeight = 0;
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = getChildAt(i);

			if (view.getVisibility() != GONE) {
				int childWidth = view.getMeasuredWidth();
				int childHeight = view.getMeasuredHeight();

				// wrap to the next row when the child does not fit
				if (rowRight + childWidth > w) {
					rowRight = startLeftPadding;
					currentRowTop += rowHeight + verGap;
					rowHeight = 0;
				}

				view.layout(rowRight, currentRowTop, rowRight + childWidth, currentRowTop + childHeight);

				rowHeight = Math.max(rowHeight, childHeight);
				rowRight += childWidth + horGap;
				// maxWidth includes the left padding and the trailing gap but not the right
				// padding. For example, children 50 and 60 wide with 7 px gaps give 124.
				maxWidth = Math.max(maxWidth, rowRight);
			}
		}

		// The height is the last row's top plus that row's tallest child plus the bottom padding.
		setMeasuredDimension(
				resolveSize(maxWidth, widthMeasureSpec),
				resolveSize(rowHeight + currentRowTop + getPaddingBottom(), heightMeasureSpec)
				);
	}

	int rowLeft = 0, RowCount = 0, rowTop = 0, rowMaxWidth = 0, ColumnGap = 0, sizeHeight = 0, HasWrapped = 0;
	String TAG = "TagsLayout";
}
