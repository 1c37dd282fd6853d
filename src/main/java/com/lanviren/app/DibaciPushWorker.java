/*
 * Keeps this device's push token registered with the server for the signed-in owner, then
 * downloads recent history for the sessions named in stored push hints. enqueue queues one
 * network-bound job per owner generation, and doWork reads owner, generation and device from
 * DibaciPushState. doWork rechecks the session email and the generation around each network step,
 * so work for a replaced account or generation stops without saving. Transient errors retry, and
 * auth failures end quietly.
 */
package com.lanviren.app;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class DibaciPushWorker extends Worker {
  public DibaciPushWorker(Context context, WorkerParameters params) { super(context, params); }

  /**
   * With no owner nothing is queued. The unique name carries the generation, so APPEND_OR_REPLACE
   * chains jobs only within one generation. The job runs expedited while quota allows, otherwise
   * as normal work, and backs off exponentially from 10 seconds.
   */
  static void enqueue(Context context) {
    if (DibaciPushState.owner(context).isEmpty()) return;
    OneTimeWorkRequest job = new OneTimeWorkRequest.Builder(DibaciPushWorker.class)
      .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
      .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
      .addTag("dibaci-push")
      .build();
    WorkManager.getInstance(context).enqueueUniqueWork(
      "dibaci-push-" + DibaciPushState.generation(context),
      ExistingWorkPolicy.APPEND_OR_REPLACE, job);
  }

  @Override public Result doWork() {
    Context context = getApplicationContext();
    String owner = DibaciPushState.owner(context);
    String generation = DibaciPushState.generation(context);
    String deviceId = DibaciPushState.device(context);
    // Success rather than retry, since repeating cannot produce a missing owner or device.
    if (owner.isEmpty() || deviceId.isEmpty()) return Result.success();
    try {
      JSONObject session = DibaciCredentials.session(context);
      // The email match is case-insensitive. A changed account or generation ends the job as done.
      if (!owner.equalsIgnoreCase(session.optString("email")) ||
          !DibaciPushState.current(context, owner, generation)) return Result.success();
      String token = session.getString("token");
      // A timeout throws into the generic catch and becomes a retry.
      String fcm = Tasks.await(FirebaseMessaging.getInstance().getToken(), 20, TimeUnit.SECONDS);
      // The hash covers owner and token with a NUL separator, so a change in either triggers a
      // fresh PUT. An unchanged pair skips the request.
      String registration = DibaciPushState.hash(owner + "\0" + fcm);
      if (!registration.equals(DibaciPushState.prefs(context).getString("registered", ""))) {
        DibaciCredentials.http("/api/devices/push-token", "PUT",
          new JSONObject().put("device_id", deviceId).put("provider", "fcm")
            .put("platform", "android").put("token", fcm), token, deviceId);
        // Rechecked after the request so that a stale registration is never recorded.
        if (!DibaciPushState.current(context, owner, generation)) return Result.success();
        DibaciPushState.prefs(context).edit()
          .putString(DibaciPushState.KEY_TOKEN, fcm).putString("registered", registration).commit();
        DibaciPushPlugin.available();
      }

      DibaciPushState state = DibaciPushState.db(context);
      JSONArray hints = state.hints(owner, false);
      // Keeps the highest account_seq for each session in first-seen order: hints (a,3), (b,1),
      // (a,5) give {a:5, b:1}.
      Map<String, Long> latest = new LinkedHashMap<>();
      for (int index = 0; index < hints.length(); index += 1) {
        JSONObject hint = hints.getJSONObject(index);
        String id = hint.getString("session_id");
        latest.put(id, Math.max(latest.getOrDefault(id, 0L), hint.getLong("account_seq")));
      }
      for (String id : latest.keySet()) {
        // Checked before each request, so cancellation or an account switch skips the remaining
        // sessions.
        if (isStopped() || !DibaciPushState.current(context, owner, generation)) return Result.success();
        // Only sessions prefixed ide_ are fetched. The others are only marked fetched.
        if (!id.startsWith("ide_")) {
          state.fetched(owner, id, latest.get(id));
          continue;
        }
        JSONObject history = DibaciCredentials.http(
          "/api/native-history/" + URLEncoder.encode(id, "UTF-8") + "?limit=10&preview=1",
          "GET", null, token, deviceId);
        if (!history.optBoolean("inactive")) {
          // A missing state throws and retries the whole job. Sessions handled earlier in the loop
          // stay marked fetched.
          if (history.optJSONObject("state") == null) throw new Exception("Source pending");
          state.save(context, owner, generation, id, history);
        }
        // Inactive sessions are marked fetched without saving anything.
        state.fetched(owner, id, latest.get(id));
      }
      DibaciPushPlugin.available();
      return Result.success();
    } catch (DibaciCredentials.AuthFailure error) {
      return Result.success();
    } catch (Exception error) {
      // The attempt count starts at 0, so runs 0 to 7 retry and the ninth run fails.
      return getRunAttemptCount() < 8 ? Result.retry() : Result.failure();
    }
  }
}
