/*
 * Shows the sub-categories of one main category in a two-column grid, read from the SUBCATEGORY
 * table into the shared items list. setCategory stores the id, and loadItems runs in onCreateView
 * and again on every onResume: it refills items, tells the adapter and may scroll to the top.
 * onStart binds the host activity as the listener, and a tap sends it the main id, sub id and
 * title. The inner adapter draws a stored thumbnail file when present, or else loads a YouTube
 * thumbnail through loaders kept per view and released in onDestroyView. A bottom ad is shown only
 * while there are at least ten items.
 */
package dorsalia.kim.childvideo;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import dorsalia.kim.childvideo.database.SubCategory;
import dorsalia.kim.childvideo.util.AppUtils;
import dorsalia.kim.childvideo.util.StoragePaths;
import dorsalia.kim.childvideo.youtube.ThumbnailLoadHandler;

public class SubCategoryFragment extends Fragment
							implements AdapterView.OnItemClickListener {
	ArrayList<SubCategory> items = new ArrayList<SubCategory>();
	SubCategoryAdapter adapter;
	GridView gridView;
	/**
	 * Set by setCategory and cleared only by the next loadItems that consumes it.
	 */
	boolean scrollToTop = false;
	String categoryId;

	// Container Activity must implement this interface
	private OnCategorySelectedListener listener;
	Context activity;
	AdView bottomAd = null;
	/**
	 * The ad view from the layout; bottomAd points to it only while the ad is in use, and is null
	 * otherwise.
	 */
	AdView adView = null;

	public SubCategoryFragment() {
	}

    @SuppressLint("ValidFragment")
    public SubCategoryFragment(Context activity) {
		this.activity = activity;
	}

    /**
     * Scrolling is requested only on a real change: prev null and new "7" sets the flag, while
     * prev "7" and new "7" leaves it unchanged.
     */
    public void setCategory(String categoryId) {
		String prevCategory = this.categoryId;
		this.categoryId = categoryId;
		
		if (prevCategory == null || !prevCategory.equals(this.categoryId)) {
			this.scrollToTop = true;
		}
	}

	private void loadItems() {
		items.clear();
		// Quotes are doubled so the id cannot break out of the SQL literal.
		String safeCategoryId = categoryId == null ? null : categoryId.replace("'", "''");
		// Selects rows whose _mcategory_id equals the category; with a null id the literal becomes
		// the text 'null'.
		String sql = String.format("select %s, %s, %s, %s, %s, %s, %s, %s from %s where %s='%s';", 
				"_id", "_mcategory_id", "_scategory_id", "_title", "_version", "_sub_cnt", "_read_cnt", "_thumbnail",
				"SUBCATEGORY" , "_mcategory_id", safeCategoryId);
		Cursor cursor = ChildVideoApp.getDbHelper().query(sql);
		while(cursor.moveToNext()) {
			SubCategory subCategory = new SubCategory();
			subCategory.id = cursor.getString(cursor.getColumnIndex("_id"));
			subCategory.mainCategoryId = cursor.getString(cursor.getColumnIndex("_mcategory_id"));
			subCategory.subCategoryId = cursor.getString(cursor.getColumnIndex("_scategory_id"));
			subCategory.title = cursor.getString(cursor.getColumnIndex("_title"));
			subCategory.version = cursor.getString(cursor.getColumnIndex("_version"));
			subCategory.subCount = cursor.getString(cursor.getColumnIndex("_sub_cnt"));
			subCategory.readCount = cursor.getString(cursor.getColumnIndex("_read_cnt"));
			subCategory.thumbnail = AppUtils.getStringByColumn(cursor, "_thumbnail");
            // An empty _thumbnail column falls back to the sub-category id, which getView then
            // uses as both the file name and the YouTube video id.
            if(subCategory.thumbnail.isEmpty())
                subCategory.thumbnail = subCategory.subCategoryId;

			items.add(subCategory);
		}
		cursor.close();

		// The adapter is still null on the first call from onCreateView, which attaches it to the
		// grid afterwards.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		
		if (scrollToTop) {
			scrollToTop = false;
			if (gridView != null) {
				// The selection is posted 100 ms later on this thread's looper, and items is
				// checked again when it runs because the list may be empty.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (items.size() > 0) {
							gridView.setSelection(0);
						}
					}
				}, 100);
			}
		}
		
		// The bottom ad is used only when there are at least 10 sub-categories. Below that it is
		// hidden and nulled, so a later reload reaching 10 shows the view again and requests a new ad.
		if (items.size() < 10) {
			if (bottomAd != null) {
				bottomAd.setVisibility(View.GONE);
				bottomAd.destroy();
				bottomAd = null;
			}
		} else {
			if (bottomAd == null) {
				bottomAd = adView;
				bottomAd.setVisibility(View.VISIBLE);
				AdRequest adRequest = AppUtils.buildAdRequest();
			    bottomAd.loadAd(adRequest);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.fragment_sub_category, container, false);
		adapter = new SubCategoryAdapter();

		gridView = rootView.findViewById(R.id.gridView);
		// Must be assigned before loadItems below, whose ten-item branch uses adView as bottomAd.
		adView = rootView.findViewById(R.id.adView);

		AppUtils.logDebug("sjkim", "SubCategoryFragment.onCreateView()");
		loadItems();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
        gridView.setNumColumns(2);
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppUtils.logDebug("sjkim", "SubCategoryFragment.onDestroy()");
	}

	@Override
	public void onDestroyView() {
		// Releases every thumbnail loader created for this view before the grid is dropped.
		adapter.releasePlayers();
		// With the listener null, taps are ignored until onStart binds it again.
		this.listener = null;
		AppUtils.logDebug("sjkim", "SubCategoryFragment.onDestroyView()");
		
		if (bottomAd != null) {
			// Nulling it lets the next onCreateView's loadItems take the new layout's ad view and
			// request a fresh ad.
			bottomAd.destroy();
			bottomAd = null;
		}
        super.onDestroyView();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// The position indexes items directly, because the adapter's getItem returns null.
		String scategoryId = items.get(position).subCategoryId;
		String subTitle = items.get(position).title;
		Map<String, String> params = new HashMap<String, String>();
		params.put("mcategory", categoryId);
		params.put("scategory", scategoryId);
		params.put("title", subTitle);
		
		if (this.listener != null) {
			this.listener.onCategorySelected(params);
		}
	}

	@Override
	public void onPause() {
        // Only an ad in use is paused; a hidden, destroyed one is already null.
        if(bottomAd != null)
            bottomAd.pause();

		super.onPause();
		AppUtils.logDebug("sjkim", "SubCategoryFragment.onPause()");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so database changes show up when returning; the first display
		// loads twice, once from onCreateView and once here.
		loadItems();

        if(bottomAd != null)
            bottomAd.resume();

		AppUtils.logDebug("sjkim", "SubCategoryFragment.onResume()");
	}

	@Override
	public void onStart() {
		super.onStart();
		// Replaces any context given to the constructor with the attached activity, which must
		// implement the listener or the start fails.
		this.activity = getActivity();
		
		if (!(this.activity instanceof OnCategorySelectedListener)) {
			throw new RuntimeException(activity.toString() + 
					" must implement OnCategorySelectedListener");
		}
		this.listener = (OnCategorySelectedListener) this.activity;
	}

	class SubCategoryAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		Animation blinkAnimation;
		/**
		 * Maps each thumbnail view to its loader; it is shared with ThumbnailLoadHandler, getView
		 * reads it to reuse a view's loader, and releasePlayers releases all of its entries.
		 */
		private final Map<YouTubeThumbnailView, YouTubeThumbnailLoader> thumbnailPlayers;
		private final ThumbnailLoadHandler thumbnailLoader;

		public SubCategoryAdapter() {
			try {
				// If this throws, inflater stays null and getView creates it when it first
				// inflates a row.
				inflater = LayoutInflater.from(activity);
			}
			catch (Exception e) {}
			
			thumbnailPlayers = new HashMap<YouTubeThumbnailView, YouTubeThumbnailLoader>();
			thumbnailLoader = new ThumbnailLoadHandler(activity, thumbnailPlayers);
		}

		public void releasePlayers() {
			for (YouTubeThumbnailLoader youTubeThumbnailPlayer : thumbnailPlayers.values()) {
				youTubeThumbnailPlayer.release();
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

        /**
         * Shared across calls; each getView reassigns it before use, either new or from the row's
         * tag.
         */
        private ViewHolder holder;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String thumbnailStr = items.get(position).thumbnail;

        	// A stored file is decoded on every bind, recycled or not; b stays null when the file
        	// is absent, which selects the YouTube path.
        	String fullPath = AppUtils.getStorageDir(activity) + thumbnailStr;
	        Bitmap b = null;
	        if(AppUtils.fileExists(fullPath))
	        	b = BitmapFactory.decodeFile(fullPath);

            AppUtils.getScreenHeight(activity);
	        int screenWidth = AppUtils.getScreenWidth(activity);

			if (convertView == null) {
                if(inflater == null) {
                    inflater = LayoutInflater.from(activity);
                }
				convertView = inflater.inflate(R.layout.list_main_category, null);

            	holder = new ViewHolder();
				holder.thumbnail = convertView.findViewById(R.id.thumbnail);
				holder.title = convertView.findViewById(R.id.text);
				holder.videoCount = convertView.findViewById(R.id.txtVideoCount);
				holder.newIcon = convertView.findViewById(R.id.imgNew);

            	if(b == null) {
                    // The tag records the video id on the view, and initialize gets
                    // thumbnailLoader as its listener.
                    holder.thumbnail.setTag(thumbnailStr);
                    holder.thumbnail.initialize("YOUR_YOUTUBE_API_KEY", thumbnailLoader);
                }

                Bitmap newContent = BitmapFactory.decodeResource(getResources(), R.drawable.new_content);
                int width = newContent.getWidth();
                int height = newContent.getHeight();
                // The badge is a third of a grid column; at 1080 px wide it is 1080/2/3 = 180 px,
                // and a 120×60 resource gets 180*60/120 = 90 px high.
                int newContentWidth = screenWidth / 2 / 3;
                int newContentHeight = newContentWidth * height / width;
                newContent = AppUtils.scaleBitmap(newContent, newContentWidth, newContentHeight);
				holder.newIcon.setImageBitmap(newContent);

                // Storing the holder lets recycled rows skip findViewById; the scaled badge stays
                // on the recycled view.
                convertView.setTag(holder);
			}
            else {
                holder = (ViewHolder) convertView.getTag();

                // A recycled view without a stored file reuses its view's loader when the map has
                // one. Otherwise the view is initialized with the new id in its tag.
                if(b == null) {
                    YouTubeThumbnailLoader player = thumbnailPlayers.get(holder.thumbnail);
                    if (player == null) {
                        holder.thumbnail.setTag(thumbnailStr);
                        holder.thumbnail.initialize("YOUR_YOUTUBE_API_KEY", thumbnailLoader);
                    } else {
                        // The loading image replaces the previous row's thumbnail until the new
                        // video's image arrives.
                        holder.thumbnail.setImageResource(R.drawable.loading_thumbnail);
                        player.setVideo(thumbnailStr);
                    }
                }
            }

			// Integer division gives sp units, so 1080 px wide yields size 10 and 720 px yields 7.
			holder.videoCount.setTextSize(screenWidth / 100);

			if (b != null) {
				holder.thumbnail.setImageBitmap(b);
			}
			
			SubCategory subCategory = items.get(position);
			holder.title.setText(subCategory.title);
            holder.title.setSelected(true);
			holder.videoCount.setText(String.format("%s 개",subCategory.subCount));
			
			// Mark sub-categories whose version is among the recent updates.
			String[] updatedArray = StoragePaths.getVersions();
			// A result of zero or more means found; Arrays.binarySearch gives a reliable answer
			// only on an array sorted in natural order.
			if(Arrays.binarySearch(updatedArray, subCategory.version) >= 0) {
				holder.newIcon.setVisibility(View.VISIBLE);
                AppUtils.logDebug("sjkim", "new video-title[%s] ver[%s]", subCategory.title, subCategory.version);

			    // A fresh animation is loaded and started on each bind of a new row.
			    blinkAnimation = AnimationUtils.loadAnimation(activity, R.anim.blink);
				holder.newIcon.startAnimation(blinkAnimation);
			}
			else {
				holder.newIcon.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		/**
		 * Caches the row's four child views in the row's tag.
		 */
		class ViewHolder {
			YouTubeThumbnailView thumbnail;
			TextView title;
			TextView videoCount;
			ImageView newIcon;
		}
	}
}
