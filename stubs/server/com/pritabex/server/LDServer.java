/*
 * LDServer: a small replacement of the app's own HTTP server (the one utils.LDApiClient talks to),
 * which can't be had. It serves every endpoint LDApiClient names, with the verbs, parameters and
 * JSON shapes the app's callers send and parse, keeps all state in memory, and serves the pictures
 * it stores. Plain JDK 17, no libraries.
 *
 * Start: java stubs/server/com/pritabex/server/LDServer.java 8080
 * Point the app at it with the system properties pritabex.server and pritabex.pictures
 * (both "http://127.0.0.1:<port>"). Tests: LDServer.start(0), getPort(), stop().
 */
package com.pritabex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the app's HTTP calls from in-memory maps. handle reads each exchange into a Req (query,
 * urlencoded or multipart fields, uploaded files), then, under the server's lock, either returns
 * stored picture or video bytes or lets route dispatch by path. Before dispatching, route checks
 * that key equals md5(uid + SALT) and loads the caller into Req.me. Only /login/ and stored file
 * paths skip that check. Handlers share the users, items, groups, messages and notes collections
 * and the next* counters, and build answers with obj, which json writes out. A Fail becomes its
 * status with an error object, and any other runtime exception becomes a 500.
 */
public class LDServer {

    static final String SALT = "APP_KEY_PLACEHOLDER";
    static final int PAGE = 25;
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    static class User {
        String id, fbid = "", phone = "", password, fname = "", lname = "", sex = "", pushId = "", lang = "en", joined, lastAct;
        double lat, lng;
        byte[] pic;
        final Map<String, Integer> friends = new LinkedHashMap<>();   // friend id -> relation code this user chose
        final Map<String, Integer> requested = new LinkedHashMap<>(); // requests this user sent: id -> code
        final Set<String> blocked = new HashSet<>();
        final Set<Long> shoebox = new LinkedHashSet<>();

        String name() { return (fname + " " + lname).trim(); }
    }

    static class Item {
        long cid;
        String owner = "", type = "", text = "", pic = "", vid = "", gid, date = "";
        final Set<String> likes = new LinkedHashSet<>();
        final List<Comment> comments = new ArrayList<>();
    }

    static class Comment { long comid, cid; String uid, text, date; }

    static class Group { String id, owner, name; final Set<String> members = new LinkedHashSet<>(); }

    static class Msg { long mid; String from, to, text, date; boolean read; }

    static class Note { long id; String to, actor, ntype, text, pic; long cid; }

    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }

    /** One request: decoded query and form parameters, uploaded files, the caller and the base URL. */
    static class Req {
        String method, path, base;
        final Map<String, String> p = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        User me;

        String s(String name) { String v = p.get(name); return v == null || v.equals("null") ? "" : v; }
        long n(String name) { try { return Long.parseLong(s(name).trim()); } catch (NumberFormatException e) { return 0; } }
        double d(String name) { return number(s(name)); }
    }

    private HttpServer http;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Long, Item> items = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final List<Msg> messages = new ArrayList<>();
    private final List<Note> notes = new ArrayList<>();
    private final Map<String, byte[]> media = new HashMap<>(); // path -> stored bytes
    private long nextUser = 1, nextItem = 1, nextComment = 1, nextGroup = 1, nextMsg = 1, nextNote = 1, nextMedia = 1;

    public static LDServer start(int port) throws IOException {
        LDServer server = new LDServer();
        server.listen(port);
        return server;
    }

    /** Listens on the port (0: a free one), again after stop() with the data kept. */
    public void listen(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        LDServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("LDServer listening on http://127.0.0.1:" + server.getPort());
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object answer;
        try {
            Req r = read(ex);
            synchronized (this) {
                byte[] file = file(r);
                if (file != null) {
                    send(ex, 200, r.path.endsWith(".mp4") ? "video/mp4" : file.length > 0 && file[0] == (byte) 0x89 ? "image/png" : "image/jpeg", file);
                    return;
                }
                answer = route(r);
            }
        } catch (Fail f) {
            status = f.status;
            answer = obj("error", f.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            answer = obj("error", String.valueOf(e));
        }
        send(ex, status, "application/json; charset=utf-8", json(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static Req read(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getRawPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
        decode(ex.getRequestURI().getRawQuery(), r.p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/form-data") && m.find()) {
            String all = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : all.split(Pattern.quote("--" + m.group(1)))) {
                int h = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
                if (!name.find())
                    continue;
                String content = part.substring(h + 4);
                if (content.endsWith("\r\n"))
                    content = content.substring(0, content.length() - 2);
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (part.substring(0, h).contains("filename="))
                    r.files.put(name.group(1), bytes);
                else
                    r.p.putIfAbsent(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        } else if (body.length > 0) {
            decode(new String(body, StandardCharsets.UTF_8), r.p);
        }
        return r;
    }

    /** Form/query decoding; query values win over form values of the same name. */
    private static void decode(String text, Map<String, String> into) {
        if (text == null)
            return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                into.putIfAbsent(k, v);
            }
        }
    }

    /** A stored picture or video, or null when the path is not one. */
    private byte[] file(Req r) {
        Matcher m = Pattern.compile("/profile/([^/]+)\\.png").matcher(r.path);
        if (m.matches()) {
            User u = users.get(m.group(1));
            if (u == null || u.pic == null)
                throw new Fail(404, "no picture");
            return u.pic;
        }
        return media.get(r.path);
    }

    // ---------------------------------------------------------------- routing

    private Object route(Req r) {
        if (r.path.equals("/login/"))
            return login(r);
        String uid = r.s("uid");
        if (!md5(uid + SALT).equals(r.s("key")))
            throw new Fail(403, "bad key");
        if (r.path.equals("/create/"))
            return uid.equals("new") ? registerPhone(r) : registerFacebook(r, uid);
        r.me = users.get(uid);
        if (r.me == null)
            throw new Fail(403, "unknown user");
        r.me.lastAct = now();
        Matcher profile = Pattern.compile("/feed/([^/]+)/").matcher(r.path);
        if (profile.matches())
            return profileFeed(r, profile.group(1));
        switch (r.path) {
            case "/friends/nearby/": return nearby(r, r.me.lat, r.me.lng);
            case "/friends/find/": return r.p.containsKey("q") ? search(r) : nearby(r, r.d("lat"), r.d("lng"));
            case "/friends/fb/": return facebookFriends(r);
            case "/friends/list/": return friendList(r);
            case "/friends/requests/": return requests(r);
            case "/friends/add/": return addFriend(r, false);
            case "/friends/confirm/": return addFriend(r, true);
            case "/friends/remove/": return removeFriend(r, false);
            case "/friends/block/": return removeFriend(r, true);
            case "/friends/remove_block/": r.me.blocked.remove(r.s("friend")); return ok();
            case "/friends/family/": return family(r);
            case "/messages/add/": return sendMessage(r);
            case "/messages/get/": return r.p.containsKey("friend") ? thread(r) : messageCounts(r);
            case "/feed/": return feed(r);
            case "/content/item/": return feedJson(r, items.getOrDefault(r.n("cid"), emptyItem(r.n("cid"))));
            case "/content/add_photo/": return feedJson(r, post(r, "photo", null, r.s("text"), picture(r, "cpic"), ""));
            case "/content/add_video/": return addVideo(r);
            case "/content/message/": return groupMessage(r);
            case "/content/like/": return like(r, true);
            case "/content/unlike/": return like(r, false);
            case "/content/likers/": return likers(r);
            case "/content/delete/": return deleteItem(r);
            case "/content/notifications/": return notifications(r);
            case "/content/push/": r.me.pushId = r.s("push_id"); return ok();
            case "/content/location/": r.me.lat = r.d("lat"); r.me.lng = r.d("lng"); return ok();
            case "/content/profile/": r.me.pic = base64(r.s("cpic")); return userJson(r.me, r.base);
            case "/comments/get/": return comments(r);
            case "/comments/add/": return addComment(r);
            case "/comments/delete/": return deleteComment(r);
            case "/shoebox/add/": item(r.n("cid")); r.me.shoebox.add(r.n("cid")); return ok();
            case "/shoebox/delete/": r.me.shoebox.remove(r.n("feed_id")); return ok();
            case "/shoebox/get/": return shoebox(r);
            case "/shoebox/count/": return obj("count", r.me.shoebox.size());
            case "/groups/get/": return groupList(r);
            case "/groups/group/": return groupDetail(r);
            case "/groups/create/": return createGroup(r);
            case "/groups/delete/": return deleteGroup(r);
            case "/groups/add_user/": return groupMember(r, true);
            case "/groups/remove_user/": return groupMember(r, false);
            case "/groups/search/": return groupSearch(r);
            default: throw new Fail(404, "no such endpoint");
        }
    }

    // ---------------------------------------------------------------- accounts

    private Object registerPhone(Req r) {
        String phone = r.s("phone").trim();
        if (phone.isEmpty() || r.s("password").isEmpty())
            return obj("error", "phone and password are required");
        if (byPhone(phone) != null)
            return obj("error", "phone already registered");
        User u = newUser(r);
        u.phone = phone;
        u.password = r.s("password");
        u.fname = r.s("fname").trim();
        u.lname = r.s("lname").trim();
        u.sex = r.s("gender");
        return userJson(u, r.base);
    }

    private Object registerFacebook(Req r, String fbid) {
        User u = null;
        for (User each : users.values())
            if (each.fbid.equals(fbid))
                u = each;
        if (u == null) {
            u = newUser(r);
            u.fbid = fbid;
            u.fname = "Facebook";
            u.lname = fbid;
            if (!r.s("phone").isEmpty() && byPhone(r.s("phone")) == null)
                u.phone = r.s("phone");
        }
        u.pushId = r.s("push_id");
        u.lat = r.d("lat");
        u.lng = r.d("lng");
        u.lastAct = now();
        return userJson(u, r.base);
    }

    private User newUser(Req r) {
        User u = new User();
        u.id = String.valueOf(nextUser++);
        u.pushId = r.s("push_id");
        u.lat = r.d("lat");
        u.lng = r.d("lng");
        u.lang = r.s("lang").isEmpty() ? "en" : r.s("lang");
        u.joined = u.lastAct = now();
        users.put(u.id, u);
        return u;
    }

    private Object login(Req r) {
        User u = byPhone(r.s("phone").trim());
        if (u == null || u.password == null || !u.password.equals(r.s("password")))
            return obj("success", false, "error", "wrong phone or password");
        u.lastAct = now();
        Map<String, Object> answer = userJson(u, r.base);
        answer.put("success", true);
        return answer;
    }

    private User byPhone(String phone) {
        for (User u : users.values())
            if (u.phone.equals(phone))
                return u;
        return null;
    }

    // ---------------------------------------------------------------- friends

    private User other(Req r, String param) {
        User o = users.get(r.s(param));
        if (o == null)
            throw new Fail(404, "unknown user");
        return o;
    }

    private static boolean hidden(User a, User b) { return a.blocked.contains(b.id) || b.blocked.contains(a.id); }

    /** Friend row (Fr); friend is the friend id or a 0/1/2 state, relate the code shown. */
    private Map<String, Object> friendRow(User me, User o, String userId, String friend, int relate, String base) {
        long unread = messages.stream().filter(m -> m.from.equals(o.id) && m.to.equals(me.id) && !m.read).count();
        return obj("user_id", userId, "friend", friend, "fbid", o.fbid, "pic", o.pic == null ? "" : pictureUrl(o, base),
                "name", o.name(), "distance", distance(me.lat, me.lng, o.lat, o.lng), "phone", o.phone,
                "mcount", String.valueOf(unread), "relate", relate);
    }

    private Map<String, Object> stateRow(User me, User o, String base) {
        String state = me.friends.containsKey(o.id) ? "2" : me.requested.containsKey(o.id) ? "1" : "0";
        return friendRow(me, o, o.id, state, me.friends.getOrDefault(o.id, me.requested.getOrDefault(o.id, 0)), base);
    }

    private List<User> friendsOf(User me) {
        List<User> list = new ArrayList<>();
        for (String id : me.friends.keySet())
            if (!hidden(me, users.get(id)))
                list.add(users.get(id));
        return list;
    }

    private Object friendList(Req r) {
        List<Object> rows = new ArrayList<>();
        for (User o : friendsOf(r.me))
            rows.add(friendRow(r.me, o, r.me.id, o.id, r.me.friends.get(o.id), r.base));
        return rows;
    }

    private Object facebookFriends(Req r) {
        List<Object> rows = new ArrayList<>();
        for (User o : friendsOf(r.me))
            if (!o.fbid.isEmpty())
                rows.add(friendRow(r.me, o, o.id, o.id, r.me.friends.get(o.id), r.base));
        return rows;
    }

    private Object nearby(Req r, double lat, double lng) {
        List<User> others = new ArrayList<>();
        for (User o : users.values())
            if (o != r.me && !hidden(r.me, o))
                others.add(o);
        others.sort((a, b) -> Double.compare(distance(lat, lng, a.lat, a.lng), distance(lat, lng, b.lat, b.lng)));
        List<Object> rows = new ArrayList<>();
        for (User o : others) {
            Map<String, Object> row = stateRow(r.me, o, r.base);
            row.put("distance", distance(lat, lng, o.lat, o.lng));
            rows.add(row);
        }
        return rows;
    }

    private Object search(Req r) {
        String q = r.s("q").trim().toLowerCase();
        String digits = q.replaceAll("\\D", "");
        List<Object> rows = new ArrayList<>();
        for (User o : users.values())
            if (!q.isEmpty() && o != r.me && !hidden(r.me, o) && (o.name().toLowerCase().contains(q)
                    || !digits.isEmpty() && o.phone.replaceAll("\\D", "").contains(digits)))
                rows.add(stateRow(r.me, o, r.base));
        return rows;
    }

    private Object requests(Req r) {
        List<Object> rows = new ArrayList<>();
        for (User o : users.values())
            if (o.requested.containsKey(r.me.id) && !hidden(r.me, o))
                rows.add(friendRow(r.me, o, o.id, "0", o.requested.get(r.me.id), r.base));
        return rows;
    }

    /** /friends/add/ and /friends/confirm/: a friendship forms once both sides have chosen a relation. */
    private Object addFriend(Req r, boolean confirm) {
        User o = other(r, "friend");
        int relate = (int) r.n("relate");
        if (o == r.me || hidden(r.me, o))
            throw new Fail(403, "not allowed");
        if (r.me.friends.containsKey(o.id)) {
            r.me.friends.put(o.id, relate);
        } else if (o.requested.containsKey(r.me.id)) {
            r.me.friends.put(o.id, relate);
            o.friends.put(r.me.id, o.requested.remove(r.me.id));
            r.me.requested.remove(o.id);
        } else if (confirm) {
            throw new Fail(404, "no friend request");
        } else {
            r.me.requested.put(o.id, relate);
            note(o, r.me, "request", "sent you a friend request", "", 0);
        }
        return ok();
    }

    private Object removeFriend(Req r, boolean block) {
        User o = other(r, "friend");
        r.me.friends.remove(o.id);
        o.friends.remove(r.me.id);
        r.me.requested.remove(o.id);
        o.requested.remove(r.me.id);
        if (block)
            r.me.blocked.add(o.id);
        return ok();
    }

    private Object family(Req r) {
        List<Object> rows = new ArrayList<>();
        for (User o : friendsOf(r.me))
            rows.add(obj("id", r.me.friends.get(o.id), "user_id", o.id, "name", o.name()));
        return page(rows, r.n("start"));
    }

    // ---------------------------------------------------------------- messages

    private Object sendMessage(Req r) {
        User o = other(r, "recip");
        Msg m = new Msg();
        m.mid = nextMsg++;
        m.from = r.me.id;
        m.to = o.id;
        m.text = r.s("mess");
        m.date = now();
        messages.add(m);
        note(o, r.me, "message", m.text, "", 0);
        return ok();
    }

    private Object thread(Req r) {
        String friend = r.s("friend");
        List<Object> rows = new ArrayList<>();
        for (Msg m : messages) {
            boolean mine = m.from.equals(r.me.id) && m.to.equals(friend), theirs = m.from.equals(friend) && m.to.equals(r.me.id);
            if (mine || theirs)
                rows.add(obj("user_id", m.from, "mid", m.mid, "recip_id", m.to, "message", m.text, "mdate", m.date));
            if (theirs)
                m.read = true;
        }
        return rows;
    }

    private Object messageCounts(Req r) {
        List<Object> rows = new ArrayList<>();
        for (User o : friendsOf(r.me))
            rows.add(friendRow(r.me, o, o.id, o.id, r.me.friends.get(o.id), r.base));
        return rows;
    }

    // ---------------------------------------------------------------- content

    private Item item(long cid) {
        Item it = items.get(cid);
        if (it == null)
            throw new Fail(404, "unknown content");
        return it;
    }

    private static Item emptyItem(long cid) {
        Item it = new Item();
        it.cid = cid;
        return it;
    }

    private boolean visible(Item it, User u) {
        User owner = users.get(it.owner);
        if (it.owner.equals(u.id))
            return true;
        if (hidden(owner, u))
            return false;
        if (it.gid == null)
            return u.friends.containsKey(it.owner);
        Group g = groups.get(it.gid);
        return g != null && (g.owner.equals(u.id) || g.members.contains(u.id));
    }

    private List<Object> feedPage(Req r, java.util.function.Predicate<Item> filter) {
        List<Item> list = new ArrayList<>(items.values());
        List<Object> rows = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0; i--)
            if (filter.test(list.get(i)))
                rows.add(feedJson(r, list.get(i)));
        return page(rows, r.n("start"));
    }

    private Object feed(Req r) {
        return obj("type", "friends", "data", json(feedPage(r, it -> visible(it, r.me))));
    }

    private Object profileFeed(Req r, String id) {
        User u = users.get(id);
        if (u == null)
            throw new Fail(404, "unknown user");
        return obj("profile", userJson(u, r.base), "feed", json(feedPage(r, it -> it.owner.equals(id) && it.gid == null)));
    }

    private Item post(Req r, String type, String gid, String text, String pic, String vid) {
        Item it = new Item();
        it.cid = nextItem++;
        it.owner = r.me.id;
        it.type = type;
        it.gid = gid;
        it.text = text;
        it.pic = pic;
        it.vid = vid;
        it.date = now();
        items.put(it.cid, it);
        return it;
    }

    /** Stores a Base64 form field as a picture and answers its absolute URL ("" when absent). */
    private String picture(Req r, String field) {
        if (r.s(field).isEmpty())
            return "";
        String path = "/pictures/" + nextMedia++ + ".jpg";
        media.put(path, base64(r.s(field)));
        return r.base + path;
    }

    private Object addVideo(Req r) {
        byte[] video = r.files.get("cvid");
        if (video == null)
            throw new Fail(400, "cvid missing");
        String path = "/videos/" + nextMedia++ + ".mp4";
        media.put(path, video);
        return feedJson(r, post(r, "video", null, r.s("text"), "", r.base + path));
    }

    private Object groupMessage(Req r) {
        Group g = groups.get(r.s("group_id"));
        if (g == null || !(g.owner.equals(r.me.id) || g.members.contains(r.me.id)))
            throw new Fail(403, "not a group member");
        Item it = post(r, "message", g.id, r.s("mess"), "", "");
        Set<String> concerned = new LinkedHashSet<>(g.members);
        concerned.add(g.owner);
        for (String id : concerned)
            if (!id.equals(r.me.id))
                note(users.get(id), r.me, "group", it.text, "", it.cid);
        return feedJson(r, it);
    }

    private Object like(Req r, boolean like) {
        Item it = item(r.n("cid"));
        if (!like)
            it.likes.remove(r.me.id);
        else if (it.likes.add(r.me.id) && !it.owner.equals(r.me.id))
            note(users.get(it.owner), r.me, "like", "likes your post", it.pic, it.cid);
        return ok();
    }

    private Object likers(Req r) {
        List<Object> rows = new ArrayList<>();
        for (String id : item(r.n("cid")).likes) {
            User u = users.get(id);
            rows.add(obj("user_id", u.id, "name", u.name(), "upic", pictureUrl(u, r.base),
                    "friend", r.me.friends.containsKey(id) ? 1 : 0, "relate", r.me.friends.getOrDefault(id, 0)));
        }
        return rows;
    }

    private Object deleteItem(Req r) {
        Item it = item(r.n("cid"));
        if (!it.owner.equals(r.me.id))
            throw new Fail(403, "not the owner");
        items.remove(it.cid);
        for (User u : users.values())
            u.shoebox.remove(it.cid);
        return ok();
    }

    private Object shoebox(Req r) {
        List<Object> rows = new ArrayList<>();
        for (Long cid : r.me.shoebox)
            if (items.containsKey(cid))
                rows.add(0, feedJson(r, items.get(cid)));
        return rows;
    }

    // ---------------------------------------------------------------- comments and notifications

    private Map<String, Object> commentJson(Comment c) {
        return obj("comid", c.comid, "cid", c.cid, "user_id", c.uid, "uname", users.get(c.uid).name(), "comment", c.text, "cdate", c.date);
    }

    private Object comments(Req r) {
        List<Object> rows = new ArrayList<>();
        for (Comment c : item(r.n("cid")).comments)
            rows.add(commentJson(c));
        return rows;
    }

    private Object addComment(Req r) {
        Item it = item(r.n("content_id"));
        Comment c = new Comment();
        c.comid = nextComment++;
        c.cid = it.cid;
        c.uid = r.me.id;
        c.text = r.s("text");
        c.date = now();
        it.comments.add(c);
        if (!it.owner.equals(r.me.id))
            note(users.get(it.owner), r.me, "comment", c.text, it.pic, it.cid);
        return commentJson(c);
    }

    private Object deleteComment(Req r) {
        long comid = r.n("comment_id");
        for (Item it : items.values())
            for (Comment c : it.comments)
                if (c.comid == comid) {
                    if (!c.uid.equals(r.me.id) && !it.owner.equals(r.me.id))
                        throw new Fail(403, "not allowed");
                    it.comments.remove(c);
                    return ok();
                }
        throw new Fail(404, "unknown comment");
    }

    private void note(User to, User actor, String ntype, String text, String pic, long cid) {
        Note n = new Note();
        n.id = nextNote++;
        n.to = to.id;
        n.actor = actor.id;
        n.ntype = ntype;
        n.text = text;
        n.pic = pic;
        n.cid = cid;
        notes.add(n);
    }

    private Object notifications(Req r) {
        List<Object> rows = new ArrayList<>();
        for (Note n : notes)
            if (n.to.equals(r.me.id))
                rows.add(0, obj("id", String.valueOf(n.id), "user_id", n.to, "uname", users.get(n.actor).name(), "actor_id", n.actor,
                        "message", n.text, "pic", n.pic, "cid", n.cid, "ntype", n.ntype));
        return rows;
    }

    // ---------------------------------------------------------------- groups

    private Group group(Req r, boolean ownerOnly) {
        Group g = groups.get(r.s("gid"));
        if (g == null || !g.owner.equals(r.me.id) && (ownerOnly || !g.members.contains(r.me.id)))
            return null;
        return g;
    }

    private static Map<String, Object> groupJson(Group g) {
        return obj("id", g.id, "user_id", g.owner, "name", g.name, "count", g.members.size());
    }

    private Object groupList(Req r) {
        List<Object> rows = new ArrayList<>();
        for (Group g : groups.values())
            if (g.owner.equals(r.me.id) || g.members.contains(r.me.id))
                rows.add(groupJson(g));
        return rows;
    }

    private Object groupDetail(Req r) {
        Group g = group(r, false);
        if (g == null)
            throw new Fail(404, "unknown group");
        List<Object> members = new ArrayList<>();
        for (String id : g.members)
            members.add(obj("user_id", id, "name", users.get(id).name()));
        Map<String, Object> answer = groupJson(g);
        answer.put("friends", json(members));
        return answer;
    }

    private Object createGroup(Req r) {
        if (r.s("name").trim().isEmpty())
            throw new Fail(400, "name missing");
        Group g = new Group();
        g.id = String.valueOf(nextGroup++);
        g.owner = r.me.id;
        g.name = r.s("name").trim();
        groups.put(g.id, g);
        return groupJson(g);
    }

    private Object deleteGroup(Req r) {
        Group g = group(r, true);
        if (g == null)
            return obj("error", 1);
        groups.remove(g.id);
        return obj("error", 0);
    }

    private Object groupMember(Req r, boolean add) {
        Group g = group(r, true);
        String friend = r.s("friend");
        if (g == null || !users.containsKey(friend) || add && !r.me.friends.containsKey(friend))
            return obj("error", 1);
        if (add)
            g.members.add(friend);
        else
            g.members.remove(friend);
        return obj("error", 0);
    }

    private Object groupSearch(Req r) {
        String name = r.s("name").trim().toLowerCase();
        List<Object> rows = new ArrayList<>();
        for (User o : friendsOf(r.me))
            if (o.name().toLowerCase().contains(name))
                rows.add(friendRow(r.me, o, r.me.id, o.id, r.me.friends.get(o.id), r.base));
        return rows;
    }

    // ---------------------------------------------------------------- object shapes

    private static String pictureUrl(User u, String base) { return base + "/profile/" + u.id + ".png"; }

    private static Map<String, Object> userJson(User u, String base) {
        return obj("user_id", u.id, "fbid", u.fbid, "namespace", "", "uname", u.name(), "name", u.name(),
                "fname", u.fname, "lname", u.lname, "email", "", "phone", u.phone, "push_id", u.pushId,
                "pic", u.pic == null ? "" : pictureUrl(u, base), "sex", u.sex, "lat", u.lat, "lng", u.lng, "bio", "",
                "date_joined", u.joined, "last_act", u.lastAct, "notify", 1, "status", 1, "level", 0, "uninstalled", 0);
    }

    /** Feed object (F) as seen by the requester. */
    private Map<String, Object> feedJson(Req r, Item it) {
        User owner = users.get(it.owner);
        List<Object> comments = new ArrayList<>();
        for (Comment c : it.comments)
            comments.add(commentJson(c));
        String data = json(obj("text", it.text, "user_id", it.owner, "name", owner == null ? "" : owner.name(),
                "upic", owner == null ? "" : pictureUrl(owner, r.base), "pic", it.pic, "vid", it.vid));
        return obj("cid", it.cid, "user_id", it.owner, "type", it.type, "data", data, "cdate", it.date,
                "sex", owner == null ? "" : owner.sex, "relate", r.me.friends.getOrDefault(it.owner, 0),
                "comments", it.comments.size(), "shoebox", r.me.shoebox.contains(it.cid) ? 1 : 0,
                "comment_list", json(comments), "likes", it.likes.size(), "liked", it.likes.contains(r.me.id));
    }

    private Object ok() { return obj("success", true); }

    // ---------------------------------------------------------------- helpers

    private static List<Object> page(List<Object> rows, long start) {
        int from = (int) Math.min(Math.max(start, 0), rows.size());
        return new ArrayList<>(rows.subList(from, Math.min(from + PAGE, rows.size())));
    }

    private static String now() { return DATE.format(Instant.now()); }

    /** A decimal number as the protocol writes it ("52.520000"); 0 for anything else. */
    static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static byte[] base64(String text) {
        if (text.isEmpty())
            throw new Fail(400, "picture missing");
        try {
            return Base64.getMimeDecoder().decode(text.replace(' ', '+'));
        } catch (IllegalArgumentException e) {
            throw new Fail(400, "bad base64");
        }
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof String) {
            sb.append('"');
            for (char c : ((String) o).toCharArray()) {
                if (c == '"' || c == '\\')
                    sb.append('\\').append(c);
                else if (c < 0x20 || c == '\u2028' || c == '\u2029')
                    sb.append(String.format("\\u%04x", (int) c));
                else
                    sb.append(c);
            }
            sb.append('"');
        } else if (o instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append(sep);
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof Collection) {
            sb.append('[');
            String sep = "";
            for (Object each : (Collection<?>) o) {
                sb.append(sep);
                write(sb, each);
                sep = ",";
            }
            sb.append(']');
        } else {
            sb.append(o);
        }
    }
}
