/*
 * Reveals the menu by scrolling the whole view rather than moving the children. The menu sits at
 * negative x, and openMenu and closeMenu animate the scroll position over 300 ms while
 * computeScroll applies each frame. Measure and layout read children 0 and 1, so the view needs
 * both.
 */
package zentebex.maijiaban.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 侧滑菜单：第一个子view是菜单（占本view宽度的五分之四），第二个是主界面；
 * 打开菜单时主界面向右滑开，露出左边的菜单
 */
public class SlideMenu extends ViewGroup {

	private Scroller mScroller;
	private boolean mainScreenShowing = true;

	public SlideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	public boolean isMainScreenShowing() {
		return mainScreenShowing;
	}

	public void openMenu() {
		mainScreenShowing = false;
		// A negative scroll shifts content right: at 500 pixels wide the menu is 400, scrollX
		// becomes -400, and 100 pixels of the main view stay in sight.
		smoothScrollTo(-getChildAt(0).getMeasuredWidth());
	}

	public void closeMenu() {
		mainScreenShowing = true;
		smoothScrollTo(0);
	}

	private void smoothScrollTo(int x) {
		mScroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, 300);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width * 4 / 5, MeasureSpec.EXACTLY), heightSpec);
		getChildAt(1).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
	}

	// 菜单放在左边屏幕外，主界面占满本view；大小改变时（包括首次布局）按当前状态定位
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View menu = getChildAt(0), main = getChildAt(1);
		menu.layout(-menu.getMeasuredWidth(), 0, 0, menu.getMeasuredHeight());
		main.layout(0, 0, main.getMeasuredWidth(), main.getMeasuredHeight());
		if (changed) {
			mScroller.abortAnimation();
			// Jumps without animation, so a resize does not replay the slide.
			scrollTo(mainScreenShowing ? 0 : -menu.getMeasuredWidth(), 0);
		}
	}
}
