/*
 * Finds the action bar's title view by looking up the platform's internal id names at run time.
 */
package dorsalia.kim.childvideo;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ViewTools {

    /**
     * The action bar's title view in the decor view, or null when there is none.
     */
    public static View findActionBarTitle(View root) {
        // getIdentifier returns 0 for an unknown name, and findViewById is skipped in that case.
        int id = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
        View title = id == 0 ? null : root.findViewById(id);
        if (title != null) {
            return title;
        }
        // Fallback: the first TextView among the bar's direct children, in child order; deeper
        // descendants are not searched.
        int barId = Resources.getSystem().getIdentifier("action_bar", "id", "android");
        View bar = barId == 0 ? null : root.findViewById(barId);
        if (bar instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) bar;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i) instanceof TextView) {
                    return group.getChildAt(i);
                }
            }
        }
        return null;
    }
}
