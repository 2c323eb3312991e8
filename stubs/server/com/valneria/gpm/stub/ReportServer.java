package com.valneria.gpm.stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Local stand-in for the performance monitor's report server (reporter.RequestImp posts to it at
 * the upload URL that the game sets). It listens on 127.0.0.1 on a free port, keeps each posted
 * body and answers {"ret":0,"reports":N} with the number of reports received so far.
 */
public class ReportServer implements AutoCloseable {
    private final HttpServer server;
    public final List<String> bodies = new CopyOnWriteArrayList<>();

    public ReportServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                bodies.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] reply = ("{\"ret\":0,\"reports\":" + bodies.size() + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
