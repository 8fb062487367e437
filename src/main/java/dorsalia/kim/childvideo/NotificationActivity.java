package dorsalia.kim.childvideo;

import android.app.Activity;

public class NotificationActivity extends Activity {
}
