// Part of a stand-in for the app's server, which is not to be had, written from the app's callers:
// the plain data file (stubs/server/data.properties) and the members' state in memory.
package com.velvezo.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

class StubData {

    static class Member {
        String id, username, password, push, coin, logo, stel, token, latitude = "", longitude = "";
        int notices;
    }

    /** A refused API call: its code and message go into {"state":0,...}. */
    static class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final Properties props = new Properties();
    final Map<String, Member> members = new LinkedHashMap<>();
    private final Map<String, String> replacedTokens = new HashMap<>(); // token -> member id
    private final SecureRandom random = new SecureRandom();

    StubData(File file) throws IOException {
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            props.load(in);
        }
        for (String id : list("members")) {
            Member m = new Member();
            m.id = id;
            m.username = get("member." + id + ".username");
            m.password = get("member." + id + ".password");
            m.push = get("member." + id + ".push");
            m.coin = get("member." + id + ".coin");
            m.logo = get("member." + id + ".logo");
            m.stel = get("member." + id + ".stel");
            m.notices = Integer.parseInt(get("member." + id + ".notices"));
            members.put(id, m);
        }
    }

    String get(String key) {
        return props.getProperty(key, "").trim();
    }

    /** The ids of a comma-separated list key. */
    List<String> list(String key) {
        List<String> ids = new ArrayList<>();
        for (String id : get(key).split(",")) {
            if (!id.trim().isEmpty()) ids.add(id.trim());
        }
        return ids;
    }

    Member byUsername(String username) {
        for (Member m : members.values()) {
            if (m.username.equals(username)) return m;
        }
        return null;
    }

    /** Logs the member in with a new token (the old one is kept as replaced); null on a wrong password. */
    synchronized Member login(Member m, String password) {
        if (m == null || password == null || !m.password.equals(password)) return null;
        if (m.token != null) replacedTokens.put(m.token, m.id);
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        m.token = token.toString();
        return m;
    }

    /** The member whose current token this is; 102 for a token a later login replaced, else 101. */
    synchronized Member auth(String mid, String token) throws ApiError {
        Member m = members.get(mid);
        if (m != null && token != null && token.equals(m.token)) return m;
        if (m != null && m.id.equals(replacedTokens.get(token))) {
            throw new ApiError(102, "This account has logged in elsewhere, please log in again");
        }
        throw new ApiError(101, "Login expired, please log in again");
    }
}
