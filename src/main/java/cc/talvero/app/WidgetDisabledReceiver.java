/*
 * Records that the widget was removed: on the WIDGET_DISABLED broadcast from the provider's
 * onDisabled, it sets a pending flag in the widget_status preferences. A null context or any other
 * action is ignored.
 */
package cc.talvero.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.Objects;

public final class WidgetDisabledReceiver extends BroadcastReceiver {

    public static final Companion Companion = new Companion();

    @Override
    public void onReceive(@Nullable Context context, @Nullable Intent intent) {
        if (context == null) {
            return;
        }

        // A null intent yields a null action, which fails the comparison, so the method returns
        // early.
        if (!Objects.equals(intent != null ? intent.getAction() : null, "cc.talvero.app.WIDGET_DISABLED")) {
            return;
        }

        Log.d("WidgetDisabledReceiver", "========== 收到小组件禁用广播 ==========");
        Log.d("WidgetDisabledReceiver", "✅ 小组件已从桌面移除");

        SharedPreferences prefs = context.getSharedPreferences("widget_status", Context.MODE_PRIVATE);
        // apply writes asynchronously; the flag is only ever set to true here.
        prefs.edit().putBoolean("widget_disabled_pending", true).apply();
        Log.d("WidgetDisabledReceiver", "已保存小组件禁用标记到 SharedPreferences");
    }

    public static final class Companion {
        public Companion() {}
    }
}
