/*
 * Robolectric checks of MyAppWidgetProvider, driven the way a launcher would drive it. Each test
 * writes widget data into HomeWidgetPreferences, places widgets through the shadow
 * AppWidgetManager, and reads the TextViews and ImageView of each widget's rendered view. Text is
 * bound while the main looper idles after placement or a broadcast. A picture takes three hops,
 * which runPicturePass drains in order before any image is inspected. Resize, delete and restore
 * are judged only by the provider's log lines, and the int readers on its Companion are called
 * directly.
 */
package cc.talvero.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MyAppWidgetProviderTest {

    /**
     * Both fields come from the application of the running test, so preferences and widgets start
     * empty in each test.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);

    private SharedPreferences widgetData() {
        return context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
    }

    private int[] place(int count) {
        // Idling after placement runs whatever the update left queued on the main looper, so the
        // text views are filled when this returns; a picture still needs runPicturePass.
        int[] ids = shadowOf(manager).createWidgets(MyAppWidgetProvider.class, R.layout.home_widget, count);
        shadowOf(getMainLooper()).idle();
        return ids;
    }

    private String text(int id, int viewId) {
        // Reads the current text of one child of a widget's rendered view; a viewId that is not a
        // TextView throws ClassCastException.
        return ((TextView) shadowOf(manager).getViewFor(id).findViewById(viewId)).getText().toString();
    }

    private void send(Intent intent) {
        // setClass makes the broadcast explicit to the provider, and the idle delivers it before
        // the caller asserts.
        context.sendBroadcast(intent.setClass(context, MyAppWidgetProvider.class));
        shadowOf(getMainLooper()).idle();
    }

    /** The 600 ms delay on the main looper, the decode on the executor, then the views on the main looper. */
    private void runPicturePass() throws Exception {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        // Waiting on an empty task submitted after the decode tells the test that the executor has
        // reached it; the idle that follows then applies the views the decode posted back.
        MyAppWidgetProvider.executor.submit(() -> { }).get();
        shadowOf(getMainLooper()).idle();
    }

    private static boolean logged(String fragment) {
        // True if any message logged under the provider's tag during this test contains the
        // fragment.
        return ShadowLog.getLogsForTag("MyAppWidgetProvider").stream().anyMatch(l -> l.msg.contains(fragment));
    }

    @Test
    public void everyPlacedWidgetShowsTheStoredDataOrTheDefaults() {
        // widget_days is stored as text here; the local_days check below shows the provider also
        // saves it as the int 12 in widget_local_prefs.
        widgetData().edit().putString("widget_title", "纪念日").putString("widget_days", "12")
                .putString("widget_bottom_text", "2026-01-01").commit();
        int[] ids = place(2);
        for (int id : ids) {
            assertEquals("纪念日", text(id, R.id.widget_title));
            assertEquals("12", text(id, R.id.widget_days));
            assertEquals("2026-01-01", text(id, R.id.widget_bottom_text));
        }
        assertEquals(12, context.getSharedPreferences("widget_local_prefs", Context.MODE_PRIVATE).getInt("local_days", -1));

        // Clearing the data and sending the update again shows that the defaults come from absent
        // keys; local_days falls to 0 together with the days text.
        widgetData().edit().clear().commit();
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
        for (int id : ids) {
            assertEquals("暂无标题", text(id, R.id.widget_title));
            assertEquals("0", text(id, R.id.widget_days));
            assertEquals("暂无日期", text(id, R.id.widget_bottom_text));
        }
        assertEquals(0, context.getSharedPreferences("widget_local_prefs", Context.MODE_PRIVATE).getInt("local_days", -1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "xhdpi")
    public void thePictureLandsScaledAndRoundedOnEveryWidget() throws Exception {
        // An 8×8 opaque red PNG is stored as base64 with line breaks (DEFAULT); widget_days goes
        // in as an int this time, yet the days text still reads 3.
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        widgetData().edit().putString("widget_title", "相册").putInt("widget_days", 3)
                .putString("image_base64_key", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT)).commit();

        int[] ids = place(2);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 120);
        // Only the first widget gets a maximum width of 120 dp; at xhdpi (2 px per dp) that is 240
        // px, and both widgets are expected at 240×240.
        manager.updateAppWidgetOptions(ids[0], options);
        runPicturePass();

        for (int id : ids) {
            ImageView image = shadowOf(manager).getViewFor(id).findViewById(R.id.widget_image);
            Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
            assertEquals(240, shown.getWidth());
            assertEquals(240, shown.getHeight());
            // A transparent corner with red at the centre shows that the 8×8 source was scaled up
            // and its corners were clipped round.
            assertEquals(Color.TRANSPARENT, shown.getPixel(0, 0));
            assertEquals(Color.RED, shown.getPixel(120, 120));
            assertEquals("相册", text(id, R.id.widget_title));
            assertEquals("3", text(id, R.id.widget_days));
            assertEquals("暂无日期", text(id, R.id.widget_bottom_text));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textThatIsNoPictureLeavesTheTextOnlyWidget() throws Exception {
        widgetData().edit().putString("widget_title", "无图").putString("image_base64_key", "").commit();
        int id = place(1)[0];
        // An empty picture string must not start a picture pass: a zero next-task time means no
        // delayed task, such as the 600 ms picture delay, is waiting after placement.
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());

        // This is valid base64 of bytes that are not an image. The decode fails and is logged, and
        // the widget keeps its text while the ImageView gets no bitmap.
        widgetData().edit().putString("image_base64_key",
                Base64.encodeToString("no picture here".getBytes(), Base64.DEFAULT)).commit();
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        runPicturePass();

        assertTrue(logged("Bitmap 解码失败"));
        ImageView image = shadowOf(manager).getViewFor(id).findViewById(R.id.widget_image);
        assertFalse(image.getDrawable() instanceof BitmapDrawable);
        assertEquals("无图", text(id, R.id.widget_title));
    }

    @Test
    public void aTapOpensMainActivityWithTheSid() {
        widgetData().edit().putString("widget_sid", "s-42").commit();
        int id = place(1)[0];
        // performClick fires the pending intent that the provider set on the container; the shadow
        // application records the activity it starts.
        shadowOf(manager).getViewFor(id).findViewById(R.id.widget_container).performClick();

        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("cc.talvero.app.OPEN_CALENDAR", started.getAction());
        assertEquals("s-42", started.getStringExtra("sid"));
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
        // The mask keeps only these three flags, so any other flags on the intent do not affect
        // the check.
        assertEquals(flags, started.getFlags() & flags);
        // Starting MainActivity with that intent must not make it finish at once.
        assertFalse(Robolectric.buildActivity(MainActivity.class, started).setup().get().isFinishing());
    }

    @Test
    public void theLauncherIconOpensMainActivity() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Resolves the launcher intent from the manifest, which must target MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    }

    @Test
    public void resizeDeleteAndRestoreAreLogged() {
        int[] ids = place(2);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110);
        // The max width goes in as the string "320" and the heights are never set; the expected
        // line below still shows 320, and 100 and 200 for the heights.
        options.putString(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, "320");
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]));
        // The restore maps ids[0] as the old id to ids[1] as the new one; the provider only has to
        // log the pair.
        send(new Intent(AppWidgetManager.ACTION_APPWIDGET_RESTORED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS, new int[] {ids[0]})
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {ids[1]}));

        assertTrue(logged("小组件 " + ids[0] + " 尺寸改变: 110x100 / 320x200"));
        assertTrue(logged("小组件已删除: [" + ids[0] + "]"));
        assertTrue(logged("小组件从备份恢复: [" + ids[0] + "] -> [" + ids[1] + "]"));
    }

    @Test
    public void intReadersTakeIntsAndNumericTextElseTheDefault() {
        widgetData().edit().putInt("int", 5).putString("text", "12").putString("word", "十二")
                .putBoolean("flag", true).commit();
        MyAppWidgetProvider.Companion c = MyAppWidgetProvider.Companion;
        // The readers take the Companion instance as their first argument. An int and numeric text
        // both give a number, while non-numeric text, a boolean and a missing key give the default
        // -1.
        assertEquals(5, MyAppWidgetProvider.Companion.getPrefInt(c, widgetData(), "int", -1));
        assertEquals(12, MyAppWidgetProvider.Companion.getPrefInt(c, widgetData(), "text", -1));
        assertEquals(-1, MyAppWidgetProvider.Companion.getPrefInt(c, widgetData(), "word", -1));
        assertEquals(-1, MyAppWidgetProvider.Companion.getPrefInt(c, widgetData(), "flag", -1));
        assertEquals(-1, MyAppWidgetProvider.Companion.getPrefInt(c, widgetData(), "missing", -1));

        Bundle bundle = new Bundle();
        bundle.putInt("int", 6);
        bundle.putString("text", "34");
        bundle.putString("word", "x");
        bundle.putLong("long", 7L);
        // getBundleInt follows the same rule, and it also returns the default for the long 7 and
        // for a null bundle, so only ints and numeric strings count.
        assertEquals(6, MyAppWidgetProvider.Companion.getBundleInt(c, bundle, "int", -1));
        assertEquals(34, MyAppWidgetProvider.Companion.getBundleInt(c, bundle, "text", -1));
        assertEquals(-1, MyAppWidgetProvider.Companion.getBundleInt(c, bundle, "word", -1));
        assertEquals(-1, MyAppWidgetProvider.Companion.getBundleInt(c, bundle, "long", -1));
        assertEquals(-1, MyAppWidgetProvider.Companion.getBundleInt(c, bundle, "missing", -1));
        assertEquals(-1, MyAppWidgetProvider.Companion.getBundleInt(c, null, "int", -1));
    }
}
