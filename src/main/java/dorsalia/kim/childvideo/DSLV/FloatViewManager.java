/*
 * Supplies the floating image that a drag-sortable list shows while a row is being dragged.
 * createFloatView copies the on-screen row into a bitmap and shows it in one reused ImageView, and
 * destroyFloatView clears that image and recycles the bitmap the last createFloatView made, so the
 * two calls are made in pairs.
 */
package dorsalia.kim.childvideo.DSLV;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

public class FloatViewManager implements DragSortListView.FloatViewHandler {

	private ListView listView;
	private Bitmap floatBitmap;
	private ImageView floatView;
	private int backgroundColor = Color.BLACK;

	public FloatViewManager(ListView listView) {
		this.listView = listView;
	}
	
	@Override
	public void destroyFloatView(View view) {
		((ImageView) view).setImageDrawable(null);
		
		floatBitmap.recycle();
		floatBitmap = null;
	}

	@Override
	public void onDragFloatView(View view, Point position, Point touch) {
	}

	// Builds the floating drag view from a snapshot of the row at the given position.
	@Override
	public View createFloatView(int position) {
		// Converts the adapter position to an index among the views now on screen: with position
		// 5, one header and first visible position 3, the child index is 3. A row scrolled out of
		// view gives null.
		View v = listView.getChildAt(position + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition());
		if (v == null) {
			return null;
		}

		// Clears the pressed state first so the snapshot does not capture the row's touch
		// highlight.
		v.setPressed(false);
		
		v.setDrawingCacheEnabled(true);
		// The cache is copied into a new bitmap because disabling the drawing cache on the next
		// line releases it.
		floatBitmap = Bitmap.createBitmap(v.getDrawingCache());
		v.setDrawingCacheEnabled(false);
		
		// One ImageView is created lazily and reused for every later drag, getting a new bitmap
		// each time.
		if (floatView == null) {
			floatView = new ImageView(listView.getContext());
		}
		floatView.setBackgroundColor(backgroundColor);
		floatView.setPadding(0, 0, 0, 0);
		floatView.setImageBitmap(floatBitmap);
		// Sizes the floating view to the row's own width and height so it matches the row it
		// stands for.
		floatView.setLayoutParams(new ViewGroup.LayoutParams(v.getWidth(), v.getHeight()));

		return floatView;
	}
	
	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}
}
