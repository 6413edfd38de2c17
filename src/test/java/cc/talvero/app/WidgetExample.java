/*
 * A runnable walk-through rather than a check. It stores whichever -D properties are given into
 * the widget data, places the requested number of widgets, and drains the picture pass with the
 * same 600 ms, executor and idle steps the provider tests use. It then prints each widget's texts
 * and picture size, and the activity started by tapping the first widget. It asserts nothing, so
 * it fails only when something throws.
 */
package cc.talvero.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: plays the app, which writes the widget's data into HomeWidgetPreferences, and
 * the launcher, which places the widgets and taps the first one. Values come from -D properties.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetExample {

    @Test
    public void run() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor data = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE).edit();
        // Only properties that are set are written, so an absent one leaves the provider's
        // default; every value is stored as a string, widget_days included.
        for (String key : new String[] {"widget_title", "widget_days", "widget_bottom_text", "widget_sid"}) {
            if (System.getProperty(key) != null) {
                data.putString(key, System.getProperty(key));
            }
        }
        if (System.getProperty("image") != null) {
            // A missing or unreadable image path throws here and ends the run; the bytes are
            // stored as one-line base64 (NO_WRAP).
            byte[] picture = Files.readAllBytes(Paths.get(System.getProperty("image")));
            data.putString("image_base64_key", Base64.encodeToString(picture, Base64.NO_WRAP));
        }
        data.commit();

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = shadowOf(manager).createWidgets(MyAppWidgetProvider.class, R.layout.home_widget,
                Integer.parseInt(System.getProperty("widgets", "1")));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        MyAppWidgetProvider.executor.submit(() -> { }).get();
        shadowOf(getMainLooper()).idle();

        for (int id : ids) {
            View view = shadowOf(manager).getViewFor(id);
            Drawable image = ((ImageView) view.findViewById(R.id.widget_image)).getDrawable();
            // A widget whose picture did not decode has no BitmapDrawable and prints picture=none.
            Bitmap picture = image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
            System.out.println("widget " + id
                    + ": title=" + ((TextView) view.findViewById(R.id.widget_title)).getText()
                    + " days=" + ((TextView) view.findViewById(R.id.widget_days)).getText()
                    + " bottom=" + ((TextView) view.findViewById(R.id.widget_bottom_text)).getText()
                    + " picture=" + (picture != null ? picture.getWidth() + "x" + picture.getHeight() : "none"));
        }

        shadowOf(manager).getViewFor(ids[0]).findViewById(R.id.widget_container).performClick();
        // The shadow records the started intent instead of launching anything; its class, action
        // and sid extra are printed.
        Intent started = shadowOf(context).getNextStartedActivity();
        System.out.println("tap on widget " + ids[0] + " started " + started.getComponent().getClassName()
                + " action=" + started.getAction() + " sid=" + started.getStringExtra("sid"));
    }
}
