/*
 * Records that a widget was added: on the WIDGET_ENABLED broadcast from the provider's onEnabled,
 * it sets a pending flag in the widget_status preferences. A null context or any other action is
 * ignored.
 */
package cc.talvero.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.Objects;

public final class WidgetEnabledReceiver extends BroadcastReceiver {

    public static final Companion Companion = new Companion();

    @Override
    public void onReceive(@Nullable Context context, @Nullable Intent intent) {
        if (context == null) {
            return;
        }

        // A null intent yields a null action, which fails the comparison, so the method returns
        // early.
        if (!Objects.equals(intent != null ? intent.getAction() : null, "cc.talvero.app.WIDGET_ENABLED")) {
            return;
        }

        Log.d("WidgetEnabledReceiver", "========== 收到小组件启用广播 ==========");
        Log.d("WidgetEnabledReceiver", "✅ 小组件已添加，将使用 HomeWidget 预先埋入的数据");
        Log.d("WidgetEnabledReceiver", "注意：数据需要在应用运行时通过 Flutter 代码预先保存");

        SharedPreferences prefs = context.getSharedPreferences("widget_status", Context.MODE_PRIVATE);
        // apply writes asynchronously; this receiver only ever sets the flag to true.
        prefs.edit().putBoolean("widget_enabled_pending", true).apply();
        Log.d("WidgetEnabledReceiver", "已保存小组件启用标记到 SharedPreferences");
    }

    public static final class Companion {
        public Companion() {}
    }
}
