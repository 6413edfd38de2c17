/*
 * Keeps the home-screen widgets in step with the date. At local midnight the receiver fetches the
 * widget ids currently bound to MyAppWidgetProvider, broadcasts an update for them, and then
 * re-arms itself through Companion.scheduleMidnightAlarm. Each firing arms only the next one, so
 * the chain from a firing depends on onReceive reaching its last line.
 */
package cc.talvero.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Fires at local midnight, has MyAppWidgetProvider rebuild every placed widget from the data as it
 * is then, and arms the next midnight.
 */
public final class MidnightAlarmReceiver extends BroadcastReceiver {

    /**
     * Shared instance through which callers reach scheduleMidnightAlarm; Companion holds no
     * fields, so any instance behaves the same.
     */
    public static final Companion Companion = new Companion();

    @Override
    public void onReceive(@Nullable Context context, @Nullable Intent intent) {
        // Without a context nothing can be looked up or armed, so the next midnight is not armed
        // from this firing.
        if (context == null) {
            return;
        }

        Log.d("MidnightAlarmReceiver", "========== 午夜闹钟触发 ==========");

        // The ids are read at firing time, so widgets placed or removed since the last alarm are
        // counted; an empty array is still broadcast.
        int[] appWidgetIds = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, MyAppWidgetProvider.class));
        Intent updateIntent = new Intent(context, MyAppWidgetProvider.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // The intent names MyAppWidgetProvider explicitly, so only that provider receives this
        // update.
        context.sendBroadcast(updateIntent);
        Log.d("MidnightAlarmReceiver", "已发送小组件更新广播: " + Arrays.toString(appWidgetIds));

        // Re-arms after the broadcast, using 00:00 of the day after the firing time.
        Companion.scheduleMidnightAlarm(context);
    }

    public static final class Companion {
        public Companion() {}

        /**
         * Arms an inexact alarm for 00:00 of tomorrow. One request code with FLAG_UPDATE_CURRENT,
         * so arming again replaces the earlier alarm.
         */
        public final void scheduleMidnightAlarm(@NonNull Context context) {
            Calendar midnight = Calendar.getInstance();
            // Adding a day and then zeroing every time field gives the coming midnight. At 23:59
            // on the 5th this yields 00:00 on the 6th, and a firing at 00:00:02 on the 6th yields
            // 00:00 on the 7th, so a firing never re-arms its own instant.
            midnight.add(Calendar.DAY_OF_YEAR, 1);
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);

            // From Android 12 (S) a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
            // added there; older versions get FLAG_UPDATE_CURRENT alone.
            int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    : PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
                    context, 0, new Intent(context, MidnightAlarmReceiver.class), pendingIntentFlags);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The trigger is epoch wall-clock time, with midnight taken in the default time zone
            // at arming; RTC_WAKEUP wakes a sleeping device to deliver it.
            alarmManager.set(AlarmManager.RTC_WAKEUP, midnight.getTimeInMillis(), pendingIntent);
            Log.d("MidnightAlarmReceiver", "已设置午夜闹钟: " + midnight.getTime());
        }
    }
}
