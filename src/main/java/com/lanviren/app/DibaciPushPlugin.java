/*
 * Bridges the web layer to native push state through a Capacitor plugin named DibaciPush.
 * configure checks the caller's owner against the stored credentials, binds that owner and device,
 * then schedules the worker. enable handles the notification permission flow. checkpoint, pending
 * and ack read and write the per-owner tables in DibaciPushState, and each first checks the
 * caller's owner against the bound one. Notification taps arrive as intents at load or through
 * handleOnNewIntent. capture checks them against the owner hash and raises an "available" event to
 * the web layer.
 */
package com.lanviren.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.FirebaseApp;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

@CapacitorPlugin(
        name = "DibaciPush",
        permissions = @Permission(alias = "notifications", strings = "android.permission.POST_NOTIFICATIONS")
)
public class DibaciPushPlugin extends Plugin {
    /**
     * Lets the static capture and available reach the most recently loaded instance without
     * keeping it alive; once that instance is collected, available does nothing.
     */
    private static WeakReference<DibaciPushPlugin> active = new WeakReference<>(null);

    @Override
    public void load() {
        active = new WeakReference<>(this);
        DibaciMessagingService.channel(getContext());
        // Checking the launch intent here records a tap that started the app; later taps arrive
        // through handleOnNewIntent.
        capture(getActivity().getIntent());
    }

    static void available() {
        DibaciPushPlugin plugin = active.get();
        // Passing true keeps the event until a listener registers, so a tap captured during load
        // still reaches the web layer.
        if (plugin != null) plugin.getActivity().runOnUiThread(() -> plugin.notifyListeners("available", new JSObject(), true));
    }

    /**
     * Marks a hint opened only when the intent carries an event id and its owner extra equals the
     * SHA-256 hex of the bound owner, so taps from another account, or from before any binding,
     * are ignored. Removing the event extra stops the same intent from being counted twice. Any
     * failure is swallowed.
     */
    static void capture(Context context, Intent intent) {
        if (intent == null) return;
        try {
            String event = intent.getStringExtra(DibaciPushState.EXTRA_EVENT);
            String owner = DibaciPushState.owner(context);
            if (event != null && !owner.isEmpty() && DibaciPushState.hash(owner)
                    .equals(intent.getStringExtra(DibaciPushState.EXTRA_OWNER))) {
                DibaciPushState.db(context).opened(owner, event);
                intent.removeExtra(DibaciPushState.EXTRA_EVENT);
                available();
            }
        } catch (Exception ignored) {
        }
    }

    private void capture(Intent intent) {
        capture(getContext(), intent);
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        capture(intent);
    }

    @PluginMethod
    public void configure(PluginCall c) {
        // Work runs on the IO executor. Holding DibaciCredentials.LOCK keeps the credential check
        // and bind together against other holders of that lock.
        DibaciSecurePlugin.IO.execute(() -> {
            try {
                synchronized (DibaciCredentials.LOCK) {
                    // The owner is lowercased before it is bound, so checkpoint, pending and ack
                    // must receive this same lowercase form. The email comparison ignores case, so
                    // "A@x" matches "a@x".
                    String owner = c.getString("owner", "").toLowerCase(Locale.ROOT);
                    String device = c.getString("deviceId", "");
                    JSONObject web = new JSONObject(DibaciCredentials.read(getContext()));
                    // Rejects an empty owner or device, a device id over 128 characters, or an
                    // owner that is not the stored email. Malformed credential JSON throws and
                    // ends in the generic rejection.
                    if (owner.isEmpty() || device.isEmpty() || device.length() > 128
                            || !owner.equalsIgnoreCase(web.optString("email"))) {
                        c.reject("账号不匹配");
                        return;
                    }
                    DibaciPushState.bind(getContext(), owner, device);
                }
                DibaciPushWorker.enqueue(getContext());
                status(c);
            } catch (Exception ignored) {
                c.reject("通知配置暂不可用");
            }
        });
    }

    @PluginMethod
    public void status(PluginCall c) {
        JSObject data = new JSObject();
        data.put("configured", !FirebaseApp.getApps(getContext()).isEmpty());
        data.put("googleServices", GoogleApiAvailabilityLight.getInstance()
                .isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS);
        data.put("permission", NotificationManagerCompat.from(getContext()).areNotificationsEnabled()
                ? "granted" : "denied");
        data.put("registered", !DibaciPushState.prefs(getContext())
                .getString("registered", "").isEmpty());
        c.resolve(data);
    }

    @PluginMethod
    public void enable(PluginCall c) {
        // With notifications off and the permission already denied, no prompt can appear. The
        // app's notification settings screen opens instead, and the call resolves at once with the
        // current status.
        if (!NotificationManagerCompat.from(getContext()).areNotificationsEnabled()
                && getPermissionState("notifications") == PermissionState.DENIED) {
            Intent settings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            getActivity().startActivity(settings);
            status(c);
            return;
        }
        // Android versions before 13 have no runtime notification permission, so they go straight
        // to scheduling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", c, "permissionResult");
            return;
        }
        DibaciPushWorker.enqueue(getContext());
        status(c);
    }

    @PermissionCallback
    private void permissionResult(PluginCall c) {
        DibaciPushWorker.enqueue(getContext());
        status(c);
    }

    @PluginMethod
    public void checkpoint(PluginCall c) {
        try {
            String owner = c.getString("owner", "");
            // The owner must match the stored one exactly. A mismatch throws into the catch and is
            // rejected like a storage failure.
            if (!owner.equals(DibaciPushState.owner(getContext()))) throw new Exception();
            DibaciPushState.db(getContext()).checkpoint(owner, c.getString("session", ""), c.getString("cursor", ""));
            c.resolve();
        } catch (Exception ignored) {
            c.reject("本地同步进度保存失败");
        }
    }

    @PluginMethod
    public void pending(PluginCall c) {
        try {
            String owner = c.getString("owner", "");
            if (!owner.equals(DibaciPushState.owner(getContext()))) throw new Exception();
            JSObject data = new JSObject();
            // Returns at most eight queued pages, oldest first, and at most 64 opened hints,
            // newest first.
            data.put("pages", DibaciPushState.db(getContext()).pages(owner));
            data.put("opened", DibaciPushState.db(getContext()).hints(owner, true));
            c.resolve(data);
        } catch (Exception ignored) {
            c.reject("通知数据暂不可用");
        }
    }

    @PluginMethod
    public void ack(PluginCall c) {
        try {
            String owner = c.getString("owner", "");
            if (!owner.equals(DibaciPushState.owner(getContext()))) throw new Exception();
            // Deletes the acknowledged pages first. A non-empty event then clears that hint's
            // opened flag, so pending stops reporting it.
            DibaciPushState.db(getContext()).ack(owner, c.getArray("ids", new JSArray()));
            String event = c.getString("event", "");
            if (!event.isEmpty()) DibaciPushState.db(getContext()).dismiss(owner, event);
            c.resolve();
        } catch (Exception ignored) {
            c.reject("通知确认失败");
        }
    }

    @PluginMethod
    public void visible(PluginCall c) {
        DibaciPushState.prefs(getContext()).edit()
                .putString("visible_session", c.getString("session", "")).apply();
        c.resolve();
    }

    @PluginMethod
    public void reset(PluginCall c) {
        DibaciPushState.reset(getContext());
        c.resolve();
    }
}
