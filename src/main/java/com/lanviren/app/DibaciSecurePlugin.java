/*
 * Exposes stored login credentials to the web layer as get, set and clear, delegating to
 * DibaciCredentials. refresh fetches a session on a background thread. Each failure rejects with a
 * fixed code the caller can branch on.
 */
package com.lanviren.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "DibaciSecure")
public class DibaciSecurePlugin extends Plugin {
  /**
   * A single thread serialises refreshes and keeps network work off the plugin call thread.
   */
  static final ExecutorService IO = Executors.newSingleThreadExecutor();

  @PluginMethod public void get(PluginCall call) {
    try {
      JSObject response = new JSObject();
      response.put("value", DibaciCredentials.read(getContext()));
      call.resolve(response);
    } catch (Exception error) {
      call.reject("无法读取安全登录信息", "SECURE_STORAGE_READ");
    }
  }

  @PluginMethod public void set(PluginCall call) {
    try {
      // A missing value is saved as an empty string.
      DibaciCredentials.save(getContext(), call.getString("value", ""));
      call.resolve();
    } catch (Exception error) {
      call.reject("无法安全保存登录信息", "SECURE_STORAGE_WRITE");
    }
  }

  @PluginMethod public void clear(PluginCall call) {
    try {
      DibaciCredentials.clear(getContext());
      call.resolve();
    } catch (Exception error) {
      call.reject("无法清除登录信息", "SECURE_STORAGE_WRITE");
    }
  }

  @PluginMethod public void refresh(PluginCall call) {
    IO.execute(() -> {
      try {
        call.resolve(new JSObject(DibaciCredentials.session(getContext()).toString()));
      } catch (DibaciCredentials.AuthFailure error) {
        call.reject("登录已过期", "AUTH_REQUIRED");
      } catch (Exception error) {
        call.reject("网络暂不可用", "NETWORK_UNAVAILABLE");
      }
    });
  }
}
