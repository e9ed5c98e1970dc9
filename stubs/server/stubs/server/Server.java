/*
 * Stand-in for the app's backend server: a small working server, run as its own process on
 * 127.0.0.1, holding its state in memory. Registration and Google sign-in are sign-in services and
 * get a plain stand-in here (PINs and e-mail codes are printed, a Google token maps to an account);
 * billing answers unpaid. Plain JDK 17, no libraries.
 *
 * Start: java -cp <classes> stubs.server.Server <httpPort>
 *   HTTP on 127.0.0.1:<httpPort>, signalling on 127.0.0.1:<httpPort+1>.
 *   stdout: "ready <httpPort>" once both listen; "pin <number-or-email> <code>" for each issued
 *   PIN or e-mail code; "sms <to> <text>" for each paid SMS; "callback <from> <to>" per callback.
 *   stdin (the operator's console): "credit <number> <amount>" adds credit to that user's balance
 *   (the top-up a paid purchase would bring; billing answers unpaid), answered on stdout by
 *   "credit <number> <new balance>" or "credit <number> NO_SUCH_USER".
 *
 * HTTP operations: POST /<NAME>, body a JSON object of named parameters. Reply always HTTP 200:
 *   {"status":"SUCCESS"|"FAILED","message":<string|null>,"body":<any>}
 * Numbers are full international numbers; the server keeps digits only ("+1 555" -> "1555").
 * A user's username is their full number. Operations marked (auth) need "username" and "password"
 * (the credential issued at sign-in); a wrong pair gives FAILED "INVALID_CREDENTIALS".
 *
 *   Sign-in (no auth)
 *   CHECK_NUMBER, CHECK_NUMBER_V3 {number?, email?} -> {registered, hasPassword, number, email}
 *   GET_VERIFY {number, type:"sms"|"audio", ...} -> number; issues a 4-digit PIN (printed).
 *       "audio" rings the number instead: the PIN is then the caller ID it rings from, "1800555"
 *       and four digits (printed as the PIN)
 *   SET_VERIFY, SET_VERIFY_CALL {number, pin} -> Credentials; creates the account if new.
 *       SET_VERIFY_CALL takes the caller ID as pin (digits only). FAILED "INVALID_PIN"
 *   SIGN_IN_BY_EMAIL {email, verifyCode?} -> without code: issues a code (printed), body email;
 *       with code: Credentials (an unknown e-mail gets a new account with a generated number)
 *   SIGN_IN_BY_PASSWORD {username, password} -> Credentials; password is the one set by
 *       SET_PASSWORD
 *   SIGN_IN_BY_EMAIL_PASSWORD {email, password} -> Credentials
 *   REGISTER_WITH_GOOGLE {token, ...} -> {accessToken, profile, number, email}; accessToken and
 *       profile are the credential password, number the username. FAILED "TOKEN_VALIDATION_ERROR"
 *   LOCATION {country? | countryCode?} -> {"countryCode": ISO}; the given ISO country, else "US"
 *   PRICES {countryIso, myCountryIso} -> {currenciesRate:"1", localRate:RatesListItem|null,
 *       topRateList:[RatesListItem], countryList:[RateCountry]}
 *       RatesListItem {code:ISO, description, phoneCode, landline:string, mobile:number}
 *       RateCountry {countryCode:ISO, countryName, phoneCode, landline:string, mobile:number}
 *   ANDROID_PURCHASES {...} -> FAILED "NOT_PAID", body false (billing answers unpaid)
 *   Credentials = {username, password, number, email, isNew}
 *
 *   Account (auth)
 *   REGISTER_USER {engineVersion} -> true
 *   SET_PASSWORD {newPassword} -> true (the sign-in password; the credential stays)
 *   PROFILE_GET {number} -> {firstName, lastName, img} or null when none saved
 *   PROFILE_EDIT {firstName, lastName, img} -> true
 *   CHECK_USER {numbers:[], emails:[]} -> one entry per number, then per e-mail:
 *       {username|null, fullNumber, email, isZangi, profileInfo:{firstName,lastName,imageHash}|null}
 *   CHECK_NUMBERS {numbers:[]} -> [the numbers that are users]
 *   IS_USER_REGISTERED {number} -> boolean
 *   BLOCK_CONTACTS {numbers:[], action:"get"|"block"|"unblock"} -> [blocked numbers]; the relay
 *       drops one-to-one lines from a number the recipient has blocked
 *   REGISTER_PUSH_NOTIFICATION {token} -> true
 *   SET_USER_SETTINGS {joinNotification:boolean} -> true
 *   QR_CODE {code} -> "OK" (web desk login accepted for the scanned code)
 *   GET_DEEP_LINK -> the user's invite link, "https://upco.example/invite/<username>" (the
 *       site named in the app's invitation text)
 *
 *   Credit (auth). Balance starts at 0; only transfers from other users and the operator's
 *   "credit" line (stdin) add credit.
 *   GET_USER_BALANCE -> {balance:number, currency:"USD"}
 *   GET_PAYMENT_HISTORY -> [{type, amount, party, time}] (transfer_in, transfer_out, sms, credit)
 *   ADD_CREDIT_TRANSFER {to, amount} -> true. FAILED "user not found", "Not enough credit",
 *       "INVALID_AMOUNT", "INVALID_RECIPIENT"
 *   SEND_SMS {to, text} -> "OK", charges the SMS price of the number's country.
 *       FAILED "Not enough credit", "NO_RATE"
 *   CALLBACK {number} -> "OK" when the balance covers one minute to that number.
 *       FAILED "Not enough credit", "NO_RATE"
 *   CHECK_CALL {number} -> boolean: the number is a user (no invite needed)
 *   GET_USER_MINING -> free seconds as a string, e.g. "300"
 *   RATE_USER -> true; the first call adds 300 free seconds
 *
 *   Roaming (auth); entries are {countryName:ISO, roamingNumber, active}
 *   GET_ROAMING_LIST_ISO -> [entries]
 *   EDIT_ROAMING_NUMBER_ISO {country, number} -> "OK" (adds or replaces)
 *   SET_ROAMING_ACTIVE_ISO {country} -> "OK"; "" deactivates. FAILED "NOT_FOUND"
 *   DELETE_ROAMING_NUMBER_ISO {country} -> "OK". FAILED "NOT_FOUND"
 *
 *   Services and virtual networks (auth). A token names a service/network, created on first use.
 *   Service = {serviceId, label, description, nickname, token} (all strings)
 *   Network = {networkId:number, callName, label, token}
 *   GET_SERVICES_BY_TOKEN {token} -> Service. FAILED "VALIDATION_ERROR"
 *   JOIN_SERVICES {serviceId} (an id or a token) -> Service; already joined: SUCCESS, body null,
 *       message "ALREADY_JOINED"
 *   GET_JOINED_SERVICES -> [Service]
 *   LEAVE_SERVICES {serviceId} -> Service. FAILED "USER_NOT_JOINED"
 *   SIGN_IN_VN, REQUEST_GET_VIRTUAL_NETWORK {token} -> Network
 *   JOIN_NETWORK {token} -> Network
 *   GET_JOINED_NETWORK -> [Network]
 *   LEAVE_NETWORK {networkId} -> true. FAILED "USER_NOT_JOINED"
 *   Any other name: FAILED "UNKNOWN_OPERATION"; an unexpected fault: FAILED "INTERNAL_ERROR".
 *
 * Files: PUT /files/<key> stores the raw body; GET /files/<key> returns it (as text/html when the
 *   key ends in ".html", e.g. a page a link preview reads), 404 if absent; DELETE /files/<key>
 *   removes it.
 *
 * Map images: GET /maps/api/staticmap?markers=<lat>,<lon>&size=<w>x<h>&... -> a PNG of that size
 *   (default 320x160) with the marker drawn at its centre: the stand-in for the static map
 *   service that location bubbles show (no map tiles here).
 *
 * Signalling: TCP on httpPort+1, one JSON object per line each way, UTF-8.
 *   first line {"cmd":"login","username":..,"password":..} -> {"cmd":"login","ok":true|false}
 *   (false closes the connection; a new login of the same user replaces the older connection).
 *   {"cmd":"ping"} -> {"cmd":"pong"}
 *   Any object with "to": the server sets "from" to the sender and relays it to "to" if connected,
 *   else queues it and delivers it, in order, right after that user's next login acknowledgement.
 *   "to" starting with "gid" is a group: relayed to every member except the sender.
 *   Group commands the server applies first (sender = "from"):
 *     group_create {to:gid, name, members:[..]}  sender becomes owner (role "OWNER"), others "MEMBER"
 *     group_add {member | members:[..]}   group_kick {member}   group_leave
 *     group_rename {name}   group_role {member, role}   group_owner {member}
 *   A "message" to a group whose message.msgType is kick, join, leave or changename applies
 *   group_kick, group_add, group_leave or group_rename (member: msgInfo up to a "|"; name:
 *   msgInfo) and is relayed as it is. group_create also goes back to its sender (confirmation).
 *   kick and role need the sender to be owner or "ADMIN"; owner transfer needs the owner (the old
 *   owner becomes "ADMIN"); an owner leaving passes ownership to the next member. Relayed group
 *   events get "group":{id,name,owner,members,roles} (state after the change) and also reach the
 *   members removed by that event. A refused line gets back
 *   {"cmd":"error","for":<cmd>,"to":<to>,"message":..} with NO_RECIPIENT, NO_SUCH_USER,
 *   NO_SUCH_GROUP, NOT_A_MEMBER, NOT_ALLOWED, GROUP_EXISTS or BAD_JSON.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public final class Server {
    /** Call rates per country: ISO, name, dialling code, landline and mobile per minute, SMS. */
    private static final String[][] RATES = {
            {"US", "United States", "1", "0.0100", "0.0100", "0.0200"},
            {"GB", "United Kingdom", "44", "0.0200", "0.0500", "0.0500"},
            {"DE", "Germany", "49", "0.0200", "0.0600", "0.0600"},
            {"FR", "France", "33", "0.0200", "0.0600", "0.0600"},
            {"RU", "Russia", "7", "0.0300", "0.0800", "0.0400"},
            {"AM", "Armenia", "374", "0.0900", "0.1200", "0.0500"},
            {"IN", "India", "91", "0.0150", "0.0150", "0.0100"},
            {"CN", "China", "86", "0.0200", "0.0200", "0.0300"},
    };
    private static final long RATE_REWARD_SECONDS = 300;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> pins = new HashMap<>();
    private final Map<String, String> emailCodes = new HashMap<>();
    private final Map<String, User> googleAccounts = new HashMap<>();
    private final Map<String, Map<String, Object>> servicesById = new LinkedHashMap<>();
    private final Map<String, String> serviceIdByToken = new HashMap<>();
    private final Map<Long, Map<String, Object>> networksById = new LinkedHashMap<>();
    private final Map<String, Long> networkIdByToken = new HashMap<>();
    private final Map<String, String> webDeskLogins = new HashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private long generatedNumbers;

    /** Failure reply; ok=true gives a SUCCESS reply carrying only a message. */
    private static final class Reply extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final boolean ok;
        final Object body;

        Reply(boolean ok, String message, Object body) {
            super(message, null, false, false);
            this.ok = ok;
            this.body = body;
        }
    }

    private static Reply fail(String message) {
        return new Reply(false, message, null);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Server server = new Server();
        InetAddress lo = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, port), 50);
        http.createContext("/", server::exchange);
        http.setExecutor(Executors.newCachedThreadPool());
        Signalling signalling = new Signalling(server, port + 1);
        http.start();
        signalling.start();
        log("ready " + port);
        server.console(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Reads the operator's lines until stdin ends. */
    private void console(BufferedReader in) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 3 && "credit".equals(parts[0])) log(credit(parts[1], parts[2]));
        }
    }

    private synchronized String credit(String number, String amount) {
        User u = users.get(digits(number));
        if (u == null) return "credit " + number + " NO_SUCH_USER";
        BigDecimal add = new BigDecimal(amount);
        u.balance = u.balance.add(add);
        record(u, "credit", add, "operator");
        return "credit " + u.username + " " + u.balance;
    }

    private static void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    private void exchange(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] in = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/files/") && path.length() > 7) {
                String key = path.substring(7);
                if ("PUT".equals(method) || "POST".equals(method)) {
                    files.put(key, in);
                    send(ex, 200, "application/json", "{\"status\":\"SUCCESS\",\"message\":null,\"body\":true}".getBytes(StandardCharsets.UTF_8));
                } else if ("DELETE".equals(method)) {
                    send(ex, files.remove(key) == null ? 404 : 200, "text/plain", new byte[0]);
                } else {
                    byte[] data = files.get(key);
                    if (data == null) send(ex, 404, "text/plain", new byte[0]);
                    else send(ex, 200, key.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream", data);
                }
                return;
            }
            if ("/maps/api/staticmap".equals(path) && "GET".equals(method)) {
                send(ex, 200, "image/png", staticMap(ex.getRequestURI().getQuery()));
                return;
            }
            if (!"POST".equals(method)) {
                send(ex, 405, "text/plain", new byte[0]);
                return;
            }
            Map<String, Object> reply = call(path.substring(1), Json.object(new String(in, StandardCharsets.UTF_8)));
            send(ex, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A PNG of the asked size (w x h, at most 2048) with a red marker at its centre. */
    private static byte[] staticMap(String query) throws IOException {
        int w = 320, h = 160;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.matches("size=\\d{1,4}x\\d{1,4}")) {
                String[] wh = pair.substring(5).split("x");
                w = Math.max(1, Math.min(2048, Integer.parseInt(wh[0])));
                h = Math.max(1, Math.min(2048, Integer.parseInt(wh[1])));
            }
        }
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(0xE8E4D8));
        g.fillRect(0, 0, w, h);
        g.setColor(java.awt.Color.RED);
        int r = Math.max(2, Math.min(w, h) / 16);
        g.fillOval(w / 2 - r, h / 2 - r, 2 * r, 2 * r);
        g.dispose();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    synchronized Map<String, Object> call(String op, Map<String, Object> req) {
        try {
            return Json.map("status", "SUCCESS", "message", null, "body", dispatch(op, req));
        } catch (Reply r) {
            return Json.map("status", r.ok ? "SUCCESS" : "FAILED", "message", r.getMessage(), "body", r.body);
        } catch (RuntimeException e) {
            return Json.map("status", "FAILED", "message", "INTERNAL_ERROR", "body", null);
        }
    }

    synchronized boolean checkCredentials(String username, String password) {
        User u = username == null ? null : users.get(username);
        return u != null && u.password.equals(password);
    }

    synchronized boolean userExists(String username) {
        return users.containsKey(username);
    }

    /** Whether the user has blocked the sender's number. */
    synchronized boolean blocks(String username, String sender) {
        User u = users.get(username);
        return u != null && sender != null && u.blocked.contains(digits(sender));
    }

    private Object dispatch(String op, Map<String, Object> req) {
        switch (op) {
            case "CHECK_NUMBER":
            case "CHECK_NUMBER_V3": return checkNumber(req);
            case "GET_VERIFY": return getVerify(req);
            case "SET_VERIFY_CALL": req.put("pin", digits(req.get("pin"))); // then as SET_VERIFY
            case "SET_VERIFY": return setVerify(req);
            case "SIGN_IN_BY_EMAIL": return signInByEmail(req);
            case "SIGN_IN_BY_PASSWORD": return signInByPassword(users.get(digits(req.get("username"))), req);
            case "SIGN_IN_BY_EMAIL_PASSWORD": return signInByPassword(byEmail(str(req.get("email"))), req);
            case "REGISTER_WITH_GOOGLE": return registerWithGoogle(req);
            case "LOCATION": return location(req);
            case "PRICES": return prices(req);
            case "ANDROID_PURCHASES": throw new Reply(false, "NOT_PAID", false);
            default: return signedIn(op, me(req), req);
        }
    }

    private Object signedIn(String op, User me, Map<String, Object> req) {
        switch (op) {
            case "REGISTER_USER":
                me.engineVersion = str(req.get("engineVersion"));
                return true;
            case "SET_PASSWORD": {
                String pw = str(req.get("newPassword"));
                if (pw == null || pw.isEmpty()) throw fail("INVALID_PASSWORD");
                me.loginPassword = pw;
                return true;
            }
            case "PROFILE_GET": {
                User u = users.get(digits(req.get("number")));
                return u == null || !u.hasProfile ? null
                        : Json.map("firstName", u.firstName, "lastName", u.lastName, "img", u.img);
            }
            case "PROFILE_EDIT":
                me.firstName = orEmpty(req.get("firstName"));
                me.lastName = orEmpty(req.get("lastName"));
                me.img = str(req.get("img"));
                me.hasProfile = true;
                return true;
            case "CHECK_USER": return checkUser(req);
            case "CHECK_NUMBERS": {
                List<String> found = new ArrayList<>();
                for (String n : strings(req.get("numbers"))) {
                    if (users.containsKey(digits(n))) found.add(digits(n));
                }
                return found;
            }
            case "IS_USER_REGISTERED": return users.containsKey(digits(req.get("number")));
            case "BLOCK_CONTACTS": return block(me, req);
            case "REGISTER_PUSH_NOTIFICATION":
                me.pushToken = str(req.get("token"));
                return true;
            case "SET_USER_SETTINGS":
                if (req.get("joinNotification") instanceof Boolean) me.joinNotification = (Boolean) req.get("joinNotification");
                return true;
            case "QR_CODE": {
                String code = str(req.get("code"));
                if (code == null || code.isEmpty()) throw fail("INVALID_CODE");
                webDeskLogins.put(code, me.username);
                return "OK";
            }
            case "GET_DEEP_LINK": return "https://upco.example/invite/" + me.username;
            case "GET_USER_BALANCE": return Json.map("balance", me.balance, "currency", "USD");
            case "GET_PAYMENT_HISTORY": return me.history;
            case "ADD_CREDIT_TRANSFER": return transfer(me, req);
            case "SEND_SMS": return sendSms(me, req);
            case "CALLBACK": {
                String to = digits(req.get("number"));
                charge(me, to, 4, false);
                log("callback " + me.username + " " + to);
                return "OK";
            }
            case "CHECK_CALL": return users.containsKey(digits(req.get("number")));
            case "GET_USER_MINING": return String.valueOf(me.miningSeconds);
            case "RATE_USER":
                if (!me.ratedApp) {
                    me.ratedApp = true;
                    me.miningSeconds += RATE_REWARD_SECONDS;
                }
                return true;
            case "GET_ROAMING_LIST_ISO": return roamingList(me);
            case "EDIT_ROAMING_NUMBER_ISO": {
                String iso = upper(req.get("country"));
                String number = digits(req.get("number"));
                if (iso.isEmpty() || number.isEmpty()) throw fail("INVALID_NUMBER");
                me.roaming.put(iso, number);
                return "OK";
            }
            case "SET_ROAMING_ACTIVE_ISO": {
                String iso = upper(req.get("country"));
                if (!iso.isEmpty() && !me.roaming.containsKey(iso)) throw fail("NOT_FOUND");
                me.activeRoamingIso = iso.isEmpty() ? null : iso;
                return "OK";
            }
            case "DELETE_ROAMING_NUMBER_ISO": {
                String iso = upper(req.get("country"));
                if (me.roaming.remove(iso) == null) throw fail("NOT_FOUND");
                if (iso.equals(me.activeRoamingIso)) me.activeRoamingIso = null;
                return "OK";
            }
            case "GET_SERVICES_BY_TOKEN": return service(me, serviceByToken(str(req.get("token"))));
            case "JOIN_SERVICES": {
                String id = str(req.get("serviceId"));
                String sid = servicesById.containsKey(id) ? id : serviceByToken(id);
                if (!me.services.add(sid)) throw new Reply(true, "ALREADY_JOINED", null);
                return service(me, sid);
            }
            case "GET_JOINED_SERVICES": {
                List<Object> list = new ArrayList<>();
                for (String sid : me.services) list.add(service(me, sid));
                return list;
            }
            case "LEAVE_SERVICES": {
                String sid = str(req.get("serviceId"));
                if (!me.services.remove(sid)) throw fail("USER_NOT_JOINED");
                return service(me, sid);
            }
            case "SIGN_IN_VN":
            case "REQUEST_GET_VIRTUAL_NETWORK": return networksById.get(networkByToken(str(req.get("token"))));
            case "JOIN_NETWORK": {
                long id = networkByToken(str(req.get("token")));
                me.networks.add(id);
                return networksById.get(id);
            }
            case "GET_JOINED_NETWORK": {
                List<Object> list = new ArrayList<>();
                for (Long id : me.networks) list.add(networksById.get(id));
                return list;
            }
            case "LEAVE_NETWORK": {
                Object id = req.get("networkId");
                Long nid = id instanceof Number ? ((Number) id).longValue() : parseLong(str(id));
                if (nid == null || !me.networks.remove(nid)) throw fail("USER_NOT_JOINED");
                return true;
            }
            default: throw fail("UNKNOWN_OPERATION");
        }
    }

    // ---- sign-in ----

    private Object checkNumber(Map<String, Object> req) {
        String number = digits(req.get("number"));
        String email = str(req.get("email"));
        User u = !number.isEmpty() ? users.get(number) : byEmail(email);
        return Json.map("registered", u != null, "hasPassword", u != null && u.loginPassword != null,
                "number", u != null ? u.username : (number.isEmpty() ? null : number),
                "email", u != null ? u.email : email);
    }

    private Object getVerify(Map<String, Object> req) {
        String number = digits(req.get("number"));
        if (number.isEmpty()) throw fail("INVALID_NUMBER");
        String pin = ("audio".equals(str(req.get("type"))) ? "1800555" : "") + String.format("%04d", random.nextInt(10000));
        pins.put(number, pin);
        log("pin " + number + " " + pin);
        return number;
    }

    private Object setVerify(Map<String, Object> req) {
        String number = digits(req.get("number"));
        String pin = str(req.get("pin"));
        if (pin == null || !pin.equals(pins.get(number))) throw fail("INVALID_PIN");
        pins.remove(number);
        User u = users.get(number);
        boolean created = u == null;
        if (created) u = create(number);
        return credentials(u, created);
    }

    private Object signInByEmail(Map<String, Object> req) {
        String email = lower(req.get("email"));
        if (!email.contains("@")) throw fail("INVALID_EMAIL");
        String code = str(req.get("verifyCode"));
        if (code == null || code.isEmpty()) {
            String issued = String.format("%04d", random.nextInt(10000));
            emailCodes.put(email, issued);
            log("pin " + email + " " + issued);
            return email;
        }
        if (!code.equals(emailCodes.get(email))) throw fail("INVALID_PIN");
        emailCodes.remove(email);
        User u = byEmail(email);
        boolean created = u == null;
        if (created) {
            u = create(newNumber());
            u.email = email;
        }
        return credentials(u, created);
    }

    private Object signInByPassword(User u, Map<String, Object> req) {
        if (u == null || u.loginPassword == null || !u.loginPassword.equals(str(req.get("password")))) {
            throw fail("INVALID_CREDENTIALS");
        }
        return credentials(u, false);
    }

    private Object registerWithGoogle(Map<String, Object> req) {
        String token = str(req.get("token"));
        if (token == null || token.isEmpty()) throw fail("TOKEN_VALIDATION_ERROR");
        User u = googleAccounts.get(token);
        if (u == null) {
            u = create(newNumber());
            googleAccounts.put(token, u);
        }
        return Json.map("accessToken", u.password, "profile", u.password, "number", u.username, "email", u.email);
    }

    private static Object location(Map<String, Object> req) {
        String iso = upper(req.get("country") != null ? req.get("country") : req.get("countryCode"));
        return Json.map("countryCode", iso.matches("[A-Z]{2}") ? iso : "US");
    }

    private User create(String number) {
        StringBuilder pw = new StringBuilder();
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        for (int k = 0; k < 12; k++) pw.append(chars.charAt(random.nextInt(chars.length())));
        User u = new User(number, pw.toString());
        users.put(number, u);
        return u;
    }

    /** Numbers for accounts that sign in without one (e-mail, Google): 999 + nine digits. */
    private String newNumber() {
        String n;
        do {
            n = String.format("999%09d", ++generatedNumbers);
        } while (users.containsKey(n));
        return n;
    }

    private static Object credentials(User u, boolean created) {
        return Json.map("username", u.username, "password", u.password, "number", u.username,
                "email", u.email, "isNew", created);
    }

    private User me(Map<String, Object> req) {
        String name = str(req.get("username"));
        User u = name == null ? null : users.get(name);
        if (u == null || !u.password.equals(str(req.get("password")))) throw fail("INVALID_CREDENTIALS");
        return u;
    }

    private User byEmail(String email) {
        if (email == null || email.isEmpty()) return null;
        for (User u : users.values()) {
            if (email.equalsIgnoreCase(u.email)) return u;
        }
        return null;
    }

    // ---- contacts ----

    private Object checkUser(Map<String, Object> req) {
        List<Object> out = new ArrayList<>();
        for (String n : strings(req.get("numbers"))) {
            String number = digits(n);
            out.add(lookupEntry(users.get(number), number, null));
        }
        for (String e : strings(req.get("emails"))) {
            User u = byEmail(e);
            out.add(lookupEntry(u, u == null ? null : u.username, e));
        }
        return out;
    }

    private static Object lookupEntry(User u, String number, String email) {
        Object info = u == null ? null : Json.map("firstName", orEmpty(u.firstName),
                "lastName", orEmpty(u.lastName), "imageHash", orEmpty(u.img));
        return Json.map("username", u == null ? null : u.username, "fullNumber", number,
                "email", email != null ? email : (u == null ? null : u.email), "isZangi", u != null, "profileInfo", info);
    }

    private static Object block(User me, Map<String, Object> req) {
        String action = str(req.get("action"));
        List<String> numbers = new ArrayList<>();
        for (String n : strings(req.get("numbers"))) numbers.add(digits(n));
        if ("block".equals(action)) me.blocked.addAll(numbers);
        else if ("unblock".equals(action)) numbers.forEach(me.blocked::remove);
        else if (action != null && !"get".equals(action)) throw fail("INVALID_ACTION");
        return new ArrayList<>(me.blocked);
    }

    // ---- credit ----

    private Object transfer(User me, Map<String, Object> req) {
        BigDecimal amount;
        try {
            amount = new BigDecimal(String.valueOf(req.get("amount")).trim());
        } catch (NumberFormatException e) {
            throw fail("INVALID_AMOUNT");
        }
        if (amount.signum() <= 0) throw fail("INVALID_AMOUNT");
        User to = users.get(digits(req.get("to")));
        if (to == null) throw fail("user not found");
        if (to == me) throw fail("INVALID_RECIPIENT");
        if (me.balance.compareTo(amount) < 0) throw fail("Not enough credit");
        me.balance = me.balance.subtract(amount);
        to.balance = to.balance.add(amount);
        record(me, "transfer_out", amount, to.username);
        record(to, "transfer_in", amount, me.username);
        return true;
    }

    private Object sendSms(User me, Map<String, Object> req) {
        String to = digits(req.get("to"));
        charge(me, to, 5, true);
        log("sms " + to + " " + orEmpty(req.get("text")).replace('\n', ' '));
        return "OK";
    }

    /** Checks the balance against the rate column for the number's country; takes it if asked. */
    private static void charge(User me, String number, int column, boolean take) {
        String[] rate = rateForNumber(number);
        if (rate == null) throw fail("NO_RATE");
        BigDecimal price = new BigDecimal(rate[column]);
        if (me.balance.compareTo(price) < 0) throw fail("Not enough credit");
        if (take) {
            me.balance = me.balance.subtract(price);
            record(me, "sms", price, number);
        }
    }

    private static void record(User u, String type, BigDecimal amount, String party) {
        u.history.add(Json.map("type", type, "amount", amount, "party", party, "time", System.currentTimeMillis()));
    }

    private static String[] rateForNumber(String number) {
        String[] best = null;
        for (String[] r : RATES) {
            if (number.startsWith(r[2]) && (best == null || r[2].length() > best[2].length())) best = r;
        }
        return best;
    }

    private static Object prices(Map<String, Object> req) {
        String iso = upper(req.get("countryIso"));
        Object local = null;
        List<Object> top = new ArrayList<>();
        List<Object> countries = new ArrayList<>();
        for (String[] r : RATES) {
            Map<String, Object> item = Json.map("code", r[0], "description", r[1], "phoneCode", r[2],
                    "landline", r[3], "mobile", Double.parseDouble(r[4]));
            if (r[0].equals(iso)) local = item;
            else if (top.size() < 3) top.add(item);
            countries.add(Json.map("countryCode", r[0], "countryName", r[1], "phoneCode", r[2],
                    "landline", r[3], "mobile", Double.parseDouble(r[4])));
        }
        return Json.map("currenciesRate", "1", "localRate", local, "topRateList", top, "countryList", countries);
    }

    private static Object roamingList(User me) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, String> e : me.roaming.entrySet()) {
            list.add(Json.map("countryName", e.getKey(), "roamingNumber", e.getValue(),
                    "active", e.getKey().equals(me.activeRoamingIso)));
        }
        return list;
    }

    // ---- services and networks ----

    private String serviceByToken(String token) {
        if (token == null || token.isEmpty()) throw fail("VALIDATION_ERROR");
        return serviceIdByToken.computeIfAbsent(token, t -> {
            String id = "svc" + (servicesById.size() + 1);
            servicesById.put(id, Json.map("serviceId", id, "label", t, "description", "", "token", t));
            return id;
        });
    }

    private Object service(User me, String id) {
        Map<String, Object> s = servicesById.get(id);
        if (s == null) throw fail("INVITATION_NOT_EXIST");
        Map<String, Object> view = new LinkedHashMap<>(s);
        view.put("nickname", me.username);
        return view;
    }

    private long networkByToken(String token) {
        if (token == null || token.isEmpty()) throw fail("VALIDATION_ERROR");
        return networkIdByToken.computeIfAbsent(token, t -> {
            long id = networksById.size() + 1;
            networksById.put(id, Json.map("networkId", id, "callName", t, "label", t, "token", t));
            return id;
        });
    }

    // ---- request values ----

    static String str(Object v) {
        return v == null ? null : v instanceof Double && (Double) v == Math.rint((Double) v)
                ? String.valueOf(((Double) v).longValue()) : String.valueOf(v);
    }

    static List<String> strings(Object v) {
        if (!(v instanceof List)) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        for (Object o : (List<?>) v) {
            if (o != null) out.add(str(o));
        }
        return out;
    }

    private static String digits(Object v) {
        String s = str(v);
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static String orEmpty(Object v) {
        String s = str(v);
        return s == null ? "" : s;
    }

    private static String upper(Object v) {
        return orEmpty(v).trim().toUpperCase(Locale.ROOT);
    }

    private static String lower(Object v) {
        return orEmpty(v).trim().toLowerCase(Locale.ROOT);
    }

    private static Long parseLong(String s) {
        try {
            return s == null ? null : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
