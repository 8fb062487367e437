package dorsalia.kim.childvideo;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;

public class RecentPlaylistFragment extends Fragment {
	Context activity;

	public RecentPlaylistFragment() {
	}

	@SuppressLint("ValidFragment")
	public RecentPlaylistFragment(Context activity) {
		this.activity = activity;
	}

	public void setCategory(String mcategory, String scategory) {
	}
}
