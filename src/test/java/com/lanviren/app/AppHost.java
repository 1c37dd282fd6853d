package com.lanviren.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

/**
 * Does the host's part, for the tests and the example: what Android gives an app at process start
 * (a WebView package, Firebase's and WorkManager's start-up), the stub API server, and MainActivity
 * built through Robolectric. It then speaks to the app as the web layer, FCM and the user do.
 * robolectric.properties gives every test its RecordingWebView.
 */
final class AppHost implements AutoCloseable {
  /** Keeps every script that the bridge evaluates, so each message it sends back can be read. */
  @Implements(WebView.class)
  public static class RecordingWebView extends ShadowWebView {
    static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  final Application app = RuntimeEnvironment.getApplication();
  final StubApiServer server;
  ActivityController<MainActivity> controller;
  Bridge bridge;
  private int callbacks;
  private int read;

  AppHost(JSONObject serverData) throws Exception {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "130.0.6723.102";
    ShadowWebView.setCurrentWebViewPackage(webView);
    RecordingWebView.scripts.clear();
    // The app's singletons outlive a test in Robolectric's sandbox; each host starts them afresh.
    Field state = DibaciPushState.class.getDeclaredField("instance");
    state.setAccessible(true);
    if (state.get(null) != null) ((DibaciPushState) state.get(null)).close();
    state.set(null, null);
    FirebaseApp.clearInstancesForTest();
    Robolectric.setupContentProvider(FirebaseInitProvider.class);
    // WorkManager as its start-up initializer makes it, afresh for each host. Android names the
    // app's process after its package; Robolectric leaves it unnamed.
    Configuration configuration = new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build();
    WorkManagerTaskExecutor executor = new WorkManagerTaskExecutor(configuration.getTaskExecutor());
    Trackers.setInstance(null);
    WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, executor));
    server = new StubApiServer(serverData);
  }

  AppHost launch(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    bridge = controller.get().getBridge();
    return this;
  }

  /** Posts a call to the bridge's MessageHandler as the web layer does; returns its answer, if any yet. */
  JSONObject call(String plugin, String method, JSONObject options) throws Exception {
    String id = String.valueOf(++callbacks);
    MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    handler.postMessage(new JSONObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
      .put("methodName", method).put("options", options).toString());
    for (JSONObject message : settle())
      if (id.equals(message.optString("callbackId"))) return message;
    return null;
  }

  /** Lets the plugin threads finish and the main looper run, then returns every message sent back. */
  List<JSONObject> settle() throws Exception {
    for (int round = 0; round < 3; round++) {
      CountDownLatch latch = new CountDownLatch(1);
      bridge.execute(latch::countDown);
      latch.await(10, TimeUnit.SECONDS);
      DibaciSecurePlugin.IO.submit(() -> { }).get(10, TimeUnit.SECONDS);
      shadowOf(Looper.getMainLooper()).idle();
    }
    List<JSONObject> messages = new ArrayList<>();
    for (String script : RecordingWebView.scripts)
      if (script.startsWith("window.Capacitor.fromNative("))
        messages.add(new JSONObject(script.substring(28, script.length() - 1)));
    return messages;
  }

  /** The messages sent back since the last time this was asked. */
  List<JSONObject> news() throws Exception {
    List<JSONObject> all = settle();
    List<JSONObject> fresh = new ArrayList<>(all.subList(read, all.size()));
    read = all.size();
    return fresh;
  }

  /** Puts each field of the JSON object on the intent as a string extra. */
  static Intent withExtras(Intent intent, JSONObject data) throws Exception {
    for (int index = 0; index < data.length(); index++)
      intent.putExtra(data.names().getString(index), data.getString(data.names().getString(index)));
    return intent;
  }

  /** Delivers one FCM data message to DibaciMessagingService. */
  void push(JSONObject data) throws Exception {
    Intent intent = withExtras(new Intent("com.google.firebase.MESSAGING_EVENT"), data);
    Robolectric.buildService(DibaciMessagingService.class, intent).create().startCommand(0, 1);
  }

  List<Notification> notifications() {
    return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  /** The tap's intent, as the notification hands it to MainActivity. */
  static Intent tap(Notification notification) {
    return shadowOf(notification.contentIntent).getSavedIntent();
  }

  /** Meets the network constraint and waits until no work is left to start or running. */
  List<WorkInfo> runWork() throws Exception {
    meetConstraints();
    return awaitWork();
  }

  void meetConstraints() {
    ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
    shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
      ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
  }

  List<WorkInfo> awaitWork() throws Exception {
    for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      List<WorkInfo> works = works();
      if (System.currentTimeMillis() > end || works.stream().noneMatch(work -> work.getState() == WorkInfo.State.RUNNING
          || work.getState() == WorkInfo.State.ENQUEUED && work.getRunAttemptCount() == 0)) return works;
    }
  }

  List<WorkInfo> works() throws Exception {
    return WorkManager.getInstance(app).getWorkInfosByTag("dibaci-push").get();
  }

  @Override public void close() {
    server.close();
    if (controller != null) controller.pause().stop().destroy();
  }
}
