/*
 * Stand-in for a third-party single sign-on app server (the other end of thirdAuthen/exchange):
 * POST /token with a JSON object of user data (openid, name, source, ...) issues a random token;
 * GET or POST /check?token=... answers {errorCode, errorMessage, data} with that user data.
 * Run alone: java com.torvaren.itone.sso.ThirdAppServer [port]
 */
package com.torvaren.itone.sso;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ThirdAppServer {
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ThirdAppServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/token", this::issue);
        server.createContext("/check", this::check);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void issue(HttpExchange exchange) throws IOException {
        JSONObject user = JSON.parseObject(new String(ByteStreams.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8));
        if (user == null || user.getString("openid") == null) {
            answer(exchange, 400, "openid is required");
            return;
        }
        String token = UUID.randomUUID().toString();
        users.put(token, user);
        answer(exchange, 200, token);
    }

    private void check(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String token = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("token=")) {
                token = URLDecoder.decode(pair.substring(6), "UTF-8");
            }
        }
        JSONObject user = token == null ? null : users.get(token);
        JSONObject reply = new JSONObject();
        reply.put("errorCode", user == null ? 40001 : 0);
        reply.put("errorMessage", user == null ? "invalid token" : "ok");
        reply.put("data", user);
        answer(exchange, 200, reply.toJSONString());
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ThirdAppServer server = new ThirdAppServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("third app server on 127.0.0.1:" + server.port());
    }
}
