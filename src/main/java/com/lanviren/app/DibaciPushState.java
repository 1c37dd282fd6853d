/*
 * Keeps per-account push state in a shared preferences file and in a singleton SQLite database.
 * The preferences hold the bound owner, the device and a generation id. bind replaces the
 * generation whenever the owner or device changes, and reset wipes everything except the token.
 * receive stores validated notification hints in the hints table, and the opened, dismiss and
 * fetched flags track what the user and the sync have seen. save checks a page's SHA-256 digest
 * over a canonical JSON form before queueing it in pages, where pages and ack serve it to the
 * plugin. putCursor stores one sync cursor per owner and session and never moves it backwards.
 */
package com.lanviren.app;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import androidx.work.WorkManager;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class DibaciPushState extends SQLiteOpenHelper {
    private static DibaciPushState instance;

    /**
     * Synchronized lazy singleton built on the application context, so every caller shares one
     * open helper and no Activity is held.
     */
    static synchronized DibaciPushState db(Context context) {
        if (instance == null) instance = new DibaciPushState(context.getApplicationContext());
        return instance;
    }

    private DibaciPushState(Context context) {
        super(context, "dibaci-push.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // pages is a FIFO queue ordered by its autoincrement id. cursors holds one row per owner
        // and session. hints is keyed by owner and event, so a redelivered event cannot add a
        // second row.
        db.execSQL("CREATE TABLE pages(id INTEGER PRIMARY KEY AUTOINCREMENT,owner TEXT NOT NULL,"
                + "session TEXT NOT NULL,body TEXT NOT NULL)");
        db.execSQL("CREATE TABLE cursors(owner TEXT NOT NULL,session TEXT NOT NULL,"
                + "cursor TEXT NOT NULL,PRIMARY KEY(owner,session))");
        db.execSQL("CREATE TABLE hints(owner TEXT NOT NULL,event TEXT NOT NULL,"
                + "session TEXT NOT NULL,seq INTEGER NOT NULL,kind TEXT NOT NULL,"
                + "received INTEGER NOT NULL,opened INTEGER NOT NULL DEFAULT 0,"
                + "fetched INTEGER NOT NULL DEFAULT 0,PRIMARY KEY(owner,event))");
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String owner(Context c) {
        return prefs(c).getString(KEY_OWNER, "");
    }

    static String device(Context c) {
        return prefs(c).getString(KEY_DEVICE, "");
    }

    static String generation(Context context) {
        return prefs(context).getString(KEY_GENERATION, "");
    }

    /**
     * Work started under an earlier binding carries a stale generation, so this returns false
     * after any rebind, even to the same owner.
     */
    static boolean current(Context context, String owner, String generation) {
        return owner.equals(owner(context)) && generation.equals(generation(context));
    }

    /**
     * Takes the same lock configure already holds; Java monitors are reentrant, so the nested
     * acquire succeeds. Rebinding the same owner and device keeps all data and the generation.
     * commit writes synchronously, so current sees the new generation as soon as this returns.
     */
    static void bind(Context context, String owner, String device) {
        synchronized (DibaciCredentials.LOCK) {
            if (!owner.equals(owner(context)) || !device.equals(device(context))) {
                reset(context);
                prefs(context).edit().putString(KEY_OWNER, owner).putString(KEY_DEVICE, device)
                        .putString(KEY_GENERATION, UUID.randomUUID().toString()).commit();
            }
        }
    }

    static void reset(Context context) {
        String token = prefs(context).getString(KEY_TOKEN, "");
        // The token is read before clear and written back, so it is the only preference that
        // survives a reset.
        prefs(context).edit().clear().putString(KEY_TOKEN, token).commit();
        WorkManager.getInstance(context).cancelAllWorkByTag("dibaci-push");
        SQLiteDatabase db = db(context).getWritableDatabase();
        db.delete("pages", null, null);
        db.delete("hints", null, null);
        db.delete("cursors", null, null);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Returns 64 lowercase hex characters. The mask stops a negative byte such as -1 from
     * sign-extending, so it prints as "ff".
     */
    static String hash(String text) throws Exception {
        byte[] raw = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte item : raw) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return out.toString();
    }

    boolean receive(Context c, Map<String, String> data) throws Exception {
        String owner = owner(c);
        String event = data.getOrDefault("event_id", "");
        String session = data.getOrDefault("session_id", "");
        String kind = data.getOrDefault("kind", "");
        // Rejects the hint unless an owner is bound and account_tag equals that owner's hash. The
        // event id must be 1 to 1024 characters and the session id 1 to 512. kind must be one of
        // the four agent kinds.
        if (owner.isEmpty() || !hash(owner).equals(data.get("account_tag")) || event.isEmpty()
                || event.length() > 1024 || session.isEmpty() || session.length() > 512
                || !Arrays.asList("agent_message", "agent_file", "agent_error", "agent_approval")
                .contains(kind)) return false;
        long seq;
        try {
            // A missing account_seq defaults to "0" and fails the check below, as does a
            // non-numeric value; only positive sequences are stored.
            seq = Long.parseLong(data.getOrDefault("account_seq", "0"));
            if (seq < 1) return false;
        } catch (Exception ignored) {
            return false;
        }
        ContentValues row = new ContentValues();
        row.put("owner", owner);
        row.put("event", event);
        row.put("session", session);
        row.put("seq", seq);
        row.put("kind", kind);
        row.put("received", System.currentTimeMillis());
        SQLiteDatabase db = getWritableDatabase();
        // Hints received more than seven days ago are purged on every delivery, before the insert.
        db.delete("hints", "received<?", new String[] { String.valueOf(
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7)) });
        // A repeated event id hits the primary key and is ignored, so only the first delivery of
        // an event returns true.
        return db.insertWithOnConflict("hints", null, row, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    JSONArray hints(String owner, boolean opened) throws Exception {
        JSONArray out = new JSONArray();
        // When opened is true, the query returns hints the user tapped; otherwise it returns hints
        // not yet covered by a fetch. Either way results are newest first and capped at 64.
        try (Cursor cursor = getReadableDatabase().query("hints",
                new String[] { "event", "session", "seq", "kind" }, "owner=?" + (opened
                        ? " AND opened=1" : " AND fetched=0"), new String[] { owner },
                null, null, "received DESC", "64")) {
            while (cursor.moveToNext()) {
                out.put(new JSONObject().put("event_id", cursor.getString(0))
                        .put("session_id", cursor.getString(1))
                        .put("account_seq", cursor.getLong(2))
                        .put("kind", cursor.getString(3)));
            }
        }
        return out;
    }

    void opened(String owner, String event) {
        ContentValues row = new ContentValues();
        row.put("opened", 1);
        getWritableDatabase().update("hints", row, "owner=? AND event=?", new String[] { owner, event });
    }

    void dismiss(String owner, String event) {
        ContentValues row = new ContentValues();
        row.put("opened", 0);
        getWritableDatabase().update("hints", row, "owner=? AND event=?", new String[] { owner, event });
    }

    /**
     * Marks every hint of the session with seq up to max. For example, max 5 marks seqs 1 through
     * 5 and leaves 6 unfetched.
     */
    void fetched(String owner, String session, long max) {
        ContentValues row = new ContentValues();
        row.put("fetched", 1);
        getWritableDatabase().update("hints", row, "owner=? AND session=? AND seq<=?",
                new String[] { owner, session, String.valueOf(max) });
    }

    void forgetCursor(String owner, String session) {
        getWritableDatabase().delete("cursors", "owner=? AND session=?", new String[] { owner, session });
    }

    String cursor(String owner, String session) {
        return cursor(getReadableDatabase(), owner, session);
    }

    private String cursor(SQLiteDatabase db, String owner, String session) {
        try (Cursor cursor = db.query("cursors", new String[] { "cursor" }, "owner=? AND session=?",
                new String[] { owner, session }, null, null, null)) {
            // An empty string means no cursor is stored, and putCursor treats it as having nothing
            // to compare.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    private static JSONObject decode(String value) throws Exception {
        return new JSONObject(new String(Base64.decode(value,
                Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8));
    }

    private void putCursor(SQLiteDatabase db, String owner, String session, String encoded) throws Exception {
        // Empty cursors, cursors over 4096 characters, and cursors whose "s" names another session
        // are dropped silently. Undecodable input throws to the caller.
        if (encoded.isEmpty() || encoded.length() > 4096) return;
        JSONObject next = decode(encoded);
        if (!session.equals(next.optString("s"))) return;
        String currentText = cursor(db, owner, session);
        if (!currentText.isEmpty()) {
            JSONObject current = decode(currentText);
            // Keep the stored cursor if the new one is behind it
            if (current.optString("e").equals(next.optString("e"))) {
                long currentRound = current.optLong("r");
                long nextRound = next.optLong("r");
                String currentId = current.optString("i");
                String nextId = next.optString("i");
                // With equal "e", the stored cursor wins on a higher "r". On an equal "r" it also
                // wins when its "i" is empty and the new one's is not, or when both are set and
                // the stored one sorts later. For example, stored r=3 i="b" beats new r=3 i="a". A
                // different "e" always replaces the stored cursor.
                if (currentRound > nextRound || currentRound == nextRound
                        && ((currentId.isEmpty() && !nextId.isEmpty())
                        || (!currentId.isEmpty() && !nextId.isEmpty()
                        && currentId.compareTo(nextId) > 0))) return;
            }
        }
        ContentValues row = new ContentValues();
        row.put("owner", owner);
        row.put("session", session);
        row.put("cursor", encoded);
        db.insertWithOnConflict("cursors", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Synchronized on the singleton, so cursor writes never interleave with save.
     */
    synchronized void checkpoint(String owner, String session, String cursor) throws Exception {
        putCursor(getWritableDatabase(), owner, session, cursor);
    }

    synchronized void save(Context context, String owner, String generation,
                           String session, JSONObject page) throws Exception {
        // Pages from a stale owner or generation are dropped without error. A missing or
        // mismatched digest throws instead.
        if (!current(context, owner, generation)) return;
        String digest = page.optString("page_sha256");
        if (digest.isEmpty()) throw new Exception("Missing history digest");
        JSONObject copy = new JSONObject(page.toString());
        // The digest is computed with its own field blanked to "", so the copy is hashed in that
        // form while the page keeps its digest.
        copy.put("page_sha256", "");
        if (!hash(canonical(copy)).equals(digest)) throw new Exception("Invalid history digest");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Rechecked inside the transaction so that a rebind during the digest work still drops
            // the page.
            if (!current(context, owner, generation)) return;
            // Wrapping the page under "preview" is what pages later reads as the preview flag.
            JSONObject body = new JSONObject().put("preview", page);
            ContentValues row = new ContentValues();
            row.put("owner", owner);
            row.put("session", session);
            row.put("body", body.toString());
            db.insertOrThrow("pages", null, row);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    JSONArray pages(String owner) throws Exception {
        JSONArray out = new JSONArray();
        try (Cursor cursor = getReadableDatabase().query("pages", new String[] { "id", "session", "body" },
                "owner=?", new String[] { owner }, null, null, "id", "8")) {
            while (cursor.moveToNext()) {
                JSONObject body = new JSONObject(cursor.getString(2));
                // A body with a "preview" key is unwrapped and flagged true; any other body is
                // returned whole with the flag false.
                boolean incomplete = body.has("preview");
                out.put(new JSONObject().put("id", cursor.getLong(0))
                        .put("session", cursor.getString(1))
                        .put("preview", incomplete)
                        .put("page", incomplete ? body.getJSONObject("preview") : body));
            }
        }
        return out;
    }

    void ack(String owner, JSONArray ids) {
        SQLiteDatabase db = getWritableDatabase();
        for (int index = 0; index < ids.length(); index += 1) {
            db.delete("pages", "owner=? AND id=?", new String[] {
                    owner, String.valueOf(ids.optLong(index, -1)) });
        }
    }

    /**
     * Produces sorted-key JSON with no whitespace, so equal content always gives the same bytes to
     * hash. Numbers are normalized: 1.50 becomes "1.5", 100 becomes "100", 1E21 becomes "1e+21",
     * 1E-7 becomes "1e-7", and zero of any scale becomes "0". Booleans fall through to toString.
     */
    static String canonical(Object value) throws Exception {
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            ArrayList<String> keys = new ArrayList<>();
            object.keys().forEachRemaining(keys::add);
            Collections.sort(keys);
            StringJoiner out = new StringJoiner(",", "{", "}");
            for (String key : keys) out.add(quote(key) + ":" + canonical(object.get(key)));
            return out.toString();
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            StringJoiner out = new StringJoiner(",", "[", "]");
            for (int index = 0; index < array.length(); index += 1)
                out.add(canonical(array.get(index)));
            return out.toString();
        }
        if (value instanceof String) return quote((String) value);
        if (value instanceof Number) {
            BigDecimal decimal = new BigDecimal(value.toString()).stripTrailingZeros();
            double number = Math.abs(decimal.doubleValue());
            if (number == 0) return "0";
            if (number < 1e-6 || number >= 1e21) return decimal.toString().replace("E", "e");
            return decimal.toPlainString();
        }
        return value.toString();
    }

    private static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (int index = 0; index < value.length(); index += 1) {
            char ch = value.charAt(index);
            switch (ch) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (ch < 32 || ch == '<' || ch == '>' || ch == '&'
                            || ch == '\u2028' || ch == '\u2029') out.append(
                            String.format(Locale.ROOT, "\\u%04x", (int) ch));
                    else out.append(ch);
                    break;
            }
        }
        return out.append('"').toString();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int before, int after) {
    }

    /**
     * Name of the preferences file that prefs opens.
     */
    static final String PREFS = "dibaci-push";
    static final String KEY_TOKEN = "token";
    private static final String KEY_OWNER = "owner";
    private static final String KEY_DEVICE = "device";
    private static final String KEY_GENERATION = "generation";
    /**
     * Intent extras that capture reads: the event id and the owner hash.
     */
    static final String EXTRA_EVENT = "dibaci_push_event";
    static final String EXTRA_OWNER = "dibaci_push_owner";
}
