package com.renrinix.zik2.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.renrinix.zik2.Zik2AndroidWearApplication;
import com.renrinix.zik2.entities.ZikOptionsWear;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Test helper for the watch: starts its manifest's launcher, hands it the phone's DataItems as
 * Play services would (onDataChanged), touches its views, and reads what it asked sendData to send.
 */
final class WatchHost {

    private WatchHost() {
    }

    /** Starts the launcher activity, after dropping the previous test's options singleton. */
    static MainActivity launch() throws Exception {
        Field instance = ZikOptionsWear.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Zik2AndroidWearApplication.setCurrentFragmentPositionForMainActivity(0);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = (MainActivity) Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class), intent).setup().get();
        idle(200);
        return activity;
    }

    /** The GL thread's part, which cannot run here (no EGL): both renderers get their surface. */
    static void surfacesReady(MainActivity a) {
        View noise = a.getNoiseOpenGLView(), thumb = a.getThumbOpenGLView();
        a.new NoiseViewRenderer().onSurfaceChanged(null, noise.getWidth(), noise.getHeight());
        a.new ThumbEqRenderer(1f).onSurfaceChanged(null, thumb.getWidth(), thumb.getHeight());
        idle(100);
    }

    /** A DataMap of key, value pairs (Boolean, Integer, String, DataMap or float[] values). */
    static DataMap map(Object... kv) {
        DataMap map = new DataMap();
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            Object v = kv[i + 1];
            if (v instanceof Boolean) map.putBoolean(k, (Boolean) v);
            else if (v instanceof Integer) map.putInt(k, (Integer) v);
            else if (v instanceof String) map.putString(k, (String) v);
            else if (v instanceof DataMap) map.putDataMap(k, (DataMap) v);
            else map.putFloatArray(k, (float[]) v);
        }
        return map;
    }

    /** The phone puts {"dataMap": holder} at path (its sendDataToWear) and the watch hears of it. */
    static void phone(MainActivity a, String path, DataMap holder) {
        PutDataMapRequest request = PutDataMapRequest.create(path);
        request.getDataMap().putDataMap("dataMap", holder);
        deliver(a, request);
    }

    /** The phone puts {"dataString": data} at path (its mirror of a set command) and the watch hears of it. */
    static void phone(MainActivity a, String path, String data) {
        PutDataMapRequest request = PutDataMapRequest.create(path);
        request.getDataMap().putString("dataString", data);
        deliver(a, request);
    }

    private static void deliver(MainActivity a, PutDataMapRequest request) {
        request.getDataMap().putLong("timestamp", System.currentTimeMillis());
        final PutDataRequest put = request.asPutDataRequest();
        final DataItem item = new DataItem() {
            public Uri getUri() { return put.getUri(); }
            public byte[] getData() { return put.getData(); }
            public DataItem setData(byte[] data) { throw new UnsupportedOperationException(); }
            public Map<String, DataItemAsset> getAssets() { return Collections.emptyMap(); }
            public DataItem freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        final DataEvent event = new DataEvent() {
            public DataItem getDataItem() { return item; }
            public int getType() { return TYPE_CHANGED; }
            public DataEvent freeze() { return this; }
            public boolean isDataValid() { return true; }
        };
        a.onDataChanged(new DataEventBuffer(DataHolder.empty(0)) {
            @Override
            public Iterator<DataEvent> iterator() {
                return Collections.singletonList(event).iterator();
            }
        });
        idle(100);
    }

    /** What the watch asked MainActivity.sendData to send so far, as "path data", oldest first. */
    static List<String> sent() {
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MainActivity")) {
            if (item.type == Log.INFO && item.msg.startsWith("sendData: path: ")) {
                sent.add(item.msg.substring(16).replace(", data: ", " "));
            }
        }
        return sent;
    }

    /** A finger on v: down at the first (x, y), moving through the next ones, up at the last; stepMs apart. */
    static void touch(View v, long stepMs, float... xy) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xy[i], xy[i + 1], 0);
            v.dispatchTouchEvent(e);
            e.recycle();
            idle(stepMs);
        }
    }

    /** Advances the main looper's clock by ms, running what is due, and lets the app's threads run. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
