package dorsalia.kim.childvideo;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;

public class MyPlaylistVideoFragment extends Fragment {
	Context activity;
	boolean editMode = false;

	public MyPlaylistVideoFragment() {
	}

	@SuppressLint("ValidFragment")
	public MyPlaylistVideoFragment(Context activity) {
		this.activity = activity;
	}

	public void setCategory(String mcategory) {
	}

	public void setCategory(String mcategory, String scategory) {
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}
}
