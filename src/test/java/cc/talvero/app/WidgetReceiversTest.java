/*
 * Covers the broadcast side of the widget. Enabling and disabling through the provider set pending
 * flags in the widget_status preferences. A placed widget arms a midnight alarm, and firing that
 * alarm rebuilds the widget from current data and arms the next one. Alarms are read from the
 * shadow AlarmManager and fired by sending their PendingIntent, so no real time passes.
 */
package cc.talvero.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetReceiversTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private SharedPreferences status() {
        return context.getSharedPreferences("widget_status", Context.MODE_PRIVATE);
    }

    private void sendToProvider(String action) {
        context.sendBroadcast(new Intent(action).setClass(context, MyAppWidgetProvider.class));
        shadowOf(getMainLooper()).idle();
    }

    private static long nextLocalMidnight() {
        // Computed with java.time in the system zone, apart from the Calendar arithmetic in
        // MidnightAlarmReceiver, so the two methods must agree on 00:00 of tomorrow.
        return LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    public void theFirstWidgetSetsTheEnabledFlagThroughTheManifestReceiver() {
        // Called directly with a null intent and then with a different action, the receiver must
        // leave no enabled flag behind.
        new WidgetEnabledReceiver().onReceive(context, null);
        new WidgetEnabledReceiver().onReceive(context, new Intent("cc.talvero.app.WIDGET_DISABLED"));
        assertFalse(status().contains("widget_enabled_pending"));

        // The system's enable action sent to the provider must end with the enabled flag true, and
        // the disabled flag must stay absent.
        sendToProvider(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        assertTrue(status().getBoolean("widget_enabled_pending", false));
        assertFalse(status().contains("widget_disabled_pending"));
    }

    @Test
    public void theLastWidgetSetsTheDisabledFlagThroughTheManifestReceiver() {
        // This mirrors the enable test: the enabled action leaves no disabled flag, and the
        // provider's disable action sets only the disabled flag.
        new WidgetDisabledReceiver().onReceive(context, new Intent("cc.talvero.app.WIDGET_ENABLED"));
        assertFalse(status().contains("widget_disabled_pending"));

        sendToProvider(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        assertTrue(status().getBoolean("widget_disabled_pending", false));
        assertFalse(status().contains("widget_enabled_pending"));
    }

    @Test
    public void theMidnightAlarmUpdatesEveryWidgetAndArmsTheNextMidnight() throws Exception {
        SharedPreferences widgetData = context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
        widgetData.edit().putString("widget_title", "昨天").commit();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int id = shadowOf(manager).createWidget(MyAppWidgetProvider.class, R.layout.home_widget);
        shadowOf(getMainLooper()).idle();

        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // After one widget is placed there must be exactly one alarm: RTC_WAKEUP, at the next
        // local midnight, aimed at MidnightAlarmReceiver.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(nextLocalMidnight(), alarm.triggerAtTime);
        assertEquals(MidnightAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // The title changes before the alarm fires, so the new text proves that the widget was
        // rebuilt from data read at firing time.
        widgetData.edit().putString("widget_title", "今天").commit();
        alarm.operation.send();
        shadowOf(getMainLooper()).idle();
        // Two idles are needed. The first delivers the alarm to MidnightAlarmReceiver, which
        // queues an update broadcast to the provider, and the second delivers that broadcast.
        shadowOf(getMainLooper()).idle();

        TextView title = shadowOf(manager).getViewFor(id).findViewById(R.id.widget_title);
        assertEquals("今天", title.getText().toString());
        // After firing there is still an alarm at the next midnight: the one the receiver armed
        // again for 00:00 of tomorrow.
        assertEquals(nextLocalMidnight(), alarms.peekNextScheduledAlarm().triggerAtTime);
    }
}
