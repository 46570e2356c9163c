package com.zentavel.pawshield;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the AGS HTTP API (a game's server, not rebuilt here): an in-memory server on
 * 127.0.0.1 with only the endpoints that AgsApiClient calls, answering each from the data the
 * game sent it. Mailed sign-in codes are printed on stdout and kept for tests.
 */
public class AgsServerStub {
    static final String GAME = "/paw-shield";

    /** One AGS account with its wallet, cloud save and referral state. */
    static class Account {
        final String id = "u-" + UUID.randomUUID().toString().substring(0, 8);
        final String email;
        final String username;
        int coins;
        int saveVersion;
        JSONObject save;
        int referrals;
        boolean claimed;

        Account(String email, String username) {
            this.email = email;
            this.username = username;
        }

        String referralCode() {
            return AgsApiClient.generateEmailCode(email, id);
        }
    }

    static class Score {
        final Account account;
        final int score;
        final Calendar at = Calendar.getInstance();

        Score(Account account, int score) {
            this.account = account;
            this.score = score;
        }
    }

    /** An error answered as {"error":{"message"}} with its status. */
    private static class Fail extends Exception {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final HttpServer server;
    private final Random random = new Random();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Account> accessTokens = new HashMap<>();
    private final Map<String, Account> refreshTokens = new HashMap<>();
    private final Map<String, String> matches = new HashMap<>();
    private final Set<String> submitted = new HashSet<>();
    final List<Score> scores = new ArrayList<>();
    private final Map<String, String> championMessages = new HashMap<>();
    final List<JSONObject> reports = new ArrayList<>();
    final List<JSONObject> telemetry = new ArrayList<>();

    public AgsServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last code mailed to this address, or null. */
    public synchronized String lastCode(String email) {
        return codes.get(email);
    }

    /** The account of this address, or null. */
    public synchronized Account account(String email) {
        return accounts.get(email);
    }

    /** Creates an account, as a sign-up through another device would. */
    public synchronized Account register(String email, String username) {
        Account a = new Account(email, username);
        accounts.put(email, a);
        return a;
    }

    /** Records a cleared match for the account, as its own game would report it. */
    public synchronized void recordScore(Account a, int score) {
        scores.add(new Score(a, score));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONObject out;
        try {
            String query = ex.getRequestURI().getRawQuery();
            out = route(ex.getRequestMethod() + " " + ex.getRequestURI().getPath(), query == null ? "" : query, ex);
        } catch (Fail f) {
            status = f.status;
            out = error(f.getMessage());
        } catch (Exception e) {
            status = 400;
            out = error("Bad request: " + e.getMessage());
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static JSONObject error(String message) {
        JSONObject e = new JSONObject();
        try {
            e.put("error", new JSONObject().put("message", message));
        } catch (Exception ignored) {
        }
        return e;
    }

    private JSONObject route(String call, String query, HttpExchange ex) throws Exception {
        JSONObject in = body(ex);
        switch (call) {
            case "POST /auth/login": {
                Account a = accounts.get(in.getString("email"));
                if (a == null) throw new Fail(404, "No AGS account for that email");
                return mail(a);
            }
            case "POST /auth/register": {
                String email = in.getString("email");
                if (accounts.containsKey(email)) throw new Fail(409, "An AGS account already uses that email");
                return mail(register(email, in.optString("username", email.split("@")[0])));
            }
            case "POST /auth/verify": {
                String email = in.getString("email");
                if (!in.getString("code").equals(codes.get(email))) throw new Fail(401, "Wrong or expired code");
                codes.remove(email);
                return session(accounts.get(email));
            }
            case "POST /auth/google": {
                JSONObject claims;
                try {
                    String payload = in.getString("idToken").split("\\.")[1];
                    claims = new JSONObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    throw new Fail(401, "Unreadable Google ID token");
                }
                String email = claims.optString("email", "");
                if (email.isEmpty()) throw new Fail(401, "Google ID token without email");
                Account a = accounts.get(email);
                if (a == null) a = register(email, claims.optString("name", email.split("@")[0]));
                return session(a);
            }
            case "POST /auth/refresh": {
                Account a = refreshTokens.remove(in.optString("refreshToken"));
                if (a == null) throw new Fail(401, "Unknown refresh token");
                return session(a).getJSONObject("tokens");
            }
            case "GET /games" + GAME + "/progress":
                return progress(auth(ex));
            case "PUT /games" + GAME + "/progress": {
                Account a = auth(ex);
                JSONObject save = in.optJSONObject("saveData");
                a.save = a.save == null ? save : raise(a.save, save);
                a.saveVersion++;
                return progress(a);
            }
            case "POST /matches" + GAME + "/start": {
                Account a = auth(ex);
                String id = UUID.randomUUID().toString();
                String token = UUID.randomUUID().toString();
                matches.put(id, a.id + ":" + token);
                return new JSONObject().put("matchId", id).put("matchToken", token);
            }
            case "POST /matches" + GAME + "/submit": {
                Account a = auth(ex);
                if (!(a.id + ":" + in.getString("matchToken")).equals(matches.get(in.getString("matchId")))) {
                    throw new Fail(403, "Unknown match");
                }
                if (submitted.add(in.getString("idempotencyKey"))) recordScore(a, in.getInt("score"));
                return new JSONObject().put("accepted", true);
            }
            case "GET /wallet":
                return new JSONObject().put("spendable", auth(ex).coins);
            case "POST /rewards" + GAME + "/ads": {
                auth(ex).coins += 10;
                return new JSONObject().put("coinsAwarded", 10);
            }
            case "GET /leaderboards" + GAME + "/spotlight":
                return spotlight(params(query));
            case "POST /leaderboards" + GAME + "/champion-message": {
                Account a = auth(ex);
                String period = in.getString("period");
                List<Score> board = board(period);
                if (board.isEmpty() || board.get(0).account != a) throw new Fail(403, "Only the reigning #1 can set the Champion message");
                championMessages.put(period + ":" + a.id, in.getString("message"));
                return new JSONObject().put("message", in.getString("message"));
            }
            case "POST /leaderboards" + GAME + "/report-message":
                reports.add(in);
                return new JSONObject().put("reported", true);
            case "GET /users/me/referral": {
                Account a = auth(ex);
                return new JSONObject().put("referralCode", a.referralCode()).put("referralsCount", a.referrals)
                        .put("alreadyClaimed", a.claimed).put("referrerBonusCoins", 100).put("refereeBonusCoins", 50);
            }
            case "POST /users/me/referral/claim": {
                Account a = auth(ex);
                Account referrer = null;
                for (Account other : accounts.values()) {
                    if (other.referralCode().equalsIgnoreCase(in.getString("code"))) referrer = other;
                }
                if (referrer == null) throw new Fail(404, "Unknown invite code");
                if (referrer == a) throw new Fail(400, "You cannot invite yourself!");
                if (a.claimed) throw new Fail(409, "An invite code was already claimed");
                a.claimed = true;
                a.coins += 50;
                referrer.coins += 100;
                referrer.referrals++;
                return new JSONObject().put("coinsAwarded", 50).put("referrerUsername", referrer.username);
            }
            case "POST /telemetry/event":
                telemetry.add(in);
                return new JSONObject();
            case "POST /telemetry/habits/sync":
                telemetry.add(in);
                return recommendedHours(in.optJSONArray("hourlyHistogram"));
            default:
                throw new Fail(404, "No such endpoint: " + call);
        }
    }

    private static JSONObject body(HttpExchange ex) throws Exception {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream is = ex.getRequestBody()) {
            byte[] chunk = new byte[4096];
            for (int n; (n = is.read(chunk)) > 0; ) buf.write(chunk, 0, n);
        }
        String raw = buf.toString("UTF-8").trim();
        return raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
    }

    private static Map<String, String> params(String query) throws Exception {
        Map<String, String> p = new HashMap<>();
        for (String kv : query.split("&")) {
            String[] parts = kv.split("=", 2);
            if (parts.length == 2) p.put(parts[0], URLDecoder.decode(parts[1], "UTF-8"));
        }
        return p;
    }

    private JSONObject mail(Account a) throws Exception {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(a.email, code);
        System.out.println("[ags-stub] sign-in code for " + a.email + ": " + code);
        return new JSONObject().put("sent", true);
    }

    private JSONObject session(Account a) throws Exception {
        String access = "at-" + UUID.randomUUID();
        String refresh = "rt-" + UUID.randomUUID();
        accessTokens.put(access, a);
        refreshTokens.put(refresh, a);
        JSONObject user = new JSONObject().put("id", a.id).put("email", a.email).put("username", a.username);
        return new JSONObject().put("tokens", new JSONObject().put("accessToken", access).put("refreshToken", refresh)).put("user", user);
    }

    private Account auth(HttpExchange ex) throws Fail {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        Account a = h != null && h.startsWith("Bearer ") ? accessTokens.get(h.substring(7)) : null;
        if (a == null) throw new Fail(401, "Sign in again");
        return a;
    }

    private static JSONObject progress(Account a) throws Exception {
        JSONObject p = new JSONObject().put("gameCoins", a.coins).put("saveVersion", a.saveVersion);
        if (a.save != null) {
            p.put("saveData", a.save);
            if (a.save.has("adsRemoved")) p.put("adsRemoved", a.save.getBoolean("adsRemoved"));
            if (a.save.has("noAdsForever")) p.put("noAdsForever", a.save.getBoolean("noAdsForever"));
        }
        return p;
    }

    /** Merges an uploaded save into the stored one: progress only goes up, choices are the latest. */
    private static JSONObject raise(JSONObject stored, JSONObject upload) throws Exception {
        if (upload == null) return stored;
        Iterator<String> keys = upload.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            Object mine = stored.opt(k);
            Object theirs = upload.get(k);
            if (mine instanceof JSONObject && theirs instanceof JSONObject) {
                raise((JSONObject) mine, (JSONObject) theirs);
            } else if (mine instanceof Number && theirs instanceof Number && !k.startsWith("selected") && !k.equals("currentLevel")) {
                int a = ((Number) mine).intValue(), b = ((Number) theirs).intValue();
                stored.put(k, k.endsWith("Mask") ? a | b : Math.max(a, b));
            } else if (mine instanceof Boolean && theirs instanceof Boolean) {
                stored.put(k, (Boolean) mine || (Boolean) theirs);
            } else {
                stored.put(k, theirs);
            }
        }
        return stored;
    }

    /** Each account's best score in the period (today, this month or this year), best first. */
    private List<Score> board(String period) {
        Calendar now = Calendar.getInstance();
        Map<Account, Score> best = new LinkedHashMap<>();
        for (Score s : scores) {
            boolean in = s.at.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                    && ("YEARLY".equals(period) || s.at.get(Calendar.MONTH) == now.get(Calendar.MONTH))
                    && (!"DAILY".equals(period) || s.at.get(Calendar.DAY_OF_MONTH) == now.get(Calendar.DAY_OF_MONTH));
            Score old = best.get(s.account);
            if (in && (old == null || s.score > old.score)) best.put(s.account, s);
        }
        List<Score> rows = new ArrayList<>(best.values());
        rows.sort((x, y) -> y.score - x.score);
        return rows;
    }

    private JSONObject champion(String period, List<Score> board, String userId) throws Exception {
        Score top = board.get(0);
        JSONObject c = new JSONObject().put("username", top.account.username).put("score", top.score)
                .put("canEdit", top.account.id.equals(userId)).put("isBot", false);
        String message = championMessages.get(period + ":" + top.account.id);
        if (message != null) c.put("message", message);
        return c;
    }

    private JSONObject spotlight(Map<String, String> q) throws Exception {
        String period = q.getOrDefault("period", "DAILY");
        String userId = q.get("userId");
        List<Score> board = board(period);
        JSONObject out = new JSONObject().put("totalPlayers", board.size());
        JSONArray top10 = new JSONArray();
        for (int i = 0; i < Math.min(10, board.size()); i++) {
            Score s = board.get(i);
            top10.put(new JSONObject().put("rank", i + 1).put("username", s.account.username).put("score", s.score)
                    .put("isCurrentUser", s.account.id.equals(userId)).put("isBot", false));
        }
        out.put("top10", top10);
        if (board.isEmpty()) return out;
        out.put("champion", champion(period, board, userId));
        List<Score> daily = board("DAILY");
        if (!daily.isEmpty()) out.put("champions", new JSONObject().put("daily", champion("DAILY", daily, userId)));
        if (userId != null) {
            int rank = board.size() + 1;
            int score = 0;
            for (int i = 0; i < board.size(); i++) {
                if (board.get(i).account.id.equals(userId)) {
                    rank = i + 1;
                    score = board.get(i).score;
                }
            }
            int tenth = board.size() < 10 ? 0 : board.get(9).score;
            out.put("myRank", new JSONObject().put("rank", rank).put("score", score).put("inTop10", rank <= 10)
                    .put("pointsToTop10", rank <= 10 ? 0 : tenth - score + 1));
        }
        return out;
    }

    /** The three busiest hours from 8 to 21, at least 3 apart, ascending; none without plays. */
    private static JSONObject recommendedHours(JSONArray histogram) throws Exception {
        JSONObject out = new JSONObject();
        int plays = 0;
        for (int h = 0; histogram != null && h < histogram.length(); h++) plays += histogram.optInt(h, 0);
        if (plays == 0) return out;
        List<Integer> hours = new ArrayList<>();
        for (int h = 8; h <= 21; h++) hours.add(h);
        hours.sort((a, b) -> histogram.optInt(b, 0) != histogram.optInt(a, 0) ? histogram.optInt(b, 0) - histogram.optInt(a, 0) : a - b);
        List<Integer> picked = new ArrayList<>();
        for (int h : hours) {
            boolean apart = true;
            for (int p : picked) apart &= Math.abs(p - h) >= 3;
            if (apart && picked.size() < 3) picked.add(h);
        }
        picked.sort(null);
        return out.put("recommendedNotifHours", new JSONArray(picked));
    }
}
