package dorsalia.kim.childvideo;

import android.app.Activity;

public class RestoreMyPlaylistActivity extends Activity {
}
