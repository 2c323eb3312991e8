/*
 * Local stand-in for the YouTube Data API v3 on a LocalHttpsServer. Access tokens are known by the
 * channel they stand for (channels: token to channel title, "" for a user without a channel); an
 * unknown token answers 401. A video upload is resumable: the metadata POST answers a Location,
 * the media PUT there is kept in the server's object store (/youtube/videos/<id>) and answered
 * with the video, its upload status "uploaded".
 */
package app.stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class YouTubeDataApi {
    public final Map<String, String> channels = new ConcurrentHashMap<>();

    private final LocalHttpsServer server;
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    public YouTubeDataApi(LocalHttpsServer server) {
        this.server = server;
        server.handle("/youtube/v3/channels", this::channels);
        server.handle("/upload/youtube/v3/videos", this::videos);
    }

    private String user(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.replaceFirst("^Bearer ", "");
        if (!channels.containsKey(token)) {
            // The real API sends errors as an object under "error" with a code, a message and an
            // errors list. Here "error" is a bare string, so a client that reads those fields
            // finds none of them.
            LocalHttpsServer.reply(exchange, 401, "{\"error\":\"invalid credentials\"}".getBytes(StandardCharsets.UTF_8));
            return null;
        }
        return channels.get(token);
    }

    private void channels(HttpExchange exchange) throws IOException {
        String channel = user(exchange);
        if (channel != null) {
            // Channel items here carry only kind and the snippet title, with no channel id, and
            // the answer has no pageInfo. The real API includes both.
            String items = channel.isEmpty() ? "[]" : "[{\"kind\":\"youtube#channel\",\"snippet\":{\"title\":" + JSONObject.quote(channel) + "}}]";
            LocalHttpsServer.reply(exchange, 200, ("{\"items\":" + items + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void videos(HttpExchange exchange) throws IOException {
        if (user(exchange) == null) {
            return;
        }
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                String id = "v" + ids.incrementAndGet();
                sessions.put(id, new JSONObject(new String(body, StandardCharsets.UTF_8)).put("id", id));
                exchange.getResponseHeaders().add("Location", server.url() + "/upload/youtube/v3/videos?upload_id=" + id);
                LocalHttpsServer.reply(exchange, 200, new byte[0]);
                return;
            }
            String query = exchange.getRequestURI().getQuery();
            JSONObject video = query == null ? null : sessions.remove(query.replaceFirst("^upload_id=", ""));
            if (video == null) {
                LocalHttpsServer.reply(exchange, 404, "no upload session".getBytes(StandardCharsets.UTF_8));
                return;
            }
            server.objects.put("/youtube/videos/" + video.getString("id"), body);
            JSONObject status = video.optJSONObject("status") == null ? new JSONObject() : video.getJSONObject("status");
            video.put("status", status.put("uploadStatus", "uploaded"));
            LocalHttpsServer.reply(exchange, 200, video.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            LocalHttpsServer.reply(exchange, 400, e.getMessage().getBytes(StandardCharsets.UTF_8));
        }
    }
}
