/*
 * A small working replacement of the Android support library class FragmentActivity, written from
 * its one caller: Glide 3.7.0 tests "context instanceof FragmentActivity". No activity of the app
 * extends it.
 */
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
