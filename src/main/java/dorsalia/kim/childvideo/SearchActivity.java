package dorsalia.kim.childvideo;

import android.app.Activity;

public class SearchActivity extends Activity {
}
