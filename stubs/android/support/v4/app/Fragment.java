/*
 * A small working replacement of the Android support library class Fragment, written from its
 * one caller: Glide 3.7.0's Glide.with(Fragment) overload, which javac must see to pick
 * Glide.with(Context). The app has no support fragments.
 */
package android.support.v4.app;

public class Fragment {
}
