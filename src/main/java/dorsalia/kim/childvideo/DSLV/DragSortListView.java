/*
 * Adds drag-to-reorder on top of ListView's touch handling. Both onInterceptTouchEvent and
 * onTouchEvent route events to dragTouch. On ACTION_DOWN over a data row (and its handle),
 * startDrag asks the FloatViewManager for a float view, hides the real row and takes over the
 * gesture. Later move events shift the float view, which dispatchDraw paints over the rows. Up or
 * cancel ends the drag in endDrag, which restores the row and, on up only, reports source and
 * target to the DropListener. removeItem only forwards to the RemoveListener; the list itself
 * changes only when the adapter's data does.
 */
package dorsalia.kim.childvideo.DSLV;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView whose rows can be dragged to a new position. A drag starts by touching the drag handle
 * while drag is enabled; the dragged row is drawn as a floating view
 * that follows the finger, and the DropListener is told where it was dropped.
 * Positions given to and reported by this class are adapter positions minus the header count.
 */
public class DragSortListView extends ListView {

	/**
	 * createFloatView gets a data position and may return null to refuse the drag; onDragFloatView
	 * sees the float's top-left and the finger point on every move.
	 */
	public interface FloatViewHandler {
		View createFloatView(int position);

		void onDragFloatView(View floatView, Point position, Point touch);

		void destroyFloatView(View floatView);
	}

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	/**
	 * Always the FloatViewManager built in the constructor, since it is final and has no setter.
	 */
	private final FloatViewHandler floatViewHandler;
	private DropListener dropListener;
	private RemoveListener removeListener;
	private boolean dragEnabled = false;
	private int dragHandleId = 0;

	// Drag state; floatView is non-null exactly while dragging.
	private View floatView;
	/**
	 * The source row, made invisible while its float copy is shown and made visible again in
	 * endDrag.
	 */
	private View hiddenRow;
	private int srcPos;
	/**
	 * Distance from the row's top to the finger, so the row keeps its place under the finger: a
	 * touch at y 130 on a row whose top is 100 gives 30, and a move to y 250 puts the float's top
	 * at 220.
	 */
	private int grabOffsetY;
	private final Point floatPoint = new Point();
	private final Point touchPoint = new Point();

	public DragSortListView(Context context) {
		this(context, null);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		floatViewHandler = new FloatViewManager(this);
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	public void setDragEnabled(boolean enabled) {
		dragEnabled = enabled;
	}

	/** Id of the view inside each row that starts a drag when touched; 0 means the whole row. */
	public void setDragHandleId(int id) {
		dragHandleId = id;
	}

	public void removeItem(int position) {
		if (removeListener != null) {
			removeListener.remove(position);
		}
	}

	/** Starts dragging the row at position; x and y are the touch point in list coordinates. */
	private boolean startDrag(int position, int x, int y) {
		if (!dragEnabled || floatView != null) {
			return false;
		}
		// Turns a data position into a child index: with 1 header and first visible position 0,
		// data position 2 is child 3; a row scrolled off screen gives null.
		View row = getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
		if (row == null) {
			return false;
		}
		View v = floatViewHandler.createFloatView(position);
		if (v == null) {
			return false;
		}
		floatView = v;
		srcPos = position;
		grabOffsetY = y - row.getTop();
		// Sized exactly to the row it replaces, so the float matches the hidden row.
		v.measure(MeasureSpec.makeMeasureSpec(row.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(row.getHeight(), MeasureSpec.EXACTLY));
		v.layout(0, 0, row.getWidth(), row.getHeight());
		floatPoint.set(row.getLeft(), row.getTop());
		touchPoint.set(x, y);
		hiddenRow = row;
		row.setVisibility(View.INVISIBLE);
		if (getParent() != null) {
			// A scrolling parent would otherwise take the gesture once the finger moves.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		invalidate();
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the rows, so the float view sits on top of them.
		if (floatView != null) {
			canvas.save();
			canvas.translate(floatPoint.x, floatPoint.y);
			floatView.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The event that is intercepted does not reach onTouchEvent, so it is handled here.
		return dragTouch(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return dragTouch(ev) || super.onTouchEvent(ev);
	}

	// Handles the event while dragging, or when ACTION_DOWN starts a drag.
	private boolean dragTouch(MotionEvent ev) {
		// While a drag is active every event is consumed, so ListView neither scrolls nor clicks
		// until endDrag.
		if (floatView != null || (ev.getActionMasked() == MotionEvent.ACTION_DOWN && tryStartDrag(ev))) {
			handleDragEvent(ev);
			return true;
		}
		return false;
	}

	// Starts a drag if ACTION_DOWN hits a data row (and its drag handle, if one is set).
	private boolean tryStartDrag(MotionEvent ev) {
		if (!dragEnabled) {
			return false;
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		// pointToPosition returns INVALID_POSITION (-1) off any row, which becomes negative here
		// and is rejected with header rows.
		int pos = pointToPosition(x, y) - getHeaderViewsCount();
		if (pos < 0 || pos >= getCount() - getHeaderViewsCount() - getFooterViewsCount()) {
			return false;
		}
		if (dragHandleId != 0) {
			View row = getChildAt(pos + getHeaderViewsCount() - getFirstVisiblePosition());
			View handle = row == null ? null : row.findViewById(dragHandleId);
			if (handle == null || handle.getVisibility() != View.VISIBLE) {
				return false;
			}
			Rect r = new Rect();
			handle.getDrawingRect(r);
			// getDrawingRect is in the handle's own coordinates; this shift moves it into list
			// coordinates so it can be compared with the touch point.
			offsetDescendantRectToMyCoords(handle, r);
			if (!r.contains(x, y)) {
				return false;
			}
		}
		return startDrag(pos, x, y);
	}

	private void handleDragEvent(MotionEvent ev) {
		int y = (int) ev.getY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Clamps the float inside the list: with list height 800, float height 100, grab
			// offset 30 and y 900, the top becomes 870 and is held at 700.
			int maxTop = Math.max(0, getHeight() - floatView.getHeight());
			floatPoint.y = Math.max(0, Math.min(y - grabOffsetY, maxTop));
			touchPoint.set((int) ev.getX(), y);
			floatViewHandler.onDragFloatView(floatView, floatPoint, touchPoint);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			endDrag(true, y);
			resetListTouch(ev);
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag(false, y);
			resetListTouch(ev);
			break;
		}
	}

	private void endDrag(boolean drop, int y) {
		// The finger's y picks the row; x is fixed at the middle so a finger at the edge still
		// hits a row.
		int target = pointToPosition(getWidth() / 2, y);
		if (target == INVALID_POSITION) {
			View first = getChildAt(0);
			// In a gap or off the rows, a point above the first child counts as the first visible
			// position, any other as the last visible one.
			target = (first != null && y < first.getTop()) ? getFirstVisiblePosition() : getLastVisiblePosition();
		}
		// Keep the target within the data rows (not on a header or footer).
		int dataCount = getCount() - getHeaderViewsCount() - getFooterViewsCount();
		// With 1 header and 5 data rows, a raw target of 7 on a footer becomes 6 and is held at 4;
		// a header target 0 becomes -1 and is raised to 0.
		target = Math.max(0, Math.min(target - getHeaderViewsCount(), dataCount - 1));

		floatViewHandler.destroyFloatView(floatView);
		floatView = null;
		if (hiddenRow != null) {
			hiddenRow.setVisibility(View.VISIBLE);
			hiddenRow = null;
		}
		invalidate();
		// Cancel, or a drop on the row it started from, only restores the view and reports
		// nothing.
		if (drop && target != srcPos && dropListener != null) {
			dropListener.drop(srcPos, target);
		}
	}

	// Sends a cancel to ListView so its own touch state (pressed row, pending long press) is cleared.
	private void resetListTouch(MotionEvent ev) {
		// A copy is changed to a cancel so that the caller's event stays as it is; the copy is
		// recycled after use.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}
}
