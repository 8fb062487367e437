/*
 * Stand-in for the support library's activity class that MainActivity extends (ActionBarActivity,
 * as the app's build named it): the same as e.
 */
package android.support.v7.a;

public class b extends e {
}
