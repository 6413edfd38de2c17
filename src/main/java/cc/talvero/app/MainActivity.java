package cc.talvero.app;

import android.app.Activity;

/**
 * The app's activity: the launcher icon and a tap on the widget open it.
 */
public final class MainActivity extends Activity {
}
