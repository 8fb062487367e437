package dorsalia.kim.childvideo;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;

public class AutoCloseFragment extends Fragment {
	Context activity;

	public AutoCloseFragment() {
	}

	@SuppressLint("ValidFragment")
	public AutoCloseFragment(Context activity) {
		this.activity = activity;
	}

	public static void cancelShutdown() {
	}
}
