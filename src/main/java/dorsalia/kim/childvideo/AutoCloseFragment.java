/*
 * Offers a list of auto-close delays and keeps at most one close pending. A tap on a row cancels
 * any pending close and, for a delay above zero, posts a runnable on a static main-looper handler
 * and records when it will fire. The static runnable and time are shared by every instance of this
 * fragment, so a new view reads shutdownTime in showTime and shows the pending time or "off". When
 * the runnable fires, it clears that state before it broadcasts the close action.
 */
package dorsalia.kim.childvideo;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Picks the auto close time. When it runs out, MainActivity.actionClose is broadcast and
 * MainReceiver closes the app. The pending close is static, so it outlives this fragment's view
 * until it runs, "off" is picked or cancelShutdown is called.
 */
public class AutoCloseFragment extends Fragment implements AdapterView.OnItemClickListener {
	// Minutes for the rows of R.array.autoclose_items; 0 is off.
	static final int[] MINUTES = {0, 10, 20, 30, 60};
	/**
	 * Static and bound to the main looper, so the pending close is not lost when the fragment's
	 * view goes and still runs on the main thread.
	 */
	static final Handler handler = new Handler(Looper.getMainLooper());
	static Runnable shutdown = null;
	/**
	 * Wall-clock milliseconds of the pending close, or 0 when none is pending; showTime relies on
	 * 0 meaning off.
	 */
	static long shutdownTime = 0;

	Context activity;
	TextView timeText;

	public AutoCloseFragment() {
	}

	@SuppressLint("ValidFragment")
	public AutoCloseFragment(Context activity) {
		this.activity = activity;
	}

	public static void cancelShutdown() {
		if (shutdown != null) {
			handler.removeCallbacks(shutdown);
			shutdown = null;
		}
		shutdownTime = 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_auto_close, container, false);
		timeText = rootView.findViewById(R.id.txtAutoCloseTime);

		ListView listView = rootView.findViewById(R.id.listAutoClose);
		listView.setAdapter(new ArrayAdapter<String>(inflater.getContext(), android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.autoclose_items)));
		listView.setOnItemClickListener(this);

		showTime();
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Cancelling first keeps at most one pending close, so a new choice replaces the old one
		// and picking 0 just turns it off.
		cancelShutdown();

		// The row position indexes MINUTES, so the order of R.array.autoclose_items must match it.
		int minutes = MINUTES[position];
		if (minutes > 0) {
			// The runnable keeps the application context rather than the activity, and it can
			// outlive this fragment.
			final Context context = getActivity().getApplicationContext();
			shutdown = new Runnable() {
				@Override
				public void run() {
					// State is cleared before the broadcast, so a view that is open afterwards
					// shows off.
					shutdown = null;
					shutdownTime = 0;
					context.sendBroadcast(new Intent(MainActivity.actionClose));
				}
			};
			// For 30 minutes this is now plus 1,800,000 ms; the long literal keeps the product in
			// long arithmetic.
			shutdownTime = System.currentTimeMillis() + minutes * 60000L;
			handler.postDelayed(shutdown, minutes * 60000L);
		}
		showTime();
	}

	void showTime() {
		if (shutdownTime == 0) {
			timeText.setText(R.string.autoclose_off);
		} else {
			// Shows the stored close time as a 24-hour local clock time.
			String time = new SimpleDateFormat("HH:mm").format(new Date(shutdownTime));
			timeText.setText(getString(R.string.autoclose_time, time));
		}
	}
}
