/*
 * Runs an admin screen whose four buttons are all dispatched through onClick by view id. One opens
 * the video-check screen, asking first through a two-button dialog when Wi-Fi is off. One clears
 * the admin flag in AppSettings, and one sets AppUtils.logDebugEnable. One converts a
 * tab-separated file into one JSON file per category. The conversion keeps the current category
 * and title while it reads, so it expects rows grouped by category and then by title.
 */
package dorsalia.kim.childvideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import dorsalia.kim.childvideo.util.AppSettings;
import dorsalia.kim.childvideo.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminActivity extends Activity implements View.OnClickListener {
    /**
     * Only clears the flag; this activity stays open and is not finished.
     */
    void changeNormalMode() {
        AppSettings.setAdminMode(false);
    }

    void openCheckVideo() {
        Intent i = new Intent(this, AdminCheckVideoActivity.class);
        startActivity(i);
    }

    /**
     * Runs synchronously on the thread that calls onClick. For example, the row
     * "Songs\tABC\t{"id":"x1"}," goes to Songs.json. If ABC differs from the previous title, it
     * opens a playlist with id x1 and title ABC, then writes {"id":"x1"} as that playlist's first
     * entry.
     */
    void createInitData() {
        FileReader fr = null;
        BufferedReader br = null;
        FileWriter fw = null;
        BufferedWriter bw = null;
        try {
            fr = new FileReader("/sdcard/init_data/data.txt");
            br = new BufferedReader(fr);

            String line = "";
            String category_name = "";
            String title = "";

            // True while the current file has no playlist yet, so "]}," is written only between
            // playlists.
            boolean first_title = true;
            while ((line = br.readLine()) != null) {
                // split drops trailing empty strings, so a row whose third field is empty, or an
                // empty line, gives fewer than three parts and ends the run.
                String str_line[] = line.split("\t");

                if (3 == str_line.length) {
                    String category = str_line[0];
                    String video_title = str_line[1];
                    String video_url = str_line[2];
                    // The previous category's writer is closed before the new file opens.
                    // first_title is reset so that no closing bracket is written ahead of this
                    // category's first playlist, and title so that its first row opens a playlist.
                    if (!category_name.equals(category)) {
                        // the previous category's last playlist and its list are closed first
                        if(null != bw) bw.write("\n]}]}");
                        if(null != bw) bw.close();
                        if(null != fw) fw.close();
                        // FileWriter truncates, so a category that reappears after another
                        // category replaces what was written for it earlier.
                        fw = new FileWriter("/sdcard/init_data/" + category + ".json");
                        bw = new BufferedWriter(fw);

                        bw.write("{\n\"ver\": \"20160501.1\",\"list\": [");
                        category_name = category;
                        title = "";
                        first_title = true;
                    }

                    // Only the previous row's title is compared, so a title that comes back after
                    // a different one starts a second playlist.
                    boolean first_video = !title.equals(video_title);
                    if (first_video) {
                        if (false == first_title) {
                            // 전 플레이리스트를 닫아줌
                            bw.newLine();
                            bw.write("]},");
                        }
                        title = video_title;
                        // Since split removes trailing empties, the third field has at least one
                        // character here. A one-character field leaves an empty string, which
                        // fails to parse, so the id falls back to "".
                        String id = video_url.substring(0, video_url.length() - 1);
                        try {
                            JSONObject json = new JSONObject(id);
                            id = json.getString("id");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            id = "";
                        }

                        first_title = false;
                        String playlist_info = "{\"id\": \"{$ID}\",\"title\": \"{$TITLE}\",\"ver\": \"20160501.1\",\"list\": [";
                        playlist_info = playlist_info.replace("{$ID}", id);
                        playlist_info = playlist_info.replace("{$TITLE}", video_title);
                        bw.write(playlist_info);
                    }

                    // The third field without its last character (the row's comma) is written,
                    // with "," before every video but the playlist's first.
                    if (!first_video) bw.write(",");
                    bw.write(video_url.substring(0, video_url.length() - 1));
                    bw.newLine();
                } else {
                    // stop at the first malformed line, without the completion message
                    return;
                }
            }
            // Closes the last playlist and the category list after the final row; nothing is
            // written when no row was valid.
            if(null != bw) bw.write("\n]}]}");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            if(null != br) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(null != fr) {
                try {
                    fr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Closing bw also closes the FileWriter beneath it, so fw is not closed separately
            // here.
            if(null != bw) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // A missing data file or a failed read or write returns above without it, like a malformed line.
        AppUtils.showToast(this, "데이타 파일 생성완료");
    }

    @Override
    public void onClick(View v) {
        // Each case matches one of the four buttons registered in onCreate.
        switch (v.getId()) {
            case R.id.btnCheckVideo:
                // open check video
                Runnable okRun = new Runnable() {
                    @Override
                    public void run() {
                        openCheckVideo();
                    }
                };
                // okRun is the dialog's confirm action and null is passed for cancel; with Wi-Fi
                // on, the screen opens directly.
                if(!AppUtils.isWifiConnected()) {
                    AppUtils.showHtmlTwoButtonDialog(this, "WIFI 연결상태 확인", "WIFI상태가 아닙니다. 계속 진행?",
                            "확인", "취소", okRun, null);
                } else {
                    okRun.run();
                }
                break;

            case R.id.btnChangeNormalMode:
                changeNormalMode();
                break;

            case R.id.btnCreateInitData:
                createInitData();
                break;

            case R.id.btnLogcatOn:
                // No break follows, so control falls into default, which only breaks.
                AppUtils.logDebugEnable = true;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before findViewById, or the lookups below find no buttons.
        setContentView(R.layout.activity_admin);
        this.findViewById(R.id.btnCheckVideo).setOnClickListener(this);
        this.findViewById(R.id.btnChangeNormalMode).setOnClickListener(this);
        this.findViewById(R.id.btnCreateInitData).setOnClickListener(this);
        this.findViewById(R.id.btnLogcatOn).setOnClickListener(this);
    }
}
