/*
 * Stand-in for the support library's action bar class (android.support.v7.app.ActionBar, as the
 * app's build named it): it hands each call on to the platform's android.app.ActionBar.
 */
package android.support.v7.a;

public class a {
    private final android.app.ActionBar bar;

    public a(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** setDisplayHomeAsUpEnabled */
    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** isShowing */
    public Boolean d() {
        return bar.isShowing();
    }

    /** isHideOnContentScrollEnabled */
    public Boolean e() {
        return bar.isHideOnContentScrollEnabled();
    }
}
