package dorsalia.kim.childvideo;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import dorsalia.kim.childvideo.util.AppSettings;
import dorsalia.kim.childvideo.util.AppUtils;
import dorsalia.kim.childvideo.youtube.VideoItem;

public class VideoListFragment extends Fragment {
	Context activity;

	public VideoListFragment() {
	}

	@SuppressLint("ValidFragment")
	public VideoListFragment(Context activity) {
		this.activity = activity;
	}

	public void setCategory(String mcategory, String scategory) {
	}

	/**
	 * Records the watch date and hands the video to the YouTube app. While "only Wi-Fi" is set and
	 * Wi-Fi is not connected, an alert is shown instead.
	 */
	public static void playVideo(Context context, VideoItem item) {
		if (AppSettings.isNetworkPermitted() && !AppUtils.isWifiConnected()) {
			AppUtils.showHtmlAlert(context, context.getString(R.string.check_network), context.getString(R.string.play_only_wifi_alert));
			return;
		}
		ChildVideoApp.getDbHelper().updateWatchDate(item);
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + item.videoId)));
	}
}
