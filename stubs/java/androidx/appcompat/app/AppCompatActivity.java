/*
 * Stand-in for androidx.appcompat's AppCompatActivity (an AAR): the callers use only what a plain
 * Activity has (setContentView, findViewById, getWindow, onBackPressed), so it is one.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
