/*
 * Stand-in for the statistics collection server that StatsReporter posts its events to, which
 * can't be had here. Point the code at it with the JVM settings http.proxyHost=127.0.0.1 and
 * http.proxyPort=port(); the code's fixed URLs stay as they are.
 */
package com.jalrorel.demo.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A POST whose body is a JSON array, a header object with game_id first and then events that each
 * have time and a type that isn't empty, is kept and answered 0; any other body is answered 1 and
 * nothing is kept.
 * Anything but a POST, the ad request included, gets 404.
 */
public final class StatsServer {
    private final HttpServer server;
    /** The arrays accepted, in the order they came. */
    public final List<JSONArray> accepted = new CopyOnWriteArrayList<JSONArray>();
    /** Every POST body, accepted or not. */
    public final List<String> bodies = new CopyOnWriteArrayList<String>();

    public StatsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        bodies.add(body);
        byte[] answer = (accept(body) ? "0" : "1").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private boolean accept(String body) {
        try {
            JSONArray array = new JSONArray(body);
            if (!array.getJSONObject(0).has("game_id")) {
                return false;
            }
            for (int i = 1; i < array.length(); ++i) {
                JSONObject event = array.getJSONObject(i);
                if (!event.has("time") || event.optString("type").isEmpty()) {
                    return false;
                }
            }
            accepted.add(array);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
