/*
 * Stand-in for the push hub, this product's server, which can't be had here: a small working
 * replacement of the four calls Jacapush's PushApi makes, keeping registrations, events, topics and
 * each device's subscriptions in memory. Its topics come from stubs/push-hub/topics.json.
 * Run: PushHub [port] (default 8099); tests start it in-process on a free port.
 */
package com.quavaren.pushhub;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PushHub {
    public static final File TOPICS_FILE = new File("stubs/push-hub/topics.json");

    /** Registrations by device id, each with the app key it was sent with. */
    public final Map<String, Map<String, Object>> registrations = new ConcurrentHashMap<>();
    public final List<Map<String, Object>> events = new CopyOnWriteArrayList<>();
    /** The topics offered to every app: topic_id, name, sort_order. */
    public final List<Map<String, Object>> topics = new CopyOnWriteArrayList<>();
    /** Each device's subscription state by topic id. */
    public final Map<String, Map<String, Boolean>> subscriptions = new ConcurrentHashMap<>();

    private final JsonAdapter<Object> json = new Moshi.Builder().build().adapter(Object.class);
    private final HttpServer server;

    @SuppressWarnings("unchecked")
    public PushHub(int port) throws IOException {
        topics.addAll((List<Map<String, Object>>) json.fromJson(new String(Files.readAllBytes(TOPICS_FILE.toPath()), StandardCharsets.UTF_8)));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange exchange) throws IOException {
        String appKey = exchange.getRequestHeaders().getFirst("X-App-Key");
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        Object reply;
        int status = 200;
        try {
            if (appKey == null || appKey.isEmpty()) {
                status = 401;
                reply = result(false, "missing X-App-Key");
            } else if (method.equals("GET") && path.equals("/topics")) {
                reply = topicsOf(query(exchange).get("device_id"));
            } else if (method.equals("POST") && (path.equals("/devices") || path.equals("/events") || path.equals("/subscriptions"))) {
                Map<String, Object> body = (Map<String, Object>) json.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply = path.equals("/devices") ? register(body, appKey) : path.equals("/events") ? logEvent(body) : subscribe(body);
            } else {
                status = 404;
                reply = result(false, "no such call: " + method + " " + path);
            }
        } catch (IOException | RuntimeException e) {
            status = 400;
            reply = result(false, "bad request: " + e.getMessage());
        }
        byte[] bytes = json.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, Object> register(Map<String, Object> body, String appKey) {
        for (String field : new String[] {"package_name", "version_name", "token", "device_id", "device_type"}) {
            if (!(body.get(field) instanceof String) || ((String) body.get(field)).isEmpty()) {
                return result(false, "missing " + field);
            }
        }
        Map<String, Object> registration = new LinkedHashMap<>(body);
        registration.put("app_key", appKey);
        registrations.put((String) body.get("device_id"), registration);
        return result(true, null);
    }

    private Map<String, Object> logEvent(Map<String, Object> body) {
        if (!registrations.containsKey(body.get("device_id"))) {
            return result(false, "unknown device");
        }
        events.add(body);
        return result(true, null);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> subscribe(Map<String, Object> body) {
        Map<String, Boolean> states = subscriptions.computeIfAbsent((String) body.get("device_id"), id -> new ConcurrentHashMap<>());
        for (Map<String, Object> subscription : (List<Map<String, Object>>) body.get("subscriptions")) {
            String topicId = (String) subscription.get("topic_id");
            if (topics.stream().noneMatch(topic -> topicId.equals(topic.get("topic_id")))) {
                return result(false, "unknown topic " + topicId);
            }
            states.put(topicId, Boolean.TRUE.equals(subscription.get("subscribed")));
        }
        return result(true, null);
    }

    private Map<String, Object> topicsOf(String deviceId) {
        Map<String, Boolean> states = subscriptions.getOrDefault(deviceId, new HashMap<>());
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> topic : topics) {
            Map<String, Object> copy = new LinkedHashMap<>(topic);
            copy.put("subscribed", states.getOrDefault((String) topic.get("topic_id"), false));
            list.add(copy);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("topics", list);
        return reply;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static Map<String, Object> result(boolean success, String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", success);
        if (message != null) {
            result.put("message", message);
        }
        return result;
    }

    public static void main(String[] args) throws IOException {
        PushHub hub = new PushHub(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("push hub listening on " + hub.baseUrl());
    }
}
