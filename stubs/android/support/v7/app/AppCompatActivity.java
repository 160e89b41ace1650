/*
 * A small working replacement of the Android support library class AppCompatActivity, written from
 * the callers in this project: a plain framework Activity (not a FragmentActivity, so that Glide
 * uses the framework's fragment manager for it).
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
