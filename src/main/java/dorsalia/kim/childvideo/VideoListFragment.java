package dorsalia.kim.childvideo;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;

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
}
