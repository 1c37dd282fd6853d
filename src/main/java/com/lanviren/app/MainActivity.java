/*
 * Hosts the Capacitor web app with the three native plugins. It hands the launch intent to push
 * handling and enables WebView debugging in debuggable builds. It also tracks foreground state for
 * the messaging service.
 */
package com.lanviren.app;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate so the bridge includes them.
    registerPlugin(DibaciSecurePlugin.class);
    registerPlugin(DibaciFilesPlugin.class);
    registerPlugin(DibaciPushPlugin.class);
    super.onCreate(savedInstanceState);
    DibaciPushPlugin.capture(this, getIntent());
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
      WebView.setWebContentsDebuggingEnabled(true);
  }

  @Override public void onResume() {
    super.onResume();
    // The foreground flag is set on resume and cleared on pause.
    DibaciMessagingService.foreground = true;
    DibaciPushPlugin.available();
  }

  @Override public void onPause() {
    DibaciMessagingService.foreground = false;
    super.onPause();
  }
}
