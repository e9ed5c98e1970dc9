/*
 * Stand-in backend (part of stubs/server, see Server.java for the protocol): the signalling relay
 * on TCP httpPort+1. Relays messages, receipts, typing, group events and call signalling between
 * logged-in users, queues for users who are offline, and keeps group members, owner and roles.
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Signalling {
    private final Server server;
    private final ServerSocket socket;
    private final Map<String, Mailbox> mailboxes = new HashMap<>();
    private final Map<String, Group> groups = new HashMap<>();
    /** Group notices the app sends as messages, by msgType, and the group command each applies. */
    private static final Map<String, String> NOTICES = Map.of("kick", "group_kick", "join", "group_add",
            "leave", "group_leave", "changename", "group_rename");

    /** Where lines for one user go: the live connection, else the queue. */
    private static final class Mailbox {
        Conn conn;
        final ArrayDeque<String> queue = new ArrayDeque<>();
    }

    private static final class Group {
        final String id;
        String name;
        String owner;
        final Set<String> members = new LinkedHashSet<>();
        final Map<String, String> roles = new LinkedHashMap<>();

        Group(String id) {
            this.id = id;
        }

        Map<String, Object> view() {
            return Json.map("id", id, "name", name, "owner", owner,
                    "members", new ArrayList<>(members), "roles", new LinkedHashMap<>(roles));
        }

        boolean canManage(String user) {
            String r = roles.get(user);
            return user.equals(owner) || "ADMIN".equalsIgnoreCase(r) || "OWNER".equalsIgnoreCase(r);
        }
    }

    private final class Conn {
        final Socket s;
        final OutputStream out;
        String user;

        Conn(Socket s) throws IOException {
            this.s = s;
            this.out = s.getOutputStream();
        }

        /** Writes one line; false when the connection is gone. */
        synchronized boolean send(String line) {
            try {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        void close() {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    Signalling(Server server, int port) throws IOException {
        this.server = server;
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    void start() {
        Thread t = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket s = socket.accept();
                    Thread c = new Thread(() -> serve(s), "signalling-conn");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    if (socket.isClosed()) return;
                }
            }
        }, "signalling-accept");
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket s) {
        Conn conn;
        try {
            conn = new Conn(s);
        } catch (IOException e) {
            return;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            String first = in.readLine();
            Map<String, Object> login = first == null ? Map.of() : Json.object(first);
            String user = Server.str(login.get("username"));
            if (!"login".equals(login.get("cmd")) || !server.checkCredentials(user, Server.str(login.get("password")))) {
                conn.send(Json.write(Json.map("cmd", "login", "ok", false)));
                conn.close();
                return;
            }
            conn.user = user;
            attach(conn);
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isBlank()) continue;
                Map<String, Object> m;
                try {
                    Object v = Json.parse(line);
                    if (!(v instanceof Map)) throw new IllegalArgumentException();
                    @SuppressWarnings("unchecked") Map<String, Object> mm = (Map<String, Object>) v;
                    m = mm;
                } catch (IllegalArgumentException e) {
                    conn.send(error(null, null, "BAD_JSON"));
                    continue;
                }
                handle(conn, m);
            }
        } catch (IOException ignored) {
        } finally {
            detach(conn);
            conn.close();
        }
    }

    /** Acknowledges the login, then hands over queued lines in order before any new one. */
    private void attach(Conn conn) {
        Mailbox mb = mailbox(conn.user);
        Conn old;
        synchronized (mb) {
            old = mb.conn;
            conn.send(Json.write(Json.map("cmd", "login", "ok", true)));
            while (!mb.queue.isEmpty() && conn.send(mb.queue.peek())) mb.queue.poll();
            mb.conn = conn;
        }
        if (old != null && old != conn) old.close();
    }

    private void detach(Conn conn) {
        if (conn.user == null) return;
        Mailbox mb = mailbox(conn.user);
        synchronized (mb) {
            if (mb.conn == conn) mb.conn = null;
        }
    }

    private Mailbox mailbox(String user) {
        synchronized (mailboxes) {
            return mailboxes.computeIfAbsent(user, k -> new Mailbox());
        }
    }

    private void deliver(String user, String line) {
        Mailbox mb = mailbox(user);
        synchronized (mb) {
            if (mb.conn != null && mb.queue.isEmpty() && mb.conn.send(line)) return;
            mb.queue.add(line);
        }
    }

    private static String error(Object cmd, Object to, String message) {
        return Json.write(Json.map("cmd", "error", "for", cmd, "to", to, "message", message));
    }

    private void handle(Conn conn, Map<String, Object> m) {
        Object cmd = m.get("cmd");
        if ("ping".equals(cmd)) {
            conn.send(Json.write(Json.map("cmd", "pong")));
            return;
        }
        String to = Server.str(m.get("to"));
        if (to == null || to.isEmpty()) {
            conn.send(error(cmd, null, "NO_RECIPIENT"));
            return;
        }
        m.put("from", conn.user);
        if (!to.startsWith("gid")) {
            if (!server.userExists(to)) {
                conn.send(error(cmd, to, "NO_SUCH_USER"));
                return;
            }
            if (!server.blocks(to, conn.user)) deliver(to, Json.write(m));
            return;
        }
        List<String> targets;
        String problem;
        synchronized (groups) {
            Group g = groups.get(to);
            Set<String> before = g == null ? Set.of() : new LinkedHashSet<>(g.members);
            String op = cmd instanceof String && ((String) cmd).startsWith("group_") ? (String) cmd : null;
            Map<String, Object> params = m;
            if ("message".equals(cmd) && m.get("message") instanceof Map) {
                Map<?, ?> msg = (Map<?, ?>) m.get("message");
                String info = Server.str(msg.get("msgInfo"));
                op = NOTICES.get(Server.str(msg.get("msgType")));
                params = Json.map("member", info == null ? null : info.split("\\|")[0], "name", info);
            }
            problem = op != null ? applyGroupOp(op, to, g, conn.user, params) : null;
            if (problem == null && !"group_create".equals(cmd) && (g == null || !before.contains(conn.user))) {
                problem = g == null ? "NO_SUCH_GROUP" : "NOT_A_MEMBER";
            }
            g = groups.get(to);
            Set<String> all = new LinkedHashSet<>(before);
            if (g != null) {
                all.addAll(g.members);
                if (cmd instanceof String && ((String) cmd).startsWith("group_")) m.put("group", g.view());
            }
            if (!"group_create".equals(cmd)) all.remove(conn.user);
            targets = new ArrayList<>(all);
        }
        if (problem != null) {
            conn.send(error(cmd, to, problem));
            return;
        }
        String line = Json.write(m);
        for (String t : targets) deliver(t, line);
    }

    /** Applies a group command; returns an error message or null. Caller holds the groups lock. */
    private String applyGroupOp(String cmd, String gid, Group g, String from, Map<String, Object> m) {
        String member = Server.str(m.get("member"));
        if ("group_create".equals(cmd)) {
            if (g != null) return "GROUP_EXISTS";
            g = new Group(gid);
            g.name = Server.str(m.get("name"));
            g.owner = from;
            g.members.add(from);
            g.roles.put(from, "OWNER");
            for (String u : Server.strings(m.get("members"))) {
                if (g.members.add(u)) g.roles.put(u, "MEMBER");
            }
            groups.put(gid, g);
            return null;
        }
        if (g == null) return "NO_SUCH_GROUP";
        if (!g.members.contains(from)) return "NOT_A_MEMBER";
        switch (cmd) {
            case "group_add": {
                List<String> add = new ArrayList<>(Server.strings(m.get("members")));
                if (member != null) add.add(member);
                for (String u : add) {
                    if (g.members.add(u)) g.roles.put(u, "MEMBER");
                }
                return null;
            }
            case "group_kick":
                if (member == null || !g.members.contains(member)) return "NOT_A_MEMBER";
                if (!g.canManage(from) || member.equals(g.owner)) return "NOT_ALLOWED";
                g.members.remove(member);
                g.roles.remove(member);
                return null;
            case "group_leave":
                g.members.remove(from);
                g.roles.remove(from);
                if (g.members.isEmpty()) {
                    groups.remove(gid);
                } else if (from.equals(g.owner)) {
                    g.owner = g.members.iterator().next();
                    g.roles.put(g.owner, "OWNER");
                }
                return null;
            case "group_rename":
                g.name = Server.str(m.get("name"));
                return null;
            case "group_role": {
                String role = Server.str(m.get("role"));
                if (member == null || !g.members.contains(member) || role == null) return "NOT_A_MEMBER";
                if (!g.canManage(from) || member.equals(g.owner)) return "NOT_ALLOWED";
                g.roles.put(member, role);
                return null;
            }
            case "group_owner":
                if (member == null || !g.members.contains(member)) return "NOT_A_MEMBER";
                if (!from.equals(g.owner)) return "NOT_ALLOWED";
                g.roles.put(g.owner, "ADMIN");
                g.owner = member;
                g.roles.put(member, "OWNER");
                return null;
            default:
                return null;
        }
    }
}
