/*
 * Shows a home-screen widget built from values in the widget SharedPreferences: a title, a day
 * count, a bottom text, an optional base64 image and an optional sid that is passed to the
 * activity opened on tap. onUpdate first publishes a layout with text only to every widget id. If
 * image data is present, it waits 600 ms on the main thread, then decodes and rounds the image on
 * the single-thread executor, and posts back to the main thread to publish the full layout again
 * with the picture. The first-added and last-removed callbacks send broadcasts limited to this
 * package, and first-added also schedules a midnight alarm.
 */
package cc.talvero.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import es.antonborri.home_widget.HomeWidgetProvider;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.text.StringsKt;

public final class MyAppWidgetProvider extends HomeWidgetProvider {

    /**
     * Holds no state; it is passed into its own static helpers so that they can call the instance
     * readers.
     */
    public static final Companion Companion = new Companion();

    /**
     * A static single worker thread, shared by every provider instance, so image jobs from
     * successive updates run one at a time in the order they were submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onUpdate(@NonNull Context context,
                         @NonNull AppWidgetManager appWidgetManager,
                         @NonNull int[] appWidgetIds,
                         @NonNull SharedPreferences widgetData) {

        Log.d("MyAppWidgetProvider", "========== onUpdate 开始 ==========");

        // The null check makes sure the text views always receive a string, even if getString
        // returns null despite the default.
        String title = widgetData.getString("widget_title", "暂无标题");
        if (title == null) {
            title = "暂无标题";
        }

        // Accepts either an int or a numeric string, so a stored "12" gives 12, while "abc" or a
        // missing key gives 0.
        int days = Companion.getPrefInt(Companion, widgetData, "widget_days", 0);
        String bottomText = widgetData.getString("widget_bottom_text", "暂无日期");
        if (bottomText == null) {
            bottomText = "暂无日期";
        }

        // Either value may be null: a null image skips the image pass, and a null sid leaves the
        // extra off the click intent.
        String imageBase64 = widgetData.getString("image_base64_key", null);
        String sid = widgetData.getString("widget_sid", null);

        // 保存天数到本地存储
        context.getSharedPreferences("widget_local_prefs", Context.MODE_PRIVATE)
                .edit()
                .putInt("local_days", days)
                .apply();
        Log.d("MyAppWidgetProvider", "已保存天数到本地存储: local_days = " + days);

        Log.d("MyAppWidgetProvider", "标题 - " + title);
        Log.d("MyAppWidgetProvider", "天数 - " + days);
        Log.d("MyAppWidgetProvider", "底部文字 - " + bottomText);
        Log.d("MyAppWidgetProvider", "SID - " + sid);
        Log.d("MyAppWidgetProvider", "图片数据: " + (imageBase64 != null ? "有 (" + imageBase64.length() + " 字符)" : "无"));

        // First pass: for each id, set the texts and the tap action and publish at once, so the
        // widget shows current text before any image is ready; the image view is not touched here.
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.home_widget);

            // Sizes are in dp and come from the host's options bundle; readBundleInt falls back to
            // 100 or 200 when a key is missing or not an integer.
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            int minWidth = Companion.getBundleInt(Companion, options, AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 100);
            int minHeight = Companion.getBundleInt(Companion, options, AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100);
            int maxWidth = Companion.getBundleInt(Companion, options, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 200);
            int maxHeight = Companion.getBundleInt(Companion, options, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200);
            
            Log.d("MyAppWidgetProvider", "Widget 尺寸 - MIN: " + minWidth + "x" + minHeight + 
                  ", MAX: " + maxWidth + "x" + maxHeight);
            
            int widgetSize = Math.min(maxWidth, maxHeight);

            Intent clickIntent = new Intent(context, MainActivity.class);
            // The action and flags match those in updateWidgets, so both passes build equivalent
            // tap intents.
            clickIntent.setAction("cc.talvero.app.OPEN_CALENDAR");
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            if (sid != null) {
                clickIntent.putExtra("sid", sid);
            }

            // From Android 12 (S) on, a PendingIntent must declare its mutability, so FLAG_MUTABLE
            // is added there; older versions get FLAG_UPDATE_CURRENT alone.
            int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                    : PendingIntent.FLAG_UPDATE_CURRENT;

            // Using appWidgetId as the request code gives each widget its own PendingIntent, and
            // FLAG_UPDATE_CURRENT replaces that intent's extras on later updates, so a changed sid
            // takes effect.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, appWidgetId, clickIntent, pendingIntentFlags);

            views.setOnClickPendingIntent(R.id.widget_container, pendingIntent);

            views.setTextViewText(R.id.widget_title, title);
            views.setTextViewText(R.id.widget_days, String.valueOf(days));
            views.setTextViewText(R.id.widget_bottom_text, bottomText);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        // An empty string is treated the same as no image, and the widgets keep the text-only
        // layout.
        if (imageBase64 != null && !imageBase64.isEmpty()) {
            // The lambda needs effectively final values, and title and bottomText may have been
            // reassigned above.
            @NonNull String finalTitle = title;
            @NonNull String finalBottomText = bottomText;

            // The delay starts counting after onUpdate returns, so the text-only views are already
            // published when the image work begins.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                processInBackground(imageBase64, context, appWidgetManager, appWidgetIds, this,
                        finalTitle, days, finalBottomText, sid);
            }, 600);
        }

        Log.d("MyAppWidgetProvider", "========== onUpdate 快速返回 ==========");
    }

    /**
     * Only enqueues processImage on the shared executor, so Base64 decoding and bitmap scaling run
     * off the thread that calls this method.
     */
    public static final void processInBackground(@NonNull String imageBase64,
                                             @NonNull Context context,
                                             @NonNull AppWidgetManager appWidgetManager,
                                             @NonNull int[] appWidgetIds,
                                             @NonNull MyAppWidgetProvider provider,
                                             @NonNull String title,
                                             int days,
                                             @NonNull String bottomText,
                                             @Nullable String sid) {
        executor.execute(() -> {
            processImage(imageBase64, context, appWidgetManager, appWidgetIds, provider,
                    title, days, bottomText, sid);
        });
    }

    /**
     * Decodes base64 to bytes and then to a Bitmap; an undecodable image logs and stops, leaving
     * the widgets with text only. Any exception, including bad base64 or an empty id array, ends
     * in the catch with the same result.
     */
    public static final void processImage(@NonNull String imageBase64,
                                    @NonNull Context context,
                                    @NonNull AppWidgetManager appWidgetManager,
                                    @NonNull int[] appWidgetIds,
                                    @NonNull MyAppWidgetProvider provider,
                                    @NonNull String title,
                                    int days,
                                    @NonNull String bottomText,
                                    @Nullable String sid) {
        try {
            byte[] decodedBytes = Base64.decode(imageBase64, Base64.DEFAULT);
            Bitmap original = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

            if (original != null) {
                float density = context.getResources().getDisplayMetrics().density;
                // Only the first id's max width sets the image size, and that one bitmap is then
                // used for every id.
                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetIds[0]);
                int maxWidth = Companion.getBundleInt(Companion, options, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 200);

                // Converts dp to px; for example, a max width of 200 dp at density 2.75 gives a
                // 550 px square and a radius of 34.375 px, which is one sixteenth of the side.
                int targetSize = (int) (maxWidth * density);
                float radius = (maxWidth * density) * 0.0625f;
                Bitmap rounded = provider.roundBitmap(original, targetSize, radius);

                Log.d("MyAppWidgetProvider", "图片处理完成: " + rounded.getWidth() + "x" + rounded.getHeight());

                // RemoteViews are published on the main thread; the original is passed along so it
                // can be recycled there after use.
                new Handler(Looper.getMainLooper()).post(() -> {
                    updateWidgets(appWidgetIds, context, title, days, bottomText, rounded, appWidgetManager, original, sid);
                });
            } else {
                Log.w("MyAppWidgetProvider", "Bitmap 解码失败");
            }
        } catch (Exception e) {
            Log.e("MyAppWidgetProvider", "处理图片失败: " + e.getMessage(), e);
        }
    }

    /**
     * updateAppWidget replaces the whole view set, so this second pass rebuilds the texts and the
     * tap intent along with the image for each id.
     */
    public static final void updateWidgets(@NonNull int[] appWidgetIds,
                                      @NonNull Context context,
                                      @NonNull String title,
                                      int days,
                                      @NonNull String bottomText,
                                      @NonNull Bitmap rounded,
                                      @NonNull AppWidgetManager appWidgetManager,
                                      @NonNull Bitmap original,
                                      @Nullable String sid) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.home_widget);
            Intent clickIntent = new Intent(context, MainActivity.class);
            clickIntent.setAction("cc.talvero.app.OPEN_CALENDAR");
            clickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

            if (sid != null) {
                clickIntent.putExtra("sid", sid);
            }

            int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                    : PendingIntent.FLAG_UPDATE_CURRENT;

            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context, appWidgetId, clickIntent, pendingIntentFlags);

            views.setOnClickPendingIntent(R.id.widget_container, pendingIntent);

            views.setTextViewText(R.id.widget_title, title);
            views.setTextViewText(R.id.widget_days, String.valueOf(days));
            views.setTextViewText(R.id.widget_bottom_text, bottomText);
            views.setImageViewBitmap(R.id.widget_image, rounded);

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        // Recycled only after the loop; only the rounded bitmap is attached to the views, never
        // the original.
        original.recycle();

        Log.d("MyAppWidgetProvider", "圆角图片已更新到 Widget");
    }

    @NonNull
    public final Bitmap roundBitmap(@NonNull Bitmap src, int targetSize, float radius) {
        // Scales to a square whatever the source's aspect ratio, so an 800x400 image drawn at 550
        // px is stretched to 550x550.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(src, targetSize, targetSize, true);

        // ARGB_8888 carries alpha, so the corners outside the clip stay transparent.
        Bitmap output = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Path path = new Path();
        RectF rect = new RectF(0, 0, targetSize, targetSize);
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // The clip must be set before drawing, so that only pixels inside the rounded rectangle
        // are written to the output.
        canvas.clipPath(path);
        canvas.drawBitmap(scaledBitmap, 0f, 0f, paint);

        // The scaled copy has been drawn into the output and is no longer needed; only the output
        // is returned.
        scaledBitmap.recycle();

        return output;
    }

    @Override
    public void onAppWidgetOptionsChanged(@NonNull Context context, @NonNull AppWidgetManager appWidgetManager, int appWidgetId, @NonNull Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        // Size changes are only logged; the widget is not redrawn here, and the image keeps the
        // size computed at the last update.
        int minWidth = Companion.getBundleInt(Companion, newOptions, AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 100);
        int minHeight = Companion.getBundleInt(Companion, newOptions, AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100);
        int maxWidth = Companion.getBundleInt(Companion, newOptions, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 200);
        int maxHeight = Companion.getBundleInt(Companion, newOptions, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200);

        Log.d("MyAppWidgetProvider", "小组件 " + appWidgetId + " 尺寸改变: " + 
              minWidth + "x" + minHeight + " / " + 
              maxWidth + "x" + maxHeight);
    }

    @Override
    public void onDeleted(@NonNull Context context, @NonNull int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Log.d("MyAppWidgetProvider", "========== 小组件已删除: " + Arrays.toString(appWidgetIds) + " ==========");
    }

    @Override
    public void onDisabled(@NonNull Context context) {
        super.onDisabled(context);
        Log.d("MyAppWidgetProvider", "========== 最后一个小组件已从桌面移除 ==========");
        
        // setPackage limits delivery to this app, where WidgetDisabledReceiver matches on this
        // action.
        Intent broadcastIntent = new Intent("cc.talvero.app.WIDGET_DISABLED");
        broadcastIntent.setPackage(context.getPackageName());
        context.sendBroadcast(broadcastIntent);
        
        Log.d("MyAppWidgetProvider", "已发送 WIDGET_DISABLED 广播通知 Flutter");
    }

    @Override
    public void onEnabled(@NonNull Context context) {
        super.onEnabled(context);
        Log.d("MyAppWidgetProvider", "========== 第一个小组件已添加到桌面 ==========");

        // Delivered only inside this package and handled by WidgetEnabledReceiver, which matches
        // on this action.
        Intent broadcastIntent = new Intent("cc.talvero.app.WIDGET_ENABLED");
        broadcastIntent.setPackage(context.getPackageName());
        context.sendBroadcast(broadcastIntent);

        Log.d("MyAppWidgetProvider", "已发送 WIDGET_ENABLED 广播通知 Flutter");

        // 启动午夜闹钟
        MidnightAlarmReceiver.Companion.scheduleMidnightAlarm(context);
        Log.d("MyAppWidgetProvider", "已启动午夜更新闹钟");
    }

    @Override
    public void onRestored(@NonNull Context context, @NonNull int[] oldWidgetIds, @NonNull int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);
        // Restoring only logs the old-to-new id mapping; no widget is redrawn here.
        Log.d("MyAppWidgetProvider", "小组件从备份恢复: " + Arrays.toString(oldWidgetIds) + " -> " + Arrays.toString(newWidgetIds));
    }

    public static final class Companion {
        public Companion() {}

        /**
         * Both static helpers just forward to the instance readers on the companion they are
         * given.
         */
        public static final int getPrefInt(Companion companion, SharedPreferences preferences, String key, int defaultValue) {
            return companion.readPrefInt(preferences, key, defaultValue);
        }

        public static final int getBundleInt(Companion companion, Bundle bundle, String key, int defaultValue) {
            return companion.readBundleInt(bundle, key, defaultValue);
        }

        /**
         * Tries getInt first; if the key holds another type, the ClassCastException path reads it
         * as a string instead. For example, "7" gives 7, while "x" or an absent key gives the
         * default. A type that is neither int nor string makes getString throw too, which the
         * inner catch turns into the default.
         */
        public final int readPrefInt(SharedPreferences preferences, String key, int defaultValue) {
            try {
                return preferences.getInt(key, defaultValue);
            } catch (ClassCastException e) {
                Log.w("MyAppWidgetProvider", "SharedPreferences 中的 " + key + " 是 String 类型，正在转换...");
                try {
                    String stringValue = preferences.getString(key, null);
                    if (stringValue != null) {
                        Integer parsed = StringsKt.toIntOrNull(stringValue);
                        return parsed != null ? parsed : defaultValue;
                    }
                } catch (Exception ex) {
                    Log.e("MyAppWidgetProvider", "转换 SharedPreferences 值失败: " + key + ", 使用默认值 " + defaultValue, ex);
                }
            } catch (Exception e) {
                Log.e("MyAppWidgetProvider", "获取 SharedPreferences 值失败: " + key + ", 使用默认值 " + defaultValue, e);
            }
            return defaultValue;
        }

        /**
         * Returns an Integer as is and parses a String, so "150" gives 150. A Long, any other
         * type, a missing key or an unparsable string gives the default, and a null bundle throws
         * inside the try, which also ends at the default.
         */
        public final int readBundleInt(Bundle bundle, String key, int defaultValue) {
            try {
                Object value = bundle.get(key);
                if (value instanceof Integer) {
                    return ((Integer) value).intValue();
                }
                if (value instanceof String) {
                    Integer parsed = StringsKt.toIntOrNull((String) value);
                    return parsed != null ? parsed : defaultValue;
                }
            } catch (Exception e) {
                Log.w("MyAppWidgetProvider", "获取 Bundle 值失败: " + key + ", 使用默认值 " + defaultValue, e);
            }
            return defaultValue;
        }
    }
}
