/*
 * Shows a fixed notice layout whose only control, the close button, finishes the activity.
 */
package dorsalia.kim.childvideo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import dorsalia.kim.childvideo.util.AppSettings;

/**
 * The app's notice, opened by MainActivity's message 666. Showing it records the time, so the
 * notice waits a week before it opens again.
 */
public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        // The time is stored as soon as the screen is created, before the user reads or closes it,
        // so backing out still counts as shown.
        AppSettings.setNotifiCheckTime(System.currentTimeMillis());

        findViewById(R.id.btnNoticeClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
