/*
 * Search screen: the button passes the trimmed word to search(), which fills the shared items list
 * from two SQLite queries, and a tapped row becomes result extras before the activity finishes.
 * items is the very list the SimpleAdapter was built on, so search edits it in place and then
 * notifies the adapter rather than replacing it.
 */
package dorsalia.kim.childvideo;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import dorsalia.kim.childvideo.util.AppSettings;
import dorsalia.kim.childvideo.util.AppUtils;

/**
 * Lists the sub-categories, and while isSearchCategory the main categories, whose title holds the
 * word. A picked row goes back to MainActivity.onActivityResult (request 100) as mcategory,
 * scategory (sub-categories only), mtitle and stitle.
 */
public class SearchActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    EditText searchText;
    ArrayList<Map<String, String>> items = new ArrayList<>();
    SimpleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        searchText = findViewById(R.id.searchText);
        findViewById(R.id.btnSearch).setOnClickListener(this);

        // Rows show "title" over "sub": the sub-category over its main category's title.
        adapter = new SimpleAdapter(this, items, android.R.layout.simple_list_item_2,
                new String[]{"title", "sub"}, new int[]{android.R.id.text1, android.R.id.text2});
        ListView listView = findViewById(R.id.searchList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String word = searchText.getText().toString().trim();
        // A blank or all-space word is refused, since it would make the pattern '%%' and match
        // every title.
        if (word.isEmpty()) {
            AppUtils.showToast(this, getString(R.string.search_empty));
            return;
        }
        search(word);
    }

    void search(String word) {
        // Clearing first makes each search replace the previous results. Both queries wrap the
        // bound word in % on both sides, so "cat" matches "Concatenate", and a % or _ typed by the
        // user still acts as a LIKE wildcard; SQLite's LIKE ignores case only for ASCII letters.
        items.clear();

        // My playlists have no MAINCATEGORY row, so their main title comes from R.string.myplaylist.
        Cursor cursor = ChildVideoApp.getDbHelper().query(
                "select s._mcategory_id, s._scategory_id, s._title, m._title from SUBCATEGORY s"
                        + " left join MAINCATEGORY m on s._mcategory_id = m._mcategory_id"
                        + " where s._title like '%'||?||'%' order by s._id;", new String[]{word});
        while (cursor.moveToNext()) {
            String mcategory = cursor.getString(0);
            // Column indexes follow the select list: 0 main id, 1 sub id, 2 sub title, 3 main
            // title from the left join.
            String mtitle = mcategory.equals("myplaylist") ? getString(R.string.myplaylist) : cursor.getString(3);
            addItem(mcategory, cursor.getString(1), mtitle, cursor.getString(2));
        }
        cursor.close();

        // Main-category matches are appended after all sub-category ones, and only while the
        // setting is on; they carry no scategory.
        if (AppSettings.isSearchCategory()) {
            cursor = ChildVideoApp.getDbHelper().query(
                    "select _mcategory_id, _title from MAINCATEGORY where _title like '%'||?||'%' order by _id;",
                    new String[]{word});
            while (cursor.moveToNext()) {
                addItem(cursor.getString(0), null, cursor.getString(1), null);
            }
            cursor.close();
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps the raw ids and titles for the result and derives the two shown texts: a sub-category
     * row shows its own title over the main title, a main-category row shows its title over the
     * search_main_category label.
     */
    void addItem(String mcategory, String scategory, String mtitle, String stitle) {
        Map<String, String> item = new HashMap<>();
        item.put("mcategory", mcategory);
        item.put("scategory", scategory);
        item.put("mtitle", mtitle);
        item.put("stitle", stitle);
        item.put("title", scategory != null ? stitle : mtitle);
        item.put("sub", scategory != null ? mtitle : getString(R.string.search_main_category));
        items.add(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map<String, String> item = items.get(position);
        Intent data = new Intent();
        // Only these four keys are returned; the display keys title and sub stay behind.
        for (String key : new String[]{"mcategory", "scategory", "mtitle", "stitle"}) {
            // scategory and stitle stay absent for a main category.
            if (item.get(key) != null) {
                data.putExtra(key, item.get(key));
            }
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
