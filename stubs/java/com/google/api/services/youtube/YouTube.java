/*
 * Stand-in for the YouTube Data API v3 client (google-api-services-youtube). Requests go over HTTPS
 * to the service at the address in the system property youtube.api.url (none set: IOException),
 * with the credential's token as bearer. The channel list GETs /youtube/v3/channels; a video insert
 * is a resumable upload: the metadata POSTed to /upload/youtube/v3/videos, the media PUT to the
 * Location answered; the PUT's answer is the video.
 */
package com.google.api.services.youtube;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.Video;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class YouTube {
    public static final String ROOT_URL_PROPERTY = "youtube.api.url";

    private final GoogleAccountCredential credential;
    private final String applicationName;

    private YouTube(GoogleAccountCredential credential, String applicationName) {
        this.credential = credential;
        this.applicationName = applicationName;
    }

    public Videos videos() {
        return new Videos();
    }

    public Channels channels() {
        return new Channels();
    }

    public static final class Builder {
        private final GoogleAccountCredential credential;
        private String applicationName;

        /**
         * transport and jsonFactory are ignored in this stub, while the library sends its requests
         * through them.
         */
        public Builder(HttpTransport transport, JsonFactory jsonFactory, GoogleAccountCredential credential) {
            this.credential = credential;
        }

        public Builder setApplicationName(String applicationName) {
            this.applicationName = applicationName;
            return this;
        }

        public YouTube build() {
            return new YouTube(credential, applicationName);
        }
    }

    public class Videos {
        public Insert insert(String part, Video video, InputStreamContent content) {
            return new Insert(part, video, content);
        }

        public class Insert {
            private final String part;
            private final Video video;
            private final InputStreamContent content;

            Insert(String part, Video video, InputStreamContent content) {
                this.part = part;
                this.video = video;
                this.content = content;
            }

            public Video execute() throws IOException {
                HttpURLConnection start = open("POST", "/upload/youtube/v3/videos?uploadType=resumable&part=" + encode(part));
                start.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                start.setRequestProperty("X-Upload-Content-Type", content.getType());
                byte[] metadata = video.toString().getBytes(StandardCharsets.UTF_8);
                start.setDoOutput(true);
                try (OutputStream out = start.getOutputStream()) {
                    out.write(metadata);
                }
                read(start);
                String location = start.getHeaderField("Location");
                if (location == null) {
                    throw new IOException("upload session without a Location");
                }
                // The media goes in one PUT with no retry or resume here, while the library's
                // uploader sends it in chunks.
                HttpURLConnection upload = (HttpURLConnection) new URL(location).openConnection();
                upload.setRequestMethod("PUT");
                upload.setRequestProperty("Authorization", "Bearer " + credential.getToken());
                upload.setRequestProperty("Content-Type", content.getType());
                upload.setDoOutput(true);
                if (content.getLength() >= 0) {
                    upload.setFixedLengthStreamingMode(content.getLength());
                }
                try (InputStream in = content.getInputStream(); OutputStream out = upload.getOutputStream()) {
                    in.transferTo(out);
                }
                return GenericJson.parse(read(upload), Video.class);
            }
        }
    }

    public class Channels {
        public List list(String part) {
            return new List(part);
        }

        public class List {
            private final String part;
            private boolean mine;

            List(String part) {
                this.part = part;
            }

            public List setMine(boolean mine) {
                this.mine = mine;
                return this;
            }

            public ChannelListResponse execute() throws IOException {
                // mine goes into the query even when false, while the library leaves out
                // parameters that were never set.
                HttpURLConnection list = open("GET", "/youtube/v3/channels?part=" + encode(part) + "&mine=" + mine);
                return GenericJson.parse(read(list), ChannelListResponse.class);
            }
        }
    }

    private HttpURLConnection open(String method, String path) throws IOException {
        // The address comes from a system property here, with no default, unlike the library's
        // fixed root URL.
        String root = System.getProperty(ROOT_URL_PROPERTY);
        if (root == null || root.isEmpty()) {
            throw new IOException("no YouTube service address (" + ROOT_URL_PROPERTY + ")");
        }
        String token = credential.getToken();
        HttpURLConnection connection = (HttpURLConnection) new URL(root + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        if (applicationName != null) {
            connection.setRequestProperty("User-Agent", applicationName);
        }
        return connection;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
        // Any 4xx or 5xx status becomes a plain IOException here, where the library throws
        // GoogleJsonResponseException with the parsed error.
        if (status >= 400) {
            throw new IOException(status + " " + connection.getResponseMessage() + ": " + text);
        }
        return text;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
