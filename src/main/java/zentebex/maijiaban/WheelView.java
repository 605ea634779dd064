/*
 * Draws a vertical picker over a WheelAdapter and turns drags into item changes. onTouchEvent adds
 * finger movement to scrollOffset and steps currentItem through setCurrentItem each time the
 * offset passes half a row, which notifies the listeners. onDraw paints the rows around
 * currentItem, shifted by that offset. Row height and measured size both come from the static
 * TEXT_SIZE, so changing it affects every wheel's next measure and draw.
 */
package zentebex.maijiaban;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.LinkedList;
import java.util.List;

/**
 * 滚轮：上下拖动选择适配器中的一项，中间一行是当前项，标签画在它的右边
 */
public class WheelView extends View {

	public static int TEXT_SIZE = 24;// 字号（像素），所有滚轮共用
	private static final int VISIBLE_ITEMS = 5;// 显示的行数
	private WheelAdapter adapter;
	private int currentItem = 0;
	private boolean isCyclic = false;
	private String label;
	private float lastY;
	private float scrollOffset = 0;// 当前项被拖离中间行的距离
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WheelAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// Re-applies the current index so it is wrapped or clamped to the new adapter's range,
		// notifying listeners if that moves it.
		setCurrentItem(currentItem);
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	// 超出范围时，循环滚轮绕回，否则取最近的一端
	public void setCurrentItem(int index) {
		// With no adapter or an empty one, the index is stored as given with no range check.
		// Worked case: a cyclic wheel with 12 items maps -1 to 11 and 13 to 1, and a non-cyclic
		// one maps 15 to 11.
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count > 0) {
			index = isCyclic ? (index % count + count) % count : Math.max(0, Math.min(index, count - 1));
		}
		int oldValue = currentItem;
		currentItem = index;
		// Listeners run after currentItem is updated, so getCurrentItem inside onChanged already
		// returns the new index; setting the same index notifies nobody.
		if (oldValue != index) {
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, oldValue, index);
			}
		}
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	private int getItemHeight() {
		return Math.max(TEXT_SIZE, 1) * 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width allows two spare characters beyond the widest item plus the label, each counted as
		// TEXT_SIZE pixels: widest item 4 and label 1 give 7 × 24 = 168. Height is five rows, 240
		// at size 24.
		int chars = (adapter == null ? 1 : adapter.getMaximumLength()) + (label == null ? 0 : label.length()) + 2;
		setMeasuredDimension(resolveSize(chars * TEXT_SIZE, widthMeasureSpec),
				resolveSize(getItemHeight() * VISIBLE_ITEMS, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) {
			return;
		}
		int itemHeight = getItemHeight();
		float centerX = getWidth() / 2f, centerY = getHeight() / 2f;
		paint.setTextSize(TEXT_SIZE);
		paint.setColor(Color.LTGRAY);
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, paint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paint);
		paint.setTextAlign(Paint.Align.CENTER);
		// Runs from -3 to 3, one row beyond each visible edge, so a row sliding in during a drag
		// is already drawn.
		for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
			int index = currentItem + i;
			if (isCyclic) {
				index = (index % count + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			// Adding a third of the text size lowers the baseline so the glyphs sit roughly
			// centred on the row's middle line.
			canvas.drawText(adapter.getItem(index), centerX, centerY + i * itemHeight + scrollOffset + TEXT_SIZE / 3f, paint);
		}
		if (label != null) {
			paint.setColor(Color.BLACK);
			paint.setTextAlign(Paint.Align.LEFT);
			float x = centerX + paint.measureText(adapter.getItem(currentItem)) / 2 + TEXT_SIZE / 4f;
			canvas.drawText(label, x, centerY + TEXT_SIZE / 3f, paint);
		}
	}

	// 拖动超过半行时换到上一项或下一项，松手后回到中间行
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) {
			return false;
		}
		int itemHeight = getItemHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			scrollOffset += event.getY() - lastY;
			lastY = event.getY();
			// With 48-pixel rows, dragging down to an offset of 30 selects the item before and
			// leaves -18. A non-cyclic wheel stops stepping at item 0.
			while (scrollOffset > itemHeight / 2f && (isCyclic || currentItem > 0)) {
				scrollOffset -= itemHeight;
				setCurrentItem(currentItem - 1);
			}
			while (scrollOffset < -itemHeight / 2f && (isCyclic || currentItem < count - 1)) {
				scrollOffset += itemHeight;
				setCurrentItem(currentItem + 1);
			}
			// Caps the leftover offset at half a row either way, so a non-cyclic wheel cannot be
			// dragged further past its first or last item.
			scrollOffset = Math.max(-itemHeight / 2f, Math.min(itemHeight / 2f, scrollOffset));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			scrollOffset = 0;
			break;
		}
		invalidate();
		return true;
	}
}
