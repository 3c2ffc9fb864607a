/*
 * Stand-in for the app's backend servers (not reachable here): the REST API under apiBaseUrl, the
 * OAuth client-token URL, the chat server's file transfer, and the Google Translate and Cloud
 * Vision servers. It answers exactly the requests that network/ApiClient, ApiRequests and
 * FileTransferClient make, in the shapes their response handlers read, and does the work in memory:
 * accounts (plain password compare), the call numbers it assigns, the XMPP account of each new user
 * (in-band registration on the local prosody, password = local part of the e-mail), friends and
 * their states, likes, token balances and uses, reports, profile images, chat files and sync dates.
 * Translate returns the text unchanged; Vision gives a SafeSearch verdict without looking at the
 * image. Purchase verification has no store to ask: it credits a well-formed order of a known gem
 * pack once (the app's own check, that billing reported the purchase paid, stays in the app).
 */
package localservers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

import localservers.LocalServers.Part;
import localservers.LocalServers.Request;
import localservers.LocalServers.Response;

class Backend {
    /** Token uses the app asks for: gender filter, age filter, country filter (valid for a day). */
    static final Map<String, Integer> TOKEN_COSTS = new LinkedHashMap<>();
    static {
        TOKEN_COSTS.put("P001", 10);
        TOKEN_COSTS.put("P002", 10);
        TOKEN_COSTS.put("P003", 30);
    }
    /** Gem packs by the whereUseCode the purchase screen sends (C0000200 = gem200 = 200 gems). */
    static final Map<String, Integer> PACK_GEMS = new HashMap<>();
    static {
        for (int gems : new int[] {200, 500, 1200, 2500, 6500, 15000}) {
            PACK_GEMS.put(String.format("C%07d", gems), gems);
        }
    }
    static final long DAY = 24L * 3600 * 1000;
    /** Reports from this many different users pause an account for a day. */
    static final int REPORTS_TO_PAUSE = 3;
    static final String[] FRIEND_STATES = {"REQ", "RES_ACCEPT", "RES_IGNORE", "RECV", "ACCEPT", "IGNORE"};

    static class User {
        String callNumber, email, password, userName, birthYear, genderCode, countryCode, languageCode, timezone;
        String imei, userStatus = "USE", userStatusModDate, modDate, reportCode;
        long pauseUntil;
        int likeItCount, tokenBalances;
        byte[] image;
        String imageType;
        Map<String, String> device;
        Map<String, Friend> friends = new LinkedHashMap<>();
        Set<String> profileChanged = new TreeSet<>();
        Map<String, Integer> likesSent = new LinkedHashMap<>();
        Map<String, String> lastLikeDay = new HashMap<>();
        Set<String> reporters = new HashSet<>();
        List<Map<String, Object>> tokenUses = new ArrayList<>();
        Map<String, String> syncDates = new HashMap<>();
    }

    static class Friend {
        String callNumber, requestStatus, statusCode = "NONE", alarm = "true", modDate;
    }

    final Gson gson = new GsonBuilder().serializeNulls().create();
    final String host;
    final int httpPort, signalPort, xmppPort;
    final File itemDir;
    final Map<String, User> users = new LinkedHashMap<>();
    final Set<String> clientTokens = new HashSet<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, Map<String, Object>> appUses = new HashMap<>();
    final List<Map<String, Object>> matchings = new ArrayList<>();
    final List<Map<String, Object>> reports = new ArrayList<>();
    final Set<String> storeOrders = new HashSet<>();
    int nextCallNumber = 10000001;
    long lastStamp;
    final String startStamp;
    String countryFilterStamp;

    Backend(String host, int httpPort, int signalPort, int xmppPort, String itemDir) {
        this.host = host;
        this.httpPort = httpPort;
        this.signalPort = signalPort;
        this.xmppPort = xmppPort;
        this.itemDir = new File(itemDir);
        startStamp = stamp();
        countryFilterStamp = startStamp;
    }

    Response route(Request r) throws Exception {
        List<String> s = r.path;
        String m = r.method, p = String.join("/", s);
        if (m.equals("POST") && p.equals("oauth/token")) return clientToken(r);
        if (m.equals("GET") && p.endsWith("language/translate/v2")) return translate(r);
        if (m.equals("POST") && p.endsWith("images:annotate")) return annotate(r);
        if (m.equals("POST") && p.equals("file")) return uploadFile(r);
        if (m.equals("GET") && s.size() == 4 && p.startsWith("plugins/filetransfer/argo/")) return downloadFile(s.get(3));
        // A call's end (roomUrl/leave/<room>/<client>): the room itself is left over the signaling socket's bye.
        if (m.equals("POST") && s.size() == 3 && s.get(0).equals("leave")) return json(200, obj("result", "SUCCESS"));
        if (!s.isEmpty() && s.get(0).equals("api")) {
            s = s.subList(1, s.size());
            p = String.join("/", s);
        }
        switch (m + " " + p) {
            case "GET token/info": return tokenInfo();
            case "POST user": return signUp(r);
            case "POST auth/check": return checkAuth(r);
            case "POST auth/forgotPassword": return forgotPassword(r);
            case "GET country/filter": return countryFilter(r);
            case "GET server": return json(200, serverInfo());
            case "POST appUseHistory": return appUse(r);
            case "POST room/matching": return roomMatching(r);
        }
        int n = s.size();
        if (m.equals("GET") && n == 3 && s.get(0).equals("item") && s.get(2).equals("active")) return items(s.get(1));
        if (m.equals("GET") && n == 4 && s.get(0).equals("item") && s.get(3).equals("image")) return itemImage(s.get(1), s.get(2));
        if (n >= 2 && s.get(0).equals("user")) {
            User u = users.get(s.get(1));
            if (u == null) return error(404, "no user " + s.get(1));
            switch (m + " " + String.join("/", s.subList(2, n))) {
                case "GET ": return json(200, userJson(u));
                case "PUT ": return updateUser(u, r);
                case "DELETE ": return leave(u);
                case "POST profile": return uploadProfile(u, r);
                case "GET profile/image": return u.image == null ? error(404, "no image")
                        : new Response(200, u.imageType, u.image);
                case "POST device": return registerDevice(u, r);
                case "GET device": return u.device == null ? error(404, "no device") : json(200, u.device);
                case "GET token": return json(200, obj("userCallNumber", u.callNumber, "tokenBalances", u.tokenBalances));
                case "PUT token": return useTokens(u, r);
                case "POST token": return buyTokens(u, r);
                case "GET dataSync": return json(200, dataSync(u));
                case "GET friend": return friendList(u, "true".equals(r.param("inUserInfo")));
                case "GET friend/beCutout": return beCutout(u);
                case "GET friend/userInfo": return friendUserInfo(u);
                case "GET friend/sync": return json(200, new ArrayList<>(u.profileChanged));
                case "GET likeIt/friend/count": return likeCounts(u);
            }
            if (m.equals("GET") && n == 5 && s.get(2).equals("token") && s.get(3).equals("last")) return lastTokenUse(u, s.get(4));
            if (n >= 4 && n <= 5) {
                User other = users.get(s.get(3));
                String op = m + " " + s.get(2) + (n == 5 ? "/" + s.get(4) : "");
                if (op.equals("POST report")) return report(u, s.get(3), other, r);
                if (other == null && op.matches("\\S+ (friend.*|likeIt)")) return error(404, "no user " + s.get(3));
                switch (op) {
                    case "PUT friend": return updateFriendStatus(u, other, r.param("friendStatusCode"));
                    case "POST friend/sync":
                        u.profileChanged.remove(other.callNumber);
                        return json(200, obj("result", "SUCCESS"));
                    case "POST friend/request": return friendRequest(u, other);
                    case "POST friend/response": return friendResponse(u, other, r.param("friendRequestStatusCode"));
                    case "PUT friend/alarm": return friendAlarm(u, other, r.param("alarm"));
                    case "POST likeIt": return likeIt(u, other);
                }
            }
        }
        return error(404, "no such request: " + m + " /" + String.join("/", r.path));
    }

    // ---- accounts ----

    Response clientToken(Request r) {
        if (r.authorization == null || !r.authorization.startsWith("Basic ")) return error(401, "client credentials missing");
        if (!"client_credentials".equals(r.param("grant_type"))) return error(400, "unsupported_grant_type");
        String token = UUID.randomUUID().toString();
        clientTokens.add(token);
        return json(200, obj("access_token", token, "token_type", "bearer", "expires_in", 43199, "scope", "read write"));
    }

    Response signUp(Request r) throws Exception {
        String email = r.param("email"), password = r.param("password");
        if (email == null || !email.matches("^[_a-zA-Z0-9-.]+@[.a-zA-Z0-9-]+\\.[a-zA-Z]+$")) return error(400, "bad email");
        if (password == null || password.isEmpty() || r.param("birthYear") == null || r.param("genderCode") == null) {
            return error(400, "password, birthYear and genderCode are needed");
        }
        if (byEmail(email) != null) return error(409, "email already registered");
        User u = new User();
        u.callNumber = String.valueOf(nextCallNumber);
        // The app logs in to XMPP as <call number>@argo with the local part of the e-mail.
        createXmppAccount(u.callNumber, email.substring(0, email.indexOf('@')));
        nextCallNumber++;
        u.email = email;
        u.password = password;
        u.userName = u.callNumber;
        u.birthYear = r.param("birthYear");
        u.genderCode = r.param("genderCode");
        u.languageCode = r.param("languageCode");
        u.countryCode = r.param("countryCode");
        u.timezone = r.param("timezone");
        u.imei = r.param("imei");
        u.modDate = u.userStatusModDate = gmt(System.currentTimeMillis());
        for (String key : new String[]{"FRIEND", "BE_CUTOUT", "FRIEND_INFO", "FRIEND_LIKE_IT"}) u.syncDates.put(key, startStamp);
        users.put(u.callNumber, u);
        if (u.countryCode != null && users.values().stream().filter(o -> u.countryCode.equals(o.countryCode)).count() == 1) {
            countryFilterStamp = stamp();
        }
        return json(200, userJson(u));
    }

    void createXmppAccount(String user, String password) throws Exception {
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName("argo").setHost(host).setPort(xmppPort)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        try {
            connection.connect();
            AccountManager accounts = AccountManager.getInstance(connection);
            accounts.sensitiveOperationOverInsecureConnection(true);
            accounts.createAccount(user, password);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A user's profile in the codes of the call search filters (signaling matches on it): age
     * decade "10".."40" from birthYear, genderCode, and the country code as the region filter's
     * regionId; null for an unknown call number.
     */
    synchronized String[] profile(String callNumber) {
        User u = users.get(callNumber);
        if (u == null) return null;
        String age = "";
        if (u.birthYear.matches("\\d{4}")) {
            int years = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.YEAR) - Integer.parseInt(u.birthYear);
            age = String.valueOf(Math.max(10, Math.min(40, years / 10 * 10)));
        }
        return new String[]{age, u.genderCode, u.countryCode == null ? "" : u.countryCode.toUpperCase(Locale.ROOT)};
    }

    Response checkAuth(Request r) {
        User u = byEmail(r.param("email"));
        if (u == null || !u.password.equals(r.param("password"))) return error(404, "e-mail or password wrong");
        if (r.param("imei") != null) u.imei = r.param("imei");
        return json(200, userJson(u));
    }

    Response forgotPassword(Request r) {
        User u = byEmail(r.param("email"));
        if (u == null) return error(404, "e-mail unknown");
        // No mail server here: the account is left as it is.
        System.out.println("forgotPassword for " + u.email + ": no mail server, nothing sent");
        return json(200, obj("result", "SUCCESS"));
    }

    User byEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(String.valueOf(email))) return u;
        }
        return null;
    }

    Map<String, Object> userJson(User u) {
        boolean paused = u.pauseUntil > System.currentTimeMillis();
        Map<String, Object> json = obj("userCallNumber", u.callNumber, "userName", u.userName, "birthYear", u.birthYear,
                "genderCode", u.genderCode, "countryCode", u.countryCode, "languageCode", u.languageCode,
                "likeItCount", String.valueOf(u.likeItCount), "timezone", u.timezone, "userStatus", u.userStatus,
                "userStatusModDateGMT", u.userStatusModDate, "modDateGMT", u.modDate);
        json.put("accountPauseStopDateGMT", paused ? gmt(u.pauseUntil) : null);
        json.put("email", u.email);
        json.put("accountPause", paused);
        json.put("reportCode", paused ? u.reportCode : null);
        return json;
    }

    Response updateUser(User u, Request r) {
        for (String key : new String[]{"userName", "languageCode", "countryCode", "timezone", "birthYear", "genderCode"}) {
            String value = r.param(key);
            if (value == null) continue;
            switch (key) {
                case "userName": u.userName = value; break;
                case "languageCode": u.languageCode = value; break;
                case "countryCode": u.countryCode = value; break;
                case "timezone": u.timezone = value; break;
                case "birthYear": u.birthYear = value; break;
                default: u.genderCode = value;
            }
        }
        userChanged(u);
        return json(200, userJson(u));
    }

    Response leave(User u) {
        u.userStatus = "LEAVE";
        u.userStatusModDate = gmt(System.currentTimeMillis());
        userChanged(u);
        return json(200, userJson(u));
    }

    Response uploadProfile(User u, Request r) {
        Part part = r.parts.get("profileImage");
        if (part == null) return error(400, "profileImage missing");
        u.image = part.data;
        u.imageType = part.contentType != null ? part.contentType : "image/jpeg";
        for (User other : users.values()) {
            if (other.friends.containsKey(u.callNumber)) other.profileChanged.add(u.callNumber);
        }
        userChanged(u);
        return json(200, userJson(u));
    }

    /** A user's own data changed: every user who lists them has new FRIEND_INFO. */
    void userChanged(User u) {
        u.modDate = gmt(System.currentTimeMillis());
        for (User other : users.values()) {
            if (other.friends.containsKey(u.callNumber)) other.syncDates.put("FRIEND_INFO", stamp());
        }
    }

    Response registerDevice(User u, Request r) {
        Map<String, String> device = new LinkedHashMap<>();
        device.put("userCallNumber", u.callNumber);
        for (String key : r.params.keySet()) device.put(key, r.param(key));
        device.put("modDateGMT", gmt(System.currentTimeMillis()));
        u.device = device;
        return json(200, device);
    }

    Map<String, Object> dataSync(User u) {
        Map<String, Object> dates = new LinkedHashMap<>(u.syncDates);
        dates.put("SERVER", startStamp);
        dates.put("COUNTRY_FILTER", countryFilterStamp);
        dates.put("TOKEN_INFO", startStamp);
        for (String key : new String[]{"ITEM_OVERLAY", "ITEM_STICKER", "ITEM_TIME_STICKER", "ITEM_EMOTICON"}) {
            dates.put(key, startStamp);
        }
        return dates;
    }

    // ---- friends, likes, reports ----

    Friend friend(User owner, User other) {
        return owner.friends.computeIfAbsent(other.callNumber, k -> {
            Friend f = new Friend();
            f.callNumber = k;
            return f;
        });
    }

    void setRelation(User owner, User other, String requestStatus, String statusCode) {
        Friend f = friend(owner, other);
        f.requestStatus = requestStatus;
        if (statusCode != null) f.statusCode = statusCode;
        f.modDate = gmt(System.currentTimeMillis());
        owner.syncDates.put("FRIEND", stamp());
    }

    Response checkReachable(User other) {
        if (other.userStatus.equals("LEAVE")) return error(404, "user left");
        if (other.userStatus.equals("SUSPEND")) return error(403, "user suspended");
        return null;
    }

    Response friendRequest(User u, User other) {
        Response refused = checkReachable(other);
        if (refused != null) return refused;
        Friend mine = u.friends.get(other.callNumber);
        if (mine != null && ("RECV".equals(mine.requestStatus) || "IGNORE".equals(mine.requestStatus))) {
            // Asking someone whose request was received (or ignored) accepts it.
            setRelation(u, other, "ACCEPT", "NORMAL");
            setRelation(other, u, "RES_ACCEPT", null);
        } else {
            setRelation(u, other, "REQ", "NORMAL");
            setRelation(other, u, "RECV", null);
        }
        return json(200, friendJson(u.friends.get(other.callNumber), true));
    }

    Response friendResponse(User u, User other, String answer) {
        if (!"ACCEPT".equals(answer) && !"IGNORE".equals(answer)) return error(400, "friendRequestStatusCode must be ACCEPT or IGNORE");
        Response refused = checkReachable(other);
        if (refused != null) return refused;
        setRelation(u, other, answer, answer.equals("ACCEPT") ? "NORMAL" : null);
        setRelation(other, u, "RES_" + answer, null);
        return json(200, friendJson(u.friends.get(other.callNumber), true));
    }

    Response updateFriendStatus(User u, User other, String statusCode) {
        Friend f = u.friends.get(other.callNumber);
        if (f == null) return error(404, "not in the friend list");
        if (statusCode == null || !statusCode.matches("NONE|NORMAL|FAVORITES|HIDE|CUTOUT")) return error(400, "bad friendStatusCode");
        boolean cutoutChanged = f.statusCode.equals("CUTOUT") != statusCode.equals("CUTOUT");
        f.statusCode = statusCode;
        f.modDate = gmt(System.currentTimeMillis());
        u.syncDates.put("FRIEND", stamp());
        if (cutoutChanged) other.syncDates.put("BE_CUTOUT", stamp());
        return json(200, friendJson(f, true));
    }

    Response friendAlarm(User u, User other, String alarm) {
        Friend f = u.friends.get(other.callNumber);
        if (f == null) return error(404, "not in the friend list");
        f.alarm = "true".equals(alarm) ? "true" : "false";
        f.modDate = gmt(System.currentTimeMillis());
        u.syncDates.put("FRIEND", stamp());
        return json(200, friendJson(f, true));
    }

    Map<String, Object> friendJson(Friend f, boolean withUser) {
        Map<String, Object> json = obj("friendUserCallNumber", f.callNumber, "friendStatusCode", f.statusCode,
                "alarm", f.alarm, "friendRequestStatusCode", f.requestStatus,
                "relationStatus", Arrays.asList(FRIEND_STATES).indexOf(f.requestStatus), "modDateGMT", f.modDate);
        if (withUser) json.put("user", userJson(users.get(f.callNumber)));
        return json;
    }

    Response friendList(User u, boolean withUser) {
        List<Object> list = new ArrayList<>();
        for (Friend f : u.friends.values()) list.add(friendJson(f, withUser));
        return json(200, list);
    }

    Response beCutout(User u) {
        List<Object> list = new ArrayList<>();
        for (User other : users.values()) {
            Friend f = other.friends.get(u.callNumber);
            if (f != null && f.statusCode.equals("CUTOUT")) list.add(obj("userCallNumber", other.callNumber));
        }
        return json(200, list);
    }

    Response friendUserInfo(User u) {
        List<Object> list = new ArrayList<>();
        for (String number : u.friends.keySet()) list.add(userJson(users.get(number)));
        return json(200, list);
    }

    Response likeIt(User u, User other) {
        String today = gmt(System.currentTimeMillis()).substring(0, 10);
        if (today.equals(u.lastLikeDay.get(other.callNumber))) return error(409, "already liked today");
        u.lastLikeDay.put(other.callNumber, today);
        u.likesSent.merge(other.callNumber, 1, Integer::sum);
        u.syncDates.put("FRIEND_LIKE_IT", stamp());
        other.likeItCount++;
        userChanged(other);
        return json(200, obj("userCallNumber", other.callNumber, "likeItCount", other.likeItCount));
    }

    Response likeCounts(User u) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Integer> e : u.likesSent.entrySet()) {
            list.add(obj("userCallNumber", e.getKey(), "likeItCount", e.getValue()));
        }
        return json(200, list);
    }

    /** The reported item is a user's call number, or a place such as DIRECTCALL. */
    Response report(User u, String itemId, User other, Request r) {
        String code = r.param("reportCode");
        if (code == null) return error(400, "reportCode missing");
        Part capture = r.parts.get("captureImage");
        Map<String, Object> entry = obj("reportId", reports.size() + 1, "userCallNumber", u.callNumber,
                "itemId", itemId, "reportCode", code, "regDateGMT", gmt(System.currentTimeMillis()));
        entry.put("captureImageBytes", capture == null ? 0 : capture.data.length);
        reports.add(entry);
        if (other == null) return json(200, entry);
        other.reporters.add(u.callNumber);
        if (other.reporters.size() >= REPORTS_TO_PAUSE) {
            other.pauseUntil = System.currentTimeMillis() + DAY;
            other.reportCode = code;
            other.reporters.clear();
        }
        return json(200, entry);
    }

    // ---- tokens ----

    Response tokenInfo() {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Integer> e : TOKEN_COSTS.entrySet()) {
            list.add(obj("tokenId", e.getKey(), "tokenUseValue", e.getValue()));
        }
        return json(200, list);
    }

    Response useTokens(User u, Request r) {
        List<Object> results = new ArrayList<>();
        List<String> codes = r.params.getOrDefault("whereUseCode", new ArrayList<>());
        for (String code : codes) {
            Integer cost = TOKEN_COSTS.get(code);
            long now = System.currentTimeMillis();
            Map<String, Object> use = obj("whereUseCode", code, "useValue", cost == null ? 0 : cost,
                    "tokenBalances", u.tokenBalances, "useDateGMT", gmt(now), "expiryDateGMT", null);
            if (cost == null) {
                use.put("result", "INVALID_CODE");
            } else if (u.tokenBalances < cost) {
                use.put("result", "NOT_ENOUGH_TOKEN");
            } else {
                u.tokenBalances -= cost;
                use.put("tokenBalances", u.tokenBalances);
                use.put("expiryDateGMT", gmt(now + DAY));
                use.put("result", "SUCCESS");
                u.tokenUses.add(use);
            }
            results.add(use);
        }
        return json(200, results);
    }

    /** Credits a gem pack: refuses an order that lacks its ids or names an unknown pack (400), answers
     * 409 to an order already credited. */
    Response buyTokens(User u, Request r) {
        String code = r.param("whereUseCode"), order = r.param("storeOrderId"), token = r.param("purchaseToken");
        Integer gems = code == null ? null : PACK_GEMS.get(code);
        if (gems == null || order == null || order.isEmpty() || token == null || token.isEmpty()
                || !("gem" + gems).equals(r.param("productId"))) {
            return error(400, "NOT_VERIFIED: malformed order");
        }
        if (!storeOrders.add(order)) return error(409, "ALREADY_VERIFIED: " + order);
        u.tokenBalances += gems;
        return json(200, obj("whereUseCode", code, "useValue", gems, "tokenBalances", u.tokenBalances,
                "useDateGMT", gmt(System.currentTimeMillis()), "expiryDateGMT", null));
    }

    Response lastTokenUse(User u, String code) {
        for (int i = u.tokenUses.size() - 1; i >= 0; i--) {
            if (code.equals(u.tokenUses.get(i).get("whereUseCode"))) return json(200, u.tokenUses.get(i));
        }
        return error(404, "no use of " + code);
    }

    // ---- lists, server, items, history ----

    Response countryFilter(Request r) {
        Locale locale = new Locale(r.param("localeCode") != null ? r.param("localeCode") : "en");
        Set<String> countries = new TreeSet<>();
        for (User u : users.values()) {
            if (u.countryCode != null && !u.countryCode.isEmpty()) countries.add(u.countryCode.toUpperCase(Locale.ROOT));
        }
        List<Object> list = new ArrayList<>();
        for (String country : countries) {
            list.add(obj("filterId", country, "region",
                    obj("regionId", country, "regionName", new Locale("", country).getDisplayCountry(locale))));
        }
        return json(200, list);
    }

    Map<String, Object> serverInfo() {
        List<Object> signal = new ArrayList<>();
        // extraServerUrl is the room URL the app posts a call's leave to (this HTTP backend).
        signal.add(obj("serverUrl", "ws://" + host + ":" + signalPort, "extraServerUrl", "http://" + host + ":" + httpPort));
        // No TURN/STUN server runs here: the media engine is a stand-in that needs none.
        List<Object> turn = new ArrayList<>();
        turn.add(obj("serverUrl", "turn:" + host + ":3478", "serverUsername", "argo", "serverPassword", "argo"));
        List<Object> stun = new ArrayList<>();
        stun.add(obj("serverUrl", "stun:" + host + ":3478"));
        return obj("SIGNAL", signal, "TURN", turn, "STURN", stun);
    }

    /** EMOTICON items are the *.webp files of the item folder (the app's raw emoticons); no other type has items. */
    File[] itemFiles(String type) {
        File[] found = type.equals("EMOTICON") ? itemDir.listFiles((dir, name) -> name.endsWith(".webp")) : null;
        if (found == null) return new File[0];
        Arrays.sort(found);
        return found;
    }

    Response items(String type) {
        List<Object> list = new ArrayList<>();
        for (File f : itemFiles(type)) {
            String id = f.getName().substring(0, f.getName().length() - 5);
            list.add(obj("itemId", id, "title", id, "type", type));
        }
        return json(200, list);
    }

    Response itemImage(String type, String itemId) throws Exception {
        for (File f : itemFiles(type)) {
            if (f.getName().equals(itemId + ".webp")) {
                Response response = new Response(200, "image/webp", Files.readAllBytes(f.toPath()));
                response.disposition = "attachment; filename=\"" + f.getName() + "\";";
                return response;
            }
        }
        return error(404, "no item " + type + "/" + itemId);
    }

    Response appUse(Request r) {
        String uuid = r.param("uuid");
        long now = System.currentTimeMillis();
        if ("false".equals(r.param("useType")) && uuid != null && appUses.containsKey(uuid)) {
            appUses.get(uuid).put("endDateGMT", gmt(now));
        } else {
            uuid = UUID.randomUUID().toString();
            appUses.put(uuid, obj("uuid", uuid, "userCallNumber", r.param("userCallNumber"), "startDateGMT", gmt(now)));
        }
        return json(200, appUses.get(uuid));
    }

    Response roomMatching(Request r) {
        Map<String, Object> match = obj("matchingId", matchings.size() + 1, "offerUserCallNumber", r.param("offerUserCallNumber"),
                "answerUserCallNumber", r.param("answerUserCallNumber"), "ageFilter", r.param("ageFilter"),
                "genderFilter", r.param("genderFilter"), "countryFilter", r.param("countryFilter"));
        match.put("matchingDateGMT", gmt(System.currentTimeMillis()));
        matchings.add(match);
        return json(200, match);
    }

    // ---- files, translate, vision ----

    Response uploadFile(Request r) {
        Part part = r.parts.get("file");
        if (part == null) return error(400, "file missing");
        int dot = part.fileName.lastIndexOf('.');
        String id = UUID.randomUUID().toString().replace("-", "") + (dot >= 0 ? part.fileName.substring(dot) : "");
        files.put(id, part.data);
        return json(200, obj("fileUUID", id));
    }

    Response downloadFile(String id) {
        byte[] data = files.get(id);
        return data == null ? error(404, "no file " + id) : new Response(200, "application/octet-stream", data);
    }

    Response translate(Request r) {
        // Google Translate v2 needs a target parameter, and when no source language is given it
        // adds detectedSourceLanguage to each translation. This stub reads neither target nor
        // source, always answers with exactly one translation, and never sends that field.
        String text = r.param("q");
        if (text == null) return error(400, "q missing");
        List<Object> translations = new ArrayList<>();
        translations.add(obj("translatedText", text));
        return json(200, obj("data", obj("translations", translations)));
    }

    Response annotate(Request r) {
        JsonElement body = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8));
        JsonArray requests = body.isJsonObject() && body.getAsJsonObject().has("requests")
                ? body.getAsJsonObject().getAsJsonArray("requests") : new JsonArray();
        List<Object> responses = new ArrayList<>();
        // One verdict per image; a batch without images still gets one, with nothing seen (UNKNOWN).
        for (int i = 0; i < Math.max(1, requests.size()); i++) {
            boolean image = i < requests.size() && requests.get(i).isJsonObject()
                    && ((JsonObject) requests.get(i)).has("image");
            // Cloud Vision returns only the features each request lists. This stub gives every
            // entry a full SafeSearch annotation whatever it asks for, so a request for only
            // labels or text still comes back with a verdict of VERY_UNLIKELY.
            String verdict = image ? "VERY_UNLIKELY" : "UNKNOWN";
            responses.add(obj("safeSearchAnnotation", obj("adult", verdict, "spoof", verdict, "medical", verdict,
                    "violence", verdict, "racy", verdict)));
        }
        return json(200, obj("responses", responses));
    }

    // ---- helpers ----

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    Response json(int status, Object value) {
        return new Response(status, "application/json; charset=UTF-8", gson.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    Response error(int status, String message) {
        return json(status, obj("error", message));
    }

    static String gmt(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    /** Sync dates strictly increase, so each change gives a value the app has not stored. */
    String stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(lastStamp));
    }
}
