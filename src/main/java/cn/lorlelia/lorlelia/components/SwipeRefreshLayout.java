/*
 * Frame layout that watches touches on their way to its first child. A long pull down while the
 * child is at its top triggers a refresh, and a short push up while it is at its bottom triggers a
 * load. Each trigger sets its flag and calls its listener. The flag stays set, blocking any
 * further trigger and drawing a colored bar, until the caller clears it with setRefreshing(false)
 * or setLoading(false).
 */
package cn.lorlelia.lorlelia.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 下拉刷新、上拉加载更多控件, 包含一个可滚动的子控件(ScrollView / ListView)
 *
 */
public class SwipeRefreshLayout extends FrameLayout {

	/**
	 * 下拉刷新监听
	 */
	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * 加载更多监听
	 */
	public interface OnLoadListener {
		void onLoad();
	}

	private OnRefreshListener refreshListener;
	private OnLoadListener loadListener;
	private boolean refreshing;
	private boolean loading;
	/**
	 * Empty until setColor is called; while it is empty, no bar is drawn.
	 */
	private int[] colors = {};
	private Paint paint = new Paint();
	private float density;
	private float downY;
	private boolean atTop;

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void setOnLoadListener(OnLoadListener listener) {
		loadListener = listener;
	}

	/**
	 * 设置进度条颜色
	 * @param colorResIds 颜色资源
	 */
	public void setColor(int... colorResIds) {
		// Turns resource IDs into actual color values once, so drawing does not look them up
		// again.
		colors = new int[colorResIds.length];
		for (int i = 0; i < colorResIds.length; i++) {
			colors[i] = getResources().getColor(colorResIds[i]);
		}
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		invalidate();
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
		invalidate();
	}

	/**
	 * 在顶部下拉超过64dp松开时刷新; 在底部上拉松开时加载更多
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The layout needs at least one child, and the first child is the scrolling content.
		View child = getChildAt(0);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			// Whether the child was at its top is taken at touch down, so a drag that starts
			// mid-list never refreshes.
			atTop = !child.canScrollVertically(-1);
			break;
		case MotionEvent.ACTION_UP:
			// Only the distance between down and up counts; the path in between is ignored.
			float dy = ev.getY() - downY;
			if (refreshing || loading) {
				break;
			}
			// Worked: at density 2 the pull must exceed 128 pixels, and at density 1.5 it must
			// exceed 96.
			if (atTop && dy > 64 * density && refreshListener != null) {
				setRefreshing(true);
				refreshListener.onRefresh();
			} else if (dy < -8 * density && !child.canScrollVertically(1) && loadListener != null) {
				setLoading(true);
				loadListener.onLoad();
			}
			break;
		}
		// Events always go on to the child, so its normal scrolling keeps working.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if ((refreshing || loading) && colors.length > 0) {
			int height = (int) (4 * density);
			// The bar is 4dp tall. It sits at the top while refreshing and at the bottom while
			// loading, and refreshing wins if both flags are set.
			int top = refreshing ? 0 : getHeight() - height;
			// Integer division splits the width: 1080 pixels and 4 colors give 270 each, while
			// 1081 pixels would leave a 1-pixel strip undrawn at the right.
			int width = getWidth() / colors.length;
			for (int i = 0; i < colors.length; i++) {
				paint.setColor(colors[i]);
				canvas.drawRect(i * width, top, (i + 1) * width, top + height, paint);
			}
		}
	}
}
