/*
 * Declares an empty Activity subclass that adds no behavior of its own.
 */
package app.compat.activity;

import android.app.Activity;

public class BaseActivity extends Activity {
}
