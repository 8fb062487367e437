/*
 * Shows the app's settings screen and keeps each preference summary in step with the stored
 * settings. Summaries are refreshed in onResume and then through a shared-preference listener that
 * is registered in onResume and removed in onPause. Clicks start the category sync, the version
 * check or the thumbnail copy in the background. Each job is given a code (0, 1 or 1001) and
 * reports back through one ResultHandler, which switches on msg.what and dismisses the shared
 * progressDialog. Playlist backup writes JSON files, and restore hands off to another activity
 * whose result opens the playlist through the host's OnCategorySelectedListener.
 */
package dorsalia.kim.childvideo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import dorsalia.kim.childvideo.database.SubCategory;
import dorsalia.kim.childvideo.database.VideoDao;
import dorsalia.kim.childvideo.database.VideoEntry;
import dorsalia.kim.childvideo.util.AppSettings;
import dorsalia.kim.childvideo.util.AppUtils;
import dorsalia.kim.childvideo.util.FileCopyTask;
import dorsalia.kim.childvideo.util.StoragePaths;
import dorsalia.kim.childvideo.youtube.MainCategorySyncer;
import dorsalia.kim.childvideo.youtube.VersionChecker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles preference clicks and value changes for the keys it registers in onCreate. It uses
 * context both for dialogs and as the host listener, so context must be set before any of these
 * run.
 */
public class SettingsFragment extends PreferenceFragment implements
		Preference.OnPreferenceChangeListener,
		Preference.OnPreferenceClickListener {

	Preference permitNetworkPref;
	Preference autoLockPref;
	Preference shufflePref;
	Preference autoReversePref;
	Preference localVersionPref;
	Preference listRefreshPref;
	Preference listRefreshCheckPref;
	Preference marketVersionPref;
	Preference marketVersionCheckPref;
	Preference playlistBackupPref;
	Preference playlistRestorePref;
	Preference thumbnailSdPref;
	Preference searchCategoryPref;
	Preference usePlayListPref;

	/**
	 * Set in onAttach or onCreate and cleared in onDetach, so it is null between detach and the
	 * next attach.
	 */
	private OnCategorySelectedListener listener;
	AdView adView = null;
	Context context;
	/**
	 * Counts down the remaining calls to updateNetworkSummary needed to turn on admin mode. It is
	 * reset to 20 whenever more than 2000 ms pass between calls.
	 */
	int adminClickCount = 20;
	/**
	 * Starts at the construction time, so the first call only counts if it happens within 2 s of
	 * creating the fragment.
	 */
	long lastAdminClickTime = System.currentTimeMillis();
	/**
	 * Kept so each new countdown toast cancels the previous one instead of queueing behind it.
	 */
	Toast adminToast = null;

	public SettingsFragment() {
	}

	/**
	 * When the platform recreates the fragment it uses the empty constructor, so the context given
	 * here is lost; onCreate falls back to getActivity() for that case.
	 */
	@SuppressLint("ValidFragment")
	public SettingsFragment(Context context) {
		this.context = context;
	}

	/**
	 * A plain Handler() binds to the looper of the thread that builds the fragment, so the
	 * background jobs' messages run there and may touch dialogs and views. msg.what is the code
	 * each job was started with: 0 for VersionChecker, 1 for MainCategorySyncer and 1001 for
	 * FileCopyTask.
	 */
	class ResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				switch (msg.arg1) {
				case -1: //check error
					AppUtils.showHtmlAlert(context,
							getString(R.string.appupdate_check),
							getString(R.string.appupdate_check_error));
					break;
				case 0: //recently checked
					AppUtils.showHtmlAlert(context,
							getString(R.string.appupdate_check),
							getString(R.string.appupdate_check_recently));
					break;
					case 1:// newversion(1)
					{
						// Runs only if the user presses the OK button, and opens the store page
						// for this app's own package name.
						Runnable callback = new Runnable() {
							public void run() {
								Intent goMarket = new Intent(
										android.content.Intent.ACTION_VIEW);
								goMarket.setData(Uri.parse(String.format(
										"market://details?id=%s",
										ChildVideoApp.getAppContext()
												.getPackageName())));
								startActivity(goMarket);
							}
						};
						AppUtils.showTwoButtonDialog(context,
								getString(R.string.confirm_app_update),
								Html.fromHtml(getString(R.string.newversion)),
								getString(R.string.btn_ok),
								getString(R.string.btn_next), callback, null);
					}
					break;
				}
				break;
			case 1: // 변경된 비디오 목록 확인
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				switch (msg.arg1) {
				case -1: //check error
					AppUtils.showHtmlAlert(context,
							getString(R.string.videolist_check),
							getString(R.string.videolist_check_error));
					break;
				case 0: // recently checked
					// Records a refresh time even when the server says the list was checked
					// recently, so the shown check time still moves forward.
					AppSettings.updateListRefreshTime();
					AppUtils.showHtmlAlert(context, getString(R.string.videolist_check),
							getString(R.string.videolist_check_recently));
					break;
				case 1:
					// The syncer sends the names of the changed main categories under "mcategory".
					// They are captured as final so the confirm callback can use them later.
					final ArrayList<String> categories = msg.getData()
							.getStringArrayList("mcategory");
					// Writes one category name per line into update.list, then broadcasts
					// actionListRefresh to the activity. The broadcast is sent even when writing
					// fails, because the catch only logs.
					Runnable callback = new Runnable() {
						@Override
						public void run() {
							// getStorageDir is joined directly to the name, so it has to end with a
							// separator.
							File screenList = new File(
									AppUtils.getStorageDir(context)
											+ "update.list");
							FileWriter fos = null;
							try {
								fos = new FileWriter(
										screenList);
								for (String category : categories) {
									fos.write(category);
									fos.write("\n");
								}
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							Intent updateVideoListIntent = new Intent(
									MainActivity.actionListRefresh);
							context.sendBroadcast(updateVideoListIntent);
						}
					};
					AppUtils.showHtmlTwoButtonDialog(context,
							getString(R.string.videolist_check),
							getString(R.string.videolist_check_confirm),
							getString(R.string.btn_ok),
							getString(R.string.btn_no), callback, null);
					break;
				}
				break;
		case 1001:
			// A negative arg1 ends the copy; only then is the non-cancelable dialog from
			// moveThumbnails dismissed.
			if (msg.arg1 < 0) {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				break;
			}
			// 999 carries a progress text for the thumbnail move
			if (msg.arg1 == 999) {
				if (progressDialog != null && progressDialog.isShowing()) {
					Bundle msgData = msg.getData();
					if (msgData != null) {
						String tempMessage = msgData
								.getString("msg");
						if (tempMessage != null) {
						    // The setting has already changed by the time this message arrives, so
						    // this label matches the one moveThumbnails built. The result reads
						    // "label (detail)".
						    String backupMsg = getString(R.string.moving_Thumbnail, getString(AppSettings.isThumbnailOnSd() ? R.string.sd_area : R.string.data_area));
							progressDialog.setMessage(String.format("%s (%s)", backupMsg, tempMessage));
						}
					}
				}
			}
			break;
			}
		}

	}

	/**
	 * Shared by all three background jobs. Each start replaces the reference, and the handler
	 * dismisses whichever dialog is current.
	 */
	ProgressDialog progressDialog;
	ResultHandler resultHandler = new ResultHandler();

	void refreshVideoList() {
		if (!AppUtils.isNetworkConnected()) {
			AppUtils.showHtmlAlert(context,
					getString(R.string.check_network),
					getString(R.string.check_network2));
		} else {
			// The dialog is shown before the syncer starts, so a fast reply on code 1 always finds
			// a dialog to dismiss.
			progressDialog = ProgressDialog.show(getActivity(), "",
					getString(R.string.check_videolist), false);
			new MainCategorySyncer(context).start(resultHandler, 1);
		}
	}

	void checkAppVersion() {
		if (!AppUtils.isNetworkConnected()) {
			AppUtils.showHtmlAlert(context,
					getString(R.string.check_network),
					getString(R.string.check_network2));
		} else {
			progressDialog = ProgressDialog.show(getActivity(), "",
					getString(R.string.checking_version), false);
			// Not cancelable, so the user cannot leave it until the handler gets a code 0 reply.
			progressDialog.setCancelable(false);
			new VersionChecker(context).start(resultHandler, 0);
		}
	}

	void backupPlaylist() throws JSONException {
	    // Without storage permission it asks the activity, through a broadcast, to request it, and
	    // writes nothing. The user has to tap backup again after granting.
	    if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	        context.sendBroadcast(new Intent(MainActivity.actionRequiredSdPerm));
	        return;
        }
	    
        JSONObject playlist = new JSONObject();
        playlist.put("ver", "1.0");
        
        // Only rows whose main category is myplaylist are backed up. The column and table names
        // are fixed literals, not user input.
        String INFO_SELECT_QUERY = String.format("select %s, %s, %s, %s, %s from %s where %s='%s';", 
                "_scategory_id",
                "_title",
                "_sub_cnt", 
                "_thumbnail",
                "_order",
                "SUBCATEGORY",
                "_mcategory_id", 
                "myplaylist");
        VideoDao videoDao = ChildVideoApp.getDbHelper();
        
        Cursor c;
        c = videoDao.query(INFO_SELECT_QUERY);
        JSONArray subCategories = new JSONArray();
        // One scratch object is reused for every row. This is harmless because each value is
        // copied into a new JSONObject before the next row overwrites it.
        SubCategory item = new SubCategory();
        while (c.moveToNext()) {
            item.subCategoryId = AppUtils.getStringByColumn(c, "_scategory_id");
            item.title = AppUtils.getStringByColumn(c, "_title");
            item.subCount = AppUtils.getStringByColumn(c, "_sub_cnt");
            item.thumbnail = AppUtils.getStringByColumn(c, "_thumbnail");
            item.order = AppUtils.getStringByColumn(c, "_order");
            JSONObject category = new JSONObject();
            category.put("scategory_id", item.subCategoryId);
            category.put("title", item.title);
            category.put("sub_cnt", item.subCount);
            category.put("thumbnail", item.thumbnail);
            category.put("order", item.order);
            subCategories.put(category);
        }
        c.close();
        
        // No file is written when the playlist has no subcategories. An empty video list, by
        // contrast, is still saved as an empty array.
        if (subCategories.length() > 0) {
            playlist.put("subcategory", subCategories);
        } else {
            AppUtils.showHtmlAlert(context, getString(R.string.title_settings), getString(R.string.myplaylist_no_backup_file2));
            return;
        }
        
        INFO_SELECT_QUERY = String.format("select %s, %s, %s, %s, %s, %s, %s from %s where %s='%s';", 
                "_scategory_id",
                "_video_id",
                "_title",
                "_index",
                "_duration",
                "_order",
                "_thumbnail",
                "VIDEOLIST",
                "_mcategory_id", 
                "myplaylist");
        c = videoDao.query(INFO_SELECT_QUERY);

        JSONArray videoList = new JSONArray();
        VideoEntry vItem = new VideoEntry();
        while (c.moveToNext()) {
            vItem.scategoryId = AppUtils.getStringByColumn(c, "_scategory_id");
            vItem.videoId = AppUtils.getStringByColumn(c, "_video_id");
            vItem.title = AppUtils.getStringByColumn(c, "_title");
            vItem.index = AppUtils.getStringByColumn(c, "_index");
            vItem.duration = AppUtils.getStringByColumn(c, "_duration");
            vItem.order = AppUtils.getStringByColumn(c, "_order");
            vItem.thumbnail = AppUtils.getStringByColumn(c, "_thumbnail");
            JSONObject video = new JSONObject();
            video.put("scategory_id", vItem.scategoryId);
            video.put("video_id", vItem.videoId);
            video.put("title", vItem.title);
            video.put("index", vItem.index);
            video.put("duration", vItem.duration);
            video.put("order", vItem.order);
            video.put("thumbnail", vItem.thumbnail);
            videoList.put(video);
        }
        c.close();
        
        playlist.put("videolist", videoList);

        // store backup file
        // backupdir directory existence check
        String saveValue = playlist.toString();
        File backupdir = new File(StoragePaths.backupDir);
        if (!backupdir.exists()) {
            backupdir.mkdirs();
        }
        // first free file name; after 100 tries the last one is overwritten
        int numberFile = 0;
        while (true)
        {
            String fileName;
            // backupDir is joined directly to the name, so it has to end with a separator.
            // Example: if childvideo_000 and childvideo_001 exist, childvideo_002.playlist is
            // written. The index reaches 099 at most, the attempt after which numberFile becomes
            // 100.
            fileName = String.format("%schildvideo_%03d.playlist",
                    StoragePaths.backupDir, numberFile++);
            if (!AppUtils.fileExists(fileName) || numberFile == 100)
            {
                AppUtils.writeBytesToFile(fileName, saveValue.getBytes());
                AppUtils.showToast(context, getString(R.string.toast_myplaylist_backup, fileName));
                return;
            }
        }
    }
	
    void restorePlaylist() {
        if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            context.sendBroadcast(new Intent(MainActivity.actionRequiredSdPerm));
            return;
        }
        // Restoring is offered only when at least one backup file exists; otherwise an alert is
        // shown instead of opening the picker.
        if (AppUtils.listPlaylistFiles().size() == 0) {
            AppUtils.showHtmlAlert(context, getString(R.string.myplaylist_restore_title), getString(R.string.myplaylist_no_backup_file));
            return;
        }
        // Request code 100 is matched in onActivityResult, which opens the restored playlist.
        startActivityForResult(new Intent(context, RestoreMyPlaylistActivity.class), 100);
    }

	/**
	 * Besides setting the summary, each call counts toward admin mode, including the call from
	 * onResume. Example of twenty calls, each within 2 s of the last: calls 1 to 15 only count
	 * down from 20 to 5. Call 16 shows "4 more", and call 20 shows "0 more", brings the count to 0
	 * and turns admin mode on.
	 */
	void updateNetworkSummary() {
		if (AppSettings.isNetworkPermitted()) {
			permitNetworkPref.setSummary(getString(R.string.play_only_wifi));
		} else {
			permitNetworkPref.setSummary(getString(R.string.play_all_network));
		}
		
		if ((System.currentTimeMillis() - lastAdminClickTime) > 2000) {
		    adminClickCount = 20;
		}
		lastAdminClickTime = System.currentTimeMillis();
		if (adminClickCount < 6) {
		    if (adminToast != null) {
		        adminToast.cancel();
		    }
		    adminToast = Toast.makeText(context, String.format("Admin 모드로 변경하려면 %d번 더 클릭해야 합니다.", adminClickCount-1), Toast.LENGTH_SHORT);
		    adminToast.show();
		}
		
		adminClickCount--;
		AppUtils.logDebug("devtag", "nAdminClick [%d]", adminClickCount);
		if (adminClickCount == 0) {
		    AppSettings.setAdminMode(true);
		    AppUtils.showToast(context, "Admin 메뉴가 추가되었습니다.");
		}
	}

	void updateAutoLockSummary() {
		if (AppSettings.isAutoLockScreen()) {
			autoLockPref.setSummary(getString(R.string.play_lock));
		} else {
			autoLockPref.setSummary(getString(R.string.play_no_lock));
		}
	}

	void updateShuffleSummary() {
		if (AppSettings.isShuffle()) {
			shufflePref.setSummary(getString(R.string.play_random));
		} else {
			shufflePref.setSummary(getString(R.string.play_seq));
		}
	}

	void updateSearchCategorySummary() {
	    if (AppSettings.isSearchCategory()) {
	        searchCategoryPref.setSummary(getString(R.string.setting_etc_search_category_true_desc));
	    } else {
	        searchCategoryPref.setSummary(getString(R.string.setting_etc_search_category_false_desc));
	    }
	}
	
	void updateAutoReverseSummary() {
		if (AppSettings.isAutoReverse()) {
			autoReversePref.setSummary(getString(R.string.play_autoreverse));
		} else {
			autoReversePref
					.setSummary(getString(R.string.play_autoreverse_no));
		}
	}

	void updateListRefreshSummary() {
		// Only the values 0 to 4 have a text; any other value leaves the previous summary in
		// place.
		switch (AppSettings.getListRefresh()) {
		case 0:
			listRefreshPref.setSummary(getString(R.string.check_videolist1));
			break;
		case 1:
			listRefreshPref.setSummary(getString(R.string.check_videolist2));
			break;
		case 2:
			listRefreshPref.setSummary(getString(R.string.check_videolist3));
			break;
		case 3:
			listRefreshPref.setSummary(getString(R.string.check_videolist4));
			break;
		case 4:
			listRefreshPref.setSummary(getString(R.string.check_videolist5));
			break;
		}
	}

	void updateListRefreshTimeSummary() {
        // The preference is optional in the XML, matching the null check in onCreate.
        if (listRefreshCheckPref == null)
            return;
        String time = AppSettings.getListRefreshTime();
        listRefreshCheckPref
                .setSummary(getString(R.string.version_checktime, time));
    }
	
	void updateMarketVersionSummary() {
		// Same 0 to 4 mapping as the list-refresh summary; other values change nothing.
		switch (AppSettings.getMarketVersion()) {
		case 0:
			marketVersionPref.setSummary(getString(R.string.check_appversion1));
			break;
		case 1:
			marketVersionPref.setSummary(getString(R.string.check_appversion2));
			break;
		case 2:
			marketVersionPref.setSummary(getString(R.string.check_appversion3));
			break;
		case 3:
			marketVersionPref.setSummary(getString(R.string.check_appversion4));
			break;
		case 4:
			marketVersionPref.setSummary(getString(R.string.check_appversion5));
			break;
		}
	}

	void updateMarketVersionCheckSummary() {
		String versionCheckTime = AppSettings.getMarketVersionCheckTime();
		String currentVersion = getString(R.string.appversion_current,
				AppUtils.getAppVersion(context));
		String updateTime = getString(R.string.version_checktime,
				versionCheckTime);
		// Shown as two lines: the installed version, then the last check time.
		marketVersionCheckPref.setSummary(String.format("%s\n%s",
				currentVersion, updateTime));
	}
	
	void updatePlaylistSummary() {
		boolean bUsePlayList = AppSettings.isUsePlayList();
		usePlayListPref.setSummary(getString(bUsePlayList?R.string.setting_myplaylist_summary:R.string.setting_myplaylist_summary_no));
	}
	
	/**
	 * Runs after the setting has already flipped, so the new value picks the direction. When it is
	 * true, files go from the data folder beside the app's files directory to the SD thumbnail
	 * directory. When it is false, they go back.
	 */
	void moveThumbnails() {
	    final String srcDir;
	    final String destDir;
	    boolean bSD = AppSettings.isThumbnailOnSd();
	    if (bSD) {
	        // move files
	        srcDir = context.getFilesDir().getParent() + "/data/";
	        destDir = StoragePaths.thumbnailDir;
	    } else {
            // move files
	        srcDir = StoragePaths.thumbnailDir;
            destDir = context.getFilesDir().getParent() + "/data/";
        }

        do {
            try {
                // Both directories are created first so listing the source and copying into the
                // destination do not fail on a first run.
                new File(srcDir).mkdirs();
                new File(destDir).mkdirs();
            } catch (Exception ignored) {
            }

            File files[] = new File(srcDir).listFiles();
            // Only file names are passed. FileCopyTask joins them with srcDir and destDir, which
            // end with a separator in the data-folder case.
            final ArrayList<String> filelist = new ArrayList<String>();
            for (File file : files) {
                filelist.add(file.getName());
            }
            String message = getString(R.string.moving_Thumbnail, getString(bSD ? R.string.sd_area : R.string.data_area));
            progressDialog = ProgressDialog.show(getActivity(), "",
                    message, false);
            progressDialog.setCancelable(false);

            FileCopyTask fileCopyTask = new FileCopyTask(context, filelist,
                    srcDir, destDir);
            // Progress and completion come back on code 1001, which updates and finally dismisses
            // this dialog.
            fileCopyTask.start(resultHandler, 1001);
        } while (false);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code used by restorePlaylist.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                // Builds the same kind of category map the host receives on selection, so after a
                // successful restore the host switches to the playlist.
                Map<String, String> item = new HashMap<String, String>();
                item.put("mcategory", "myplaylist");
                item.put("title", context.getString(R.string.myplaylist));
                if (listener != null) {
                    listener.onCategorySelected(item);
                }
            }
        }
    }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;

		// The host activity must implement the listener; any other host fails fast here.
		if (!(context instanceof OnCategorySelectedListener)) {
			throw new RuntimeException(context.toString()
					+ " must implement OnCategorySelectedListener");
		}
		listener = (OnCategorySelectedListener) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load the preferences from an XML resource
		addPreferencesFromResource(R.xml.preferences);

		// Every preference dereferenced below must exist in R.xml.preferences, or onCreate throws.
		// Only prefListRefreshCheck is treated as optional.
		permitNetworkPref = findPreference("prefPermitNetwork");
		autoLockPref = findPreference("prefAutoLockScreen");
		shufflePref = findPreference("prefShuffle");
		autoReversePref = findPreference("prefAutoReverse");
		localVersionPref = findPreference("prefLocalVersion");
		listRefreshPref = findPreference("prefListRefresh");
		listRefreshCheckPref = findPreference("prefListRefreshCheck");
		marketVersionPref = findPreference("prefMarketVersion");
		marketVersionCheckPref = findPreference("prefMarketVersionCheck");
		playlistBackupPref = findPreference("prefPlaylistBackup");
		playlistRestorePref = findPreference("prefPlaylistRestore");
		thumbnailSdPref = findPreference("prefThumbnail_SD");
		// Only the thumbnail and auto-lock preferences get the change check; every other change
		// passes through without a veto.
		thumbnailSdPref.setOnPreferenceChangeListener(this);
		autoLockPref.setOnPreferenceChangeListener(this);
		searchCategoryPref = findPreference("prefSearchCategory");
		
		if (listRefreshCheckPref != null) {
			listRefreshCheckPref.setOnPreferenceClickListener(this);
		}
		usePlayListPref = findPreference("prefUsePlayList");
		marketVersionCheckPref.setOnPreferenceClickListener(this);
		findPreference("prefNewChildVideo").setOnPreferenceClickListener(this);
		playlistBackupPref.setOnPreferenceClickListener(this);
		playlistRestorePref.setOnPreferenceClickListener(this);

		// Repeated here because onAttach(Context) is not called before API 23. On those versions,
		// context comes from the constructor, or from the activity when the platform recreated
		// this fragment through the empty constructor.
		if (context == null) {
			context = getActivity();
		}
		if (!(context instanceof OnCategorySelectedListener)) {
			throw new RuntimeException(context.toString()
					+ " must implement OnCategorySelectedListener");
		}
		listener = (OnCategorySelectedListener) context;
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears the host's menu items while this screen is shown. It is called only because
		// onCreateView enables setHasOptionsMenu.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_setting, null);

		setHasOptionsMenu(true);

		// Makes sure the backup directory exists before any backup or restore is tried.
		new File(StoragePaths.backupDir).mkdirs();
		
		// The layout must contain adView; it is used without a null check here.
		adView = v.findViewById(R.id.adView);
		AdRequest adRequest = AppUtils.buildAdRequest();
		adView.loadAd(adRequest);
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		// Nulling the view makes onPause and onResume skip the ad after the view is gone.
		if (adView != null) {
            adView.destroy();
            adView = null;
        }
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	
	@Override
	public void onPause() {
		// Paired with the registration in onResume, so summaries and thumbnail moves react only
		// while the screen is in the foreground.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefChangeListener);
		if (adView != null) {
	        adView.pause();
		}
		super.onPause();
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		final String key = preference.getKey();
		if (key.equals("prefThumbnail_SD")) {
		    // Returning false rejects the new value, so it is not saved. The shared-preference
		    // listener then never fires, and no thumbnail move starts.
		    if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
		        context.sendBroadcast(new Intent(MainActivity.actionRequiredSdPerm));
		        return false;
		    }
		}
		return true;
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		// Every branch returns true, marking the click as handled. A JSON failure during backup is
		// only logged, and no message is shown to the user.
		switch (key) {
		case "prefListRefreshCheck":
			refreshVideoList();
			break;
		case "prefMarketVersionCheck":
			checkAppVersion();
			break;
		case "prefPlaylistBackup":
			try {
                backupPlaylist();
            } catch (JSONException e) {
                e.printStackTrace();
            }
			break;
		case "prefPlaylistRestore":
			restorePlaylist();
			break;
		case "prefNewChildVideo":
			Intent goGooglePlay = new Intent(Intent.ACTION_VIEW);
			goGooglePlay.setData(Uri
					.parse("market://details?id=com.example.kidsmovieapp"));
			startActivity(goGooglePlay);
			break;
		}
		return true;
	}

	/**
	 * Kept in a field because SharedPreferences holds its listeners weakly, so an anonymous
	 * listener created inline could be collected.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
			
			switch (key) {
			case "prefPermitNetwork":
				updateNetworkSummary();
				break;
			case "prefAutoLockScreen":
				updateAutoLockSummary();
				break;
			case "prefShuffle":
				updateShuffleSummary();
				break;
            case "prefSearchCategory":
                updateSearchCategorySummary();
                break;
			case "prefAutoReverse":
				updateAutoReverseSummary();
				break;
			case "prefListRefresh":
				updateListRefreshSummary();
				break;
			case "prefListRefreshTime":
				updateListRefreshTimeSummary();
				break;
			case "prefMarketVersion":
				updateMarketVersionSummary();
				break;
			case "prefMarketVersionCheckTime":
				updateMarketVersionCheckSummary();
				break;
			case "prefUsePlayList":
				updatePlaylistSummary();
				break;
			case "prefThumbnail_SD":
				// Starts the copy before the summary changes, so the summary shows the new
				// location while files are still moving.
				moveThumbnails();
				updateThumbnailSdSummary();
				break;
			}
		}
	};

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(prefChangeListener);
        // Refreshes every summary, because changes made while paused were not heard by the
        // unregistered listener. This call also counts as one admin-mode call.
        updateNetworkSummary();
        updateAutoLockSummary();
        updateShuffleSummary();
        updateThumbnailSdSummary();
        updateSearchCategorySummary();
        updateAutoReverseSummary();
        updateListRefreshSummary();
        updateListRefreshTimeSummary();
        updateMarketVersionSummary();
        updateMarketVersionCheckSummary();
        updatePlaylistSummary();
        if (adView != null) {
            adView.resume();
        }
    }
    
    /**
     * Reads the stored flag, so it matches the direction moveThumbnails chose.
     */
    void updateThumbnailSdSummary() {
		boolean bSD = AppSettings.isThumbnailOnSd();
		thumbnailSdPref.setSummary(getString(bSD?R.string.play_Thumbnail_SD_true:R.string.play_Thumbnail_SD_false));
	}
    
}
