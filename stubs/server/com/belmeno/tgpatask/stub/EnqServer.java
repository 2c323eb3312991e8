package com.belmeno.tgpatask.stub;

import app.stub.LocalHttpsServer;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local stand-in for the network diagnosis SDK's "enq" server, on the shared local HTTPS object
 * store (which also takes the uploads). Routes: POST /enq/getfiletoken (an upload token and a
 * store address for the file named in the request), /enq/startQos (a QoS instance per IP of the
 * request), /enq/queryQos and /enq/stopQos (by instance id), /enq/report (keeps each report),
 * and GET /qos/token (a fresh security token).
 */
public class EnqServer implements AutoCloseable {
    public final LocalHttpsServer store;
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    public final List<JSONObject> requests = new CopyOnWriteArrayList<>();
    /** Active QoS instances: id -> IP. */
    public final Map<String, String> qosInstances = new ConcurrentHashMap<>();
    public final List<String> tokens = new CopyOnWriteArrayList<>();
    /** What startQos grants: the duration (s) and whether the client should ping-monitor. */
    public int qosDuration = 600;
    public boolean pingMonitor = false;

    public EnqServer() throws Exception {
        store = new LocalHttpsServer();
        route("/enq/report", this::report);
        route("/enq/getfiletoken", this::fileToken);
        route("/enq/startQos", this::startQos);
        route("/enq/queryQos", this::queryQos);
        route("/enq/stopQos", this::stopQos);
        route("/qos/token", body -> token());
    }

    private interface Answer {
        JSONObject answer(JSONObject body) throws JSONException;
    }

    /** Serves path: the JSON body (null when malformed) to its answer; no answer is HTTP 400. */
    private void route(String path, Answer answer) {
        store.handle(path, exchange -> {
            JSONObject reply;
            try {
                reply = answer.answer(body(exchange));
            } catch (JSONException e) {
                reply = null;
            }
            if (reply == null) {
                LocalHttpsServer.reply(exchange, 400, "bad request".getBytes(StandardCharsets.UTF_8));
            } else {
                LocalHttpsServer.reply(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /** The host setting for the client: "127.0.0.1:port". */
    public String host() {
        return store.url().substring("https://".length());
    }

    /** The reports of one event so far. */
    public List<JSONObject> reports(String event) {
        List<JSONObject> found = new CopyOnWriteArrayList<>();
        for (JSONObject report : reports) {
            if (event.equals(report.optString("event"))) {
                found.add(report.optJSONObject("data"));
            }
        }
        return found;
    }

    private JSONObject body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            requests.add(new JSONObject().put("path", exchange.getRequestURI().getPath()).put("body", body));
            return body;
        } catch (JSONException e) {
            return null;
        }
    }

    private JSONObject report(JSONObject body) throws JSONException {
        if (body == null || !body.has("event")) {
            return null;
        }
        reports.add(body);
        return code(0);
    }

    private JSONObject fileToken(JSONObject body) throws JSONException {
        JSONObject data = body == null ? null : body.optJSONObject("data");
        if (data == null || data.optString("md5").isEmpty() || data.optString("filesize").isEmpty()) {
            return code(1).put("errmsg", "file md5 and size needed").put("data", new JSONObject());
        }
        String token = "upload-" + UUID.randomUUID();
        tokens.add(token);
        String cosHost = host() + "/upload/" + data.optString("md5") + ".zip";
        return code(0).put("errmsg", "ok").put("data", new JSONObject().put("authCodes", token).put("cosHost", cosHost));
    }

    private JSONObject startQos(JSONObject body) throws JSONException {
        JSONArray ips = body == null ? null : body.optJSONArray("ips");
        if (ips == null || ips.length() == 0) {
            return code(1);
        }
        JSONObject idMap = new JSONObject();
        for (int i = 0; i < ips.length(); i++) {
            String id = "qos-" + UUID.randomUUID();
            qosInstances.put(id, ips.getString(i));
            idMap.put(ips.getString(i), id);
        }
        JSONObject data = new JSONObject()
                .put("uuid", UUID.randomUUID().toString())
                .put("tag", body.optString("qosType"))
                .put("monitorDuration", qosDuration)
                .put("qosDuration", qosDuration)
                .put("monitorFreq", 1000)
                .put("isOpenPingMonitor", pingMonitor)
                .put("referIp", ips)
                .put("qosIpInstanceIdMap", idMap);
        return code(0).put("data", data);
    }

    private JSONObject queryQos(JSONObject body) throws JSONException {
        JSONArray ids = body == null ? null : body.optJSONArray("instanceId");
        if (ids == null) {
            return code(1);
        }
        JSONObject data = new JSONObject();
        for (int i = 0; i < ids.length(); i++) {
            data.put(ids.getString(i), qosInstances.containsKey(ids.getString(i)) ? "success" : "none");
        }
        return code(0).put("data", data);
    }

    /** Code 0 when every id was active (now stopped), else 1. */
    private JSONObject stopQos(JSONObject body) throws JSONException {
        JSONArray ids = body == null ? null : body.optJSONArray("instanceId");
        if (ids == null) {
            return code(1);
        }
        boolean all = true;
        for (int i = 0; i < ids.length(); i++) {
            all &= qosInstances.remove(ids.getString(i)) != null;
        }
        return code(all ? 0 : 1);
    }

    private JSONObject token() throws JSONException {
        String token = "sec-" + UUID.randomUUID();
        tokens.add(token);
        return new JSONObject().put("result", token);
    }

    private static JSONObject code(int code) throws JSONException {
        return new JSONObject().put("code", code);
    }

    @Override
    public void close() {
        store.close();
    }
}
