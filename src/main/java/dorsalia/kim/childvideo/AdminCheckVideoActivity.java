package dorsalia.kim.childvideo;

import android.app.Activity;

public class AdminCheckVideoActivity extends Activity {
}
