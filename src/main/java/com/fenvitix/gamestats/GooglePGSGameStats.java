/*
 * Turns caller-supplied JSON into Play Games PlayerGameEvent objects and hands them to the
 * GameStatsClient, reporting outcomes through a plugin callback matched by sequence id. Each
 * public method passes its work as a lambda to withAuthenticatedActivity. That helper fetches the
 * SDK activity, checks sign-in asynchronously, and only then runs the lambda with a stats client.
 * Parsing is all-or-nothing: one bad property or event makes the parser return null, which the
 * callers report as code 11. Results are built by sendError or sendSuccess and carry the method id
 * and the "GooglePGS" platform name.
 */
package com.fenvitix.gamestats;

import android.app.Activity;

import com.google.android.gms.games.GameStatsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.playergameevent.PlayerGameEvent;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.gamestats.FenviTixStatsResult;
import com.fenvitix.core.INTLErrorCode;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePGSGameStats {

    private static final String TAG = "GooglePGSGameStats";

    /**
     * Written into platform_ of each result built by sendError and sendSuccess.
     */
    private static final String PLATFORM = "GooglePGS";

    // Property type codes used in the event JSON.
    private static final int TYPE_INT64 = 0;
    private static final int TYPE_DOUBLE = 1;
    private static final int TYPE_STRING = 2;
    private static final int TYPE_BOOLEAN = 3;

    public GooglePGSGameStats() {
        INTLLog.i("[GooglePGSGameStats] GooglePGSGameStats initialized");
    }

    /**
     * Parse a single PlayerGameEvent from JSON string.
     * Format: {
     *   "event_name": "event_buy_item",
     *   "properties": [
     *     {"name": "currency", "type": 2, "string_value": "gold_coins"},
     *     {"name": "coin_count", "type": 0, "int64_value": "100000"},
     *     {"name": "unit_price", "type": 1, "double_value": 4.99},
     *     {"name": "equipped", "type": 3, "boolean_value": true}
     *   ]
     * }
     * Note: int64_value is sent as a JSON string and parsed with Long.parseLong.
     */
    private PlayerGameEvent parsePlayerGameEvent(String jsonStr) {
        // Missing event_name, name or type, or a missing value key for the chosen type, such as
        // type 1 without double_value, throws JSONException. The whole event then becomes null
        // rather than a partial event.
        try {
            JSONObject root = new JSONObject(jsonStr);

            String eventName = root.getString("event_name");
            PlayerGameEvent.Builder builder = new PlayerGameEvent.Builder(eventName);

            // optJSONArray gives null when "properties" is absent or not an array, so
            // {"event_name":"e"} builds an event with no properties.
            JSONArray properties = root.optJSONArray("properties");
            if (properties != null) {
                for (int i = 0; i < properties.length(); i++) {
                    JSONObject prop = properties.getJSONObject(i);
                    String name = prop.getString("name");
                    int type = prop.getInt("type");

                    switch (type) {
                        case TYPE_INT64:
                            // The value must be a string holding a long: "100000" parses. A
                            // non-numeric value such as "abc", or an out-of-range one such as
                            // "9223372036854775808", throws NumberFormatException, which is caught
                            // below and also yields null.
                            builder.addProperty(
                                    name, Long.parseLong(prop.getString("int64_value")));
                            break;
                        case TYPE_DOUBLE:
                            builder.addProperty(name, prop.getDouble("double_value"));
                            break;
                        case TYPE_STRING:
                            builder.addProperty(name, prop.getString("string_value"));
                            break;
                        case TYPE_BOOLEAN:
                            builder.addProperty(name, prop.getBoolean("boolean_value"));
                            break;
                        default:
                            // An unknown code, e.g. type 4, only logs a warning. That property is
                            // dropped and the event still builds with the others.
                            INTLLog.w("[GooglePGSGameStats] unknown property type "
                                    + type + " for property '" + name + "', skipping");
                            break;
                    }
                }
            }

            return builder.build();
        } catch (JSONException e) {
            INTLLog.e("[GooglePGSGameStats] failed to parse PlayerGameEvent JSON: "
                    + e.getMessage());
            return null;
        } catch (NumberFormatException e) {
            INTLLog.e("[GooglePGSGameStats] failed to parse int64 value: " + e.getMessage());
            return null;
        }
    }

    /**
     * Re-serializes each array element and runs it through parsePlayerGameEvent. If one element
     * fails, say the third of five, the whole call returns null, so no partial batch reaches the
     * client. "[]" returns an empty list, and a non-array string returns null via JSONException.
     */
    private List<PlayerGameEvent> parsePlayerGameEvents(String jsonArrayStr) {
        try {
            JSONArray array = new JSONArray(jsonArrayStr);
            List<PlayerGameEvent> events = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws JSONException when an element is not an object, e.g. [1],
                // which is caught below.
                String itemStr = array.getJSONObject(i).toString();
                PlayerGameEvent event = parsePlayerGameEvent(itemStr);
                if (event == null) {
                    INTLLog.e("[GooglePGSGameStats] failed to parse event at index " + i);
                    return null;
                }
                events.add(event);
            }
            return events;
        } catch (JSONException e) {
            INTLLog.e("[GooglePGSGameStats] failed to parse PlayerGameEvents JSON array: "
                    + e.getMessage());
            return null;
        }
    }

    @FunctionalInterface
    private interface AuthenticatedAction {
        void run(Activity activity, GameStatsClient client);
    }

    /**
     * Check PGS auth, then run the action with activity + client.
     * Sends error callback automatically when not authenticated or activity is unavailable.
     */
    private void withAuthenticatedActivity(int methodId, String seqId, String opName,
                                           AuthenticatedAction action) {
        // Without an activity neither the sign-in client nor the stats client can be created, so
        // the call fails at once with code 17.
        Activity activity = INTLSDK.getActivity();
        if (activity == null) {
            INTLLog.e("[GooglePGSGameStats][" + seqId + "] no activity for " + opName);
            sendError(methodId, 17, "no activity", seqId);
            return;
        }

        try {
            // isAuthenticated completes asynchronously, so the public methods return before
            // anything is reported. The outcome arrives later through sendSuccess or sendError
            // from inside this listener.
            PlayGames.getGamesSignInClient(activity).isAuthenticated()
                    .addOnCompleteListener(task -> {
                        try {
                            // A failed task, a null result, or a result reporting not signed in
                            // all take the code-10 branch; the task exception, if any, only
                            // reaches the log.
                            if (task.isSuccessful() && task.getResult() != null
                                    && task.getResult().isAuthenticated()) {
                                GameStatsClient client =
                                        PlayGames.getGameStatsClient(activity);
                                action.run(activity, client);
                            } else {
                                Throwable ex = task.getException();
                                INTLLog.e("[GooglePGSGameStats][" + seqId
                                        + "] PGS not authenticated"
                                        + (ex != null ? ": " + ex.getMessage() : ""));
                                sendError(methodId, 10,
                                        "PGS is not authenticated", seqId);
                            }
                        } catch (IllegalStateException e) {
                            // An IllegalStateException while creating the stats client or running
                            // the action is reported as code 17 with the exception message.
                            INTLLog.e("[GooglePGSGameStats][" + seqId
                                    + "] PlayGames SDK not initialized: " + e.getMessage());
                            sendError(methodId, 17, e.getMessage(), seqId);
                        } catch (Exception e) {
                            // Catches anything else thrown in the listener and reports code -1.
                            // The exception message is used, or "<opName> failed" when the message
                            // is null.
                            INTLLog.e("[GooglePGSGameStats][" + seqId + "] " + opName
                                    + " error: " + (e.getMessage() != null ? e.getMessage() : "unknown"));
                            sendError(methodId, -1,
                                    e.getMessage() != null ? e.getMessage() : opName + " failed",
                                    seqId);
                        }
                    });
        } catch (IllegalStateException e) {
            // This covers getGamesSignInClient or isAuthenticated throwing synchronously, before
            // any listener is attached.
            INTLLog.e("[GooglePGSGameStats][" + seqId
                    + "] PlayGames SDK not initialized: " + e.getMessage());
            sendError(methodId, 17, e.getMessage(), seqId);
        }
    }

    /**
     * Record a single game stats event.
     * @param event_json  PlayerGameEvent JSON string
     * @param extra_json_ extra parameters (unused)
     * @param seq_id_     sequence ID for callback matching
     */
    public void recordGameStatsEvent(String event_json, String extra_json_, String seq_id_) {
        INTLLog.i("[GooglePGSGameStats] recordGameStatsEvent seq=" + seq_id_);

        // 2901 is this operation's method id in its results. The JSON is parsed only after
        // authentication succeeds, so a malformed payload from a signed-out user is reported as
        // code 10, not 11.
        withAuthenticatedActivity(2901,
                seq_id_, "recordGameStatsEvent",
                (activity, client) -> {
                    try {
                        PlayerGameEvent event = parsePlayerGameEvent(event_json);
                        // Null covers both malformed JSON and an unparsable int64 string; both are
                        // reported as code 11 with the same message.
                        if (event == null) {
                            INTLLog.e("[GooglePGSGameStats][" + seq_id_
                                    + "] failed to parse event JSON");
                            sendError(2901,
                                    11,
                                    "failed to parse event JSON", seq_id_);
                            return;
                        }
                        // Success is sent right after recordEvent returns; nothing here waits for
                        // the event to be uploaded.
                        client.recordEvent(event);
                        INTLLog.i("[GooglePGSGameStats][" + seq_id_ + "] recordEvent dispatched");
                        sendSuccess(2901, null, seq_id_);
                    } catch (Exception e) {
                        INTLLog.e("[GooglePGSGameStats][" + seq_id_ + "] recordGameStatsEvent error: "
                                + (e.getMessage() != null ? e.getMessage() : "unknown"));
                        sendError(2901, -1,
                                e.getMessage() != null ? e.getMessage() : "recordGameStatsEvent failed",
                                seq_id_);
                    }
                });
    }

    /**
     * Record multiple game stats events.
     * @param events_json_array_ JSON array of PlayerGameEvent JSON objects
     * @param extra_json_        extra parameters (unused)
     * @param seq_id_            sequence ID for callback matching
     */
    public void recordGameStatsEvents(String events_json_array_, String extra_json_, String seq_id_) {
        INTLLog.i("[GooglePGSGameStats] recordGameStatsEvents seq=" + seq_id_);

        withAuthenticatedActivity(2902,
                seq_id_, "recordGameStatsEvents",
                (activity, client) -> {
                    try {
                        List<PlayerGameEvent> events = parsePlayerGameEvents(events_json_array_);
                        // An empty list is treated as a parse failure too, so "[]" yields code 11
                        // rather than a no-op success.
                        if (events == null || events.isEmpty()) {
                            INTLLog.e("[GooglePGSGameStats][" + seq_id_
                                    + "] failed to parse events JSON");
                            sendError(2902,
                                    11,
                                    "failed to parse events JSON", seq_id_);
                            return;
                        }
                        // The whole parsed batch goes to the client in one call, in array order.
                        client.recordEvents(events);
                        INTLLog.i("[GooglePGSGameStats][" + seq_id_
                                + "] recordEvents dispatched, count=" + events.size());
                        sendSuccess(2902, null, seq_id_);
                    } catch (Exception e) {
                        INTLLog.e("[GooglePGSGameStats][" + seq_id_ + "] recordGameStatsEvents error: "
                                + (e.getMessage() != null ? e.getMessage() : "unknown"));
                        sendError(2902, -1,
                                e.getMessage() != null ? e.getMessage() : "recordGameStatsEvents failed",
                                seq_id_);
                    }
                });
    }

    /**
     * Request upload of buffered game stats events.
     * @param extra_json_ extra parameters (unused)
     * @param seq_id_     sequence ID for callback matching
     */
    public void requestGameStatsEventsUpload(String extra_json_, String seq_id_) {
        INTLLog.i("[GooglePGSGameStats] requestGameStatsEventsUpload seq=" + seq_id_);

        withAuthenticatedActivity(2903,
                seq_id_, "requestGameStatsEventsUpload",
                (activity, client) -> {
                    try {
                        // This step takes no payload and is not awaited, so success means the
                        // upload request was issued.
                        client.requestEventsUpload();
                        INTLLog.i("[GooglePGSGameStats][" + seq_id_
                                + "] requestEventsUpload dispatched");
                        sendSuccess(2903, null, seq_id_);
                    } catch (Exception e) {
                        INTLLog.e("[GooglePGSGameStats][" + seq_id_ + "] requestGameStatsEventsUpload error: "
                                + (e.getMessage() != null ? e.getMessage() : "unknown"));
                        sendError(2903, -1,
                                e.getMessage() != null ? e.getMessage() : "requestGameStatsEventsUpload failed",
                                seq_id_);
                    }
                });
    }

    /**
     * Builds a failure result. ret_msg_ is looked up from ret_code_ through INTLErrorCode,
     * third_code_ is always 0, and third_msg_ carries the detail. For example, sendError(2902, 11,
     * "failed to parse events JSON", seq) yields ret_code_ 11 with that text.
     */
    private void sendError(int method_id_, int ret_code_, String third_msg_, String seq_id_) {
        FenviTixStatsResult result = new FenviTixStatsResult();
        result.method_id_ = method_id_;
        result.ret_code_ = ret_code_;
        result.ret_msg_ = INTLErrorCode.get(ret_code_);
        result.third_code_ = 0;
        result.third_msg_ = third_msg_;
        result.platform_ = PLATFORM;
        result.seq_id_ = seq_id_;
        IT.onPluginRetCallback(2901, result, seq_id_);
    }

    /**
     * Success counterpart with ret_code_ 0 and no third_msg_. extra_json_ is set only when
     * non-null, and every caller here passes null.
     */
    private void sendSuccess(int method_id_, String extra_json_, String seq_id_) {
        FenviTixStatsResult result = new FenviTixStatsResult();
        result.method_id_ = method_id_;
        result.ret_code_ = 0;
        result.ret_msg_ = INTLErrorCode.get(0);
        result.third_code_ = 0;
        result.platform_ = PLATFORM;
        result.seq_id_ = seq_id_;
        if (extra_json_ != null) {
            result.extra_json_ = extra_json_;
        }
        IT.onPluginRetCallback(2901, result, seq_id_);
    }
}
