/*
 * Pages horizontally by moving the scroll position rather than the children. onLayout places the
 * visible children one width apart, and snapToScreen starts a Scroller animation that
 * computeScroll advances frame by frame. onInterceptTouchEvent and onTouchEvent share mDownX and
 * mLastX, so a drag taken over from a child is measured from where it began.
 */
package zentebex.maijiaban.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 左右滑动翻页的容器：子view一屏一个并排摆放，手指横向滑动或snapToScreen翻页，
 * 每次翻页把页码告诉OnViewChangeListener
 */
public class MyScrollLayout extends ViewGroup {

	private Scroller mScroller;
	private int mCurScreen = 0;
	private int mTouchSlop;
	private float mDownX, mLastX;
	private OnViewChangeListener mOnViewChangeListener;

	public MyScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void SetOnViewChangeListener(OnViewChangeListener listener) {
		mOnViewChangeListener = listener;
	}

	public void snapToScreen(int whichScreen) {
		// Clamps to the visible pages, and with none the result is 0. The listener hears the
		// clamped page even when it is unchanged.
		whichScreen = Math.max(0, Math.min(whichScreen, pages() - 1));
		// Animates over 400 ms from the current position to the page's left edge; page 2 at 480
		// pixels wide ends at scrollX 960.
		mScroller.startScroll(getScrollX(), 0, whichScreen * getWidth() - getScrollX(), 0, 400);
		mCurScreen = whichScreen;
		invalidate();
		if (mOnViewChangeListener != null) {
			mOnViewChangeListener.OnViewChange(mCurScreen);
		}
	}

	/**
	 * Counts only children that are not GONE, the same ones onLayout places.
	 */
	private int pages() {
		int n = 0;
		for (int i = 0; i < getChildCount(); i++)
			n += getChildAt(i).getVisibility() == GONE ? 0 : 1;
		return n;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	// 每个子view和本view一样宽，高度取最高的子view
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec), height = 0;
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, heightMeasureSpec);
			height = Math.max(height, getChildAt(i).getMeasuredHeight());
		}
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	// 只摆可见的子view，一屏一个；大小改变时（包括首次布局）或当前页已不在时停在当前页
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l, n = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// The left edge uses n before the increment in the right edge, so the k-th visible
			// child spans k*width to (k+1)*width.
			if (child.getVisibility() != GONE)
				child.layout(n * width, 0, ++n * width, child.getMeasuredHeight());
		}
		if (changed || mCurScreen >= n) {
			mScroller.abortAnimation();
			mCurScreen = Math.max(0, Math.min(mCurScreen, n - 1));
			scrollTo(mCurScreen * width, 0);
		}
	}

	// 横向移动超过touchSlop时接管触摸，子view里的按钮仍可点击
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true cancels the child's touch and routes the rest of the gesture to
			// onTouchEvent.
			return Math.abs(ev.getX() - mDownX) > mTouchSlop;
		}
		return false;
	}

	// 跟着手指移动，松手时滑过六分之一屏就翻到下一页或上一页，否则回到本页
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.abortAnimation();
			mDownX = mLastX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			scrollBy((int) (mLastX - x), 0);
			mLastX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A sixth of the width: on a 480-pixel screen, a release more than 80 pixels left of
			// the down point goes to the next page, and snapToScreen clamps at either end.
			if (mDownX - x > getWidth() / 6) {
				snapToScreen(mCurScreen + 1);
			} else if (x - mDownX > getWidth() / 6) {
				snapToScreen(mCurScreen - 1);
			} else {
				snapToScreen(mCurScreen);
			}
			break;
		}
		return true;
	}
}
