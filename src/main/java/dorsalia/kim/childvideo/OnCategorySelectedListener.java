/*
 * Callback that receives a chosen category as a string map.
 */
package dorsalia.kim.childvideo;

import java.util.Map;

public interface OnCategorySelectedListener {
    void onCategorySelected(Map<String, String> data);
}
