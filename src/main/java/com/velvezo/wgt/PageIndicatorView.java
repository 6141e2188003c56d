/*
 * Draws one dot per page, centred in the view, with the current page's dot in the selected style.
 * Each setter triggers a redraw.
 */
package com.velvezo.wgt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.velvezo.main.R;

/**
 * 功能说明：轮播图的页码指示，每页一个圆点，当前页为选中样式
 */
public class PageIndicatorView extends View {
	private int totalPage = 0;
	private int currentPage = 0;
	private final Drawable dotSelected;
	private final Drawable dotUnselected;

	public PageIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dotSelected = context.getResources().getDrawable(R.drawable.icon_dot_selected);
		dotUnselected = context.getResources().getDrawable(R.drawable.icon_dot_unselected);
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
		invalidate();
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int size = dotUnselected.getIntrinsicWidth();
		int gap = size;
		// Every dot is as wide as the unselected drawable, and each gap is the same width, so the
		// row is (2·total−1)·size wide. Example: width 300, 5 pages, size 20 gives a 180-wide row
		// and left = 60. With zero pages nothing is drawn, and a current page outside 0..total−1
		// leaves every dot unselected.
		int left = (getWidth() - totalPage * size - (totalPage - 1) * gap) / 2;
		int top = (getHeight() - size) / 2;
		for (int i = 0; i < totalPage; i++) {
			Drawable dot = i == currentPage ? dotSelected : dotUnselected;
			dot.setBounds(left, top, left + size, top + size);
			dot.draw(canvas);
			left += size + gap;
		}
	}
}
