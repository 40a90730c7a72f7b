/*
 * Stand-in for the game's server, which is not part of this project: it plays the server's part on this
 * machine so that the client can run. It speaks WeeClient's wire format (one JSON object a line on
 * the socket, the same messages over HTTP on /api), keeps all state in memory and handles only what the
 * client sends and listens for, in its plainest form.
 */
package server;

import com.cedarsoftware.util.io.JsonReader;
import com.cedarsoftware.util.io.JsonWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talriren.protocol.AuthProtocol;
import com.talriren.protocol.ChatProtocol;
import com.talriren.protocol.WeeEntities.ConnectProfile;
import com.talriren.protocol.WeeEntities.GroupProfile;
import com.talriren.protocol.WeeEntities.Message;
import com.talriren.protocol.WeeEntities.UserProfile;
import com.talriren.protocol.WeeProtocol.Client2Server;
import com.talriren.protocol.WeeProtocol.ProtocolMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import nhwc.protocol.GameEntities.DrawData;
import nhwc.protocol.GameEntities.GameInviteInfo;
import nhwc.protocol.GameEntities.GamerProperty;
import nhwc.protocol.GameEntities.GuessData;
import nhwc.protocol.GameEntities.Notice;
import nhwc.protocol.GameEntities.PictureData;
import nhwc.protocol.GameEntities.PictureListRequest;
import nhwc.protocol.GameEntities.PictureListResponse;
import nhwc.protocol.GameEntities.StatusData;
import nhwc.protocol.GameProtocol;

public class WeeServer {

    public static final int SOCKET_PORT = 17877;
    public static final int HTTP_PORT = 17878;
    public static final int ROOM_SIZE = 4;
    public static final long ROUND_MILLIS = 60 * 1000;
    public static final long NEXT_ROUND_MILLIS = 3 * 1000;
    static final String[] WORDS = {"苹果", "太阳", "小猫", "房子", "汽车", "雨伞"};

    public static void main(String[] args) throws IOException, InterruptedException {
        new WeeServer().start(SOCKET_PORT, HTTP_PORT);
        System.out.println("stand-in game server: socket " + SOCKET_PORT + ", http " + HTTP_PORT);
        Thread.currentThread().join(); // serves until the process is stopped
    }

    static class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    static class Session {
        final long sid;
        final String token;
        final Socket socket;
        User user;

        Session(long sid, String token, Socket socket) {
            this.sid = sid;
            this.token = token;
            this.socket = socket;
        }
    }

    static class User {
        final UserProfile profile;
        final Map<String, Integer> properties = new LinkedHashMap<String, Integer>();
        boolean welcomed;
        Session session;

        User(UserProfile profile) {
            this.profile = profile;
        }
    }

    static class Room {
        final GroupProfile profile = new GroupProfile();
        final List<User> members = new ArrayList<User>();
        Round round;
        int turn;
    }

    static class Round {
        User drawer;
        String word;
        final List<GameProtocol.PushDraw> draws = new ArrayList<GameProtocol.PushDraw>();
    }

    private final Random random = new SecureRandom();
    private final Map<Long, Session> sessions = new HashMap<Long, Session>();
    private final Map<Long, User> users = new LinkedHashMap<Long, User>();
    private final Map<Long, Room> rooms = new LinkedHashMap<Long, Room>();
    private final List<PictureData> pictures = new ArrayList<PictureData>();
    private final Map<String, List<GameProtocol.PushDraw>> pictureDraws = new HashMap<String, List<GameProtocol.PushDraw>>();
    private long nextSid = 1;
    private long nextUid = 10001;
    private long nextPid = 1;

    private ServerSocket serverSocket;
    private HttpServer httpServer;
    private ScheduledExecutorService timer;

    public WeeServer() {
        for (long id = 1; id <= 6; id++) {
            Room room = new Room();
            room.profile.id = id;
            room.profile.name = "房间" + id;
            rooms.put(id, room);
        }
    }

    public void start(int socketPort, int httpPort) throws IOException {
        timer = Executors.newSingleThreadScheduledExecutor();
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress("127.0.0.1", socketPort));
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        httpServer.createContext("/api", this::api);
        httpServer.createContext("/", this::picture);
        httpServer.start();
        Thread acceptor = new Thread(this::accept, "wee accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() {
        httpServer.stop(0);
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (this) {
            for (Session s : new ArrayList<Session>(sessions.values())) {
                close(s);
            }
        }
        timer.shutdownNow();
    }

    // ---- transport

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread reader = new Thread(() -> read(socket), "wee session");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Socket socket) {
        Session s;
        synchronized (this) {
            s = new Session(nextSid++, Long.toHexString(random.nextLong()), socket);
            sessions.put(s.sid, s);
            ConnectProfile cp = new ConnectProfile();
            cp.sid = s.sid;
            cp.token = s.token;
            send(s, new AuthProtocol.PushConnectProfile(cp));
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                Client2Server m = (Client2Server) JsonReader.jsonToJava(line);
                synchronized (this) {
                    boolean refused = !handle(s, m);
                    if (refused || m instanceof ChatProtocol.GroupList || m instanceof AuthProtocol.Onlines
                            || m instanceof AuthProtocol.Profile || m instanceof GameProtocol.PictureList
                            || m instanceof AuthProtocol.Ping) {
                        send(s, m);
                    }
                }
            }
        } catch (Exception e) {
            // the connection is gone
        } finally {
            synchronized (this) {
                close(s);
            }
        }
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String item : (raw == null ? "" : raw).split("&")) {
            int eq = item.indexOf('=');
            if (eq > 0) {
                query.put(item.substring(0, eq), URLDecoder.decode(item.substring(eq + 1), "UTF-8"));
            }
        }
        Client2Server m;
        try {
            m = (Client2Server) JsonReader.jsonToJava(query.get("data"));
        } catch (Exception e) {
            m = new Client2Server();
            refuse(m, "bad data");
        }
        synchronized (this) {
            Session s = query.get("sid") == null ? null : sessions.get(Long.valueOf(query.get("sid")));
            if (s == null || !s.token.equals(query.get("token"))) {
                refuse(m, "no such session");
            } else if (m.errorCode == null) {
                handle(s, m);
            }
        }
        reply(exchange, JsonWriter.objectToJson(m));
    }

    private void picture(HttpExchange exchange) throws IOException {
        StringBuilder body = new StringBuilder();
        synchronized (this) {
            List<GameProtocol.PushDraw> draws = pictureDraws.get(exchange.getRequestURI().getPath().substring(1));
            if (draws == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            for (GameProtocol.PushDraw d : draws) {
                body.append(JsonWriter.objectToJson(d)).append('\n');
            }
        }
        reply(exchange, body.toString());
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void send(Session s, ProtocolMessage m) {
        if (s == null) {
            return;
        }
        try {
            OutputStream out = s.socket.getOutputStream();
            out.write((JsonWriter.objectToJson(m) + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            // the reader of that session cleans it up
        }
    }

    private void send(User u, ProtocolMessage m) {
        send(u.session, m);
    }

    private void close(Session s) {
        if (sessions.remove(s.sid) == null) {
            return;
        }
        try {
            s.socket.close();
        } catch (IOException ignored) {
        }
        if (s.user != null && s.user.session == s) {
            for (Room room : rooms.values()) {
                if (room.members.contains(s.user)) {
                    leave(room, s.user);
                }
            }
            offline(s.user);
        }
    }

    // ---- messages

    private static void refuse(Client2Server m, String message) {
        m.errorCode = 1;
        m.errorMessage = message;
    }

    /** @return false when the request was refused */
    private boolean handle(Session s, Client2Server m) {
        try {
            dispatch(s, m);
            m.errorCode = 0;
            return true;
        } catch (Refused e) {
            refuse(m, e.getMessage());
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private void dispatch(Session s, Client2Server m) throws Refused {
        if (m instanceof AuthProtocol.NextUid) {
            m.answer = nextUid;
        } else if (m instanceof AuthProtocol.Register) {
            m.answer = register((UserProfile) m.question);
        } else if (m instanceof AuthProtocol.Login) {
            m.answer = login(s, (UserProfile) m.question);
        } else if (m instanceof AuthProtocol.Ping) {
            m.answer = System.currentTimeMillis();
        } else if (m instanceof AuthProtocol.Profile) {
            m.answer = publicProfile(user((Long) m.question));
        } else if (m instanceof AuthProtocol.Onlines) {
            List<UserProfile> list = new ArrayList<UserProfile>();
            List<User> all = new ArrayList<User>(users.values());
            Integer from = (Integer) m.question;
            for (int i = from == null ? 0 : from; i < all.size(); i++) {
                list.add(publicProfile(all.get(i)));
            }
            m.answer = list;
        } else if (m instanceof ChatProtocol.GroupList) {
            List<GroupProfile> list = new ArrayList<GroupProfile>();
            for (Room room : rooms.values()) {
                list.add(group(room, null, null));
            }
            m.answer = list;
        } else if (m instanceof ChatProtocol.GroupInfo) {
            m.answer = group(room((Long) m.question), null, null);
        } else {
            User me = me(s);
            if (m instanceof AuthProtocol.Logout) {
                offline(me);
            } else if (m instanceof AuthProtocol.ProfileModify) {
                me.profile.name = ((UserProfile) m.question).name;
                m.answer = me.profile;
                send(me, new AuthProtocol.PushUserProfile(me.profile));
            } else if (m instanceof ChatProtocol.Chat) {
                chat(me, (Message) m.question);
            } else if (m instanceof ChatProtocol.GroupJoin) {
                join(room((Long) m.question), me);
            } else if (m instanceof ChatProtocol.GroupLeft) {
                leave(roomOf(me, (Long) m.question), me);
            } else if (m instanceof GameProtocol.Action) {
                action(me, (DrawData) m.question);
            } else if (m instanceof GameProtocol.Guess) {
                guess(me, (GuessData) m.question);
            } else if (m instanceof GameProtocol.SendFlower) {
                sendFlower(me, room((Long) m.question));
            } else if (m instanceof GameProtocol.GameInvite) {
                invite(me, user((Long) m.question));
            } else if (m instanceof GameProtocol.AgreeInvite) {
                agree(me, user((Long) m.question));
            } else if (m instanceof GameProtocol.PictureList) {
                m.answer = pictures((PictureListRequest) m.question);
            } else if (m instanceof GameProtocol.PictureLike) {
                picture((Long) m.question).likeCount++;
            } else {
                throw new Refused("unknown request " + m.getClass().getSimpleName());
            }
        }
    }

    // ---- users

    private User me(Session s) throws Refused {
        if (s.user == null || s.user.session != s) {
            throw new Refused("not logged in");
        }
        return s.user;
    }

    private User user(Long uid) throws Refused {
        User u = uid == null ? null : users.get(uid);
        if (u == null) {
            throw new Refused("no such user: " + uid);
        }
        return u;
    }

    private static UserProfile publicProfile(User u) {
        UserProfile p = new UserProfile();
        p.uid = u.profile.uid;
        p.name = u.profile.name;
        p.online = u.profile.online;
        p.last_online = u.profile.last_online;
        return p;
    }

    private UserProfile register(UserProfile q) throws Refused {
        if (q == null || q.name == null || q.name.isEmpty()) {
            throw new Refused("a name is needed");
        }
        UserProfile p = new UserProfile();
        p.uid = nextUid++;
        p.name = q.name;
        p.pwd = q.pwd;
        User u = new User(p);
        u.properties.put(GamerProperty.TYPE_HOLD_MONEY, 100);
        u.properties.put(GamerProperty.TYPE_HOLD_FLOWER, 3);
        u.properties.put(GamerProperty.TYPE_GAIN_FLOWER, 0);
        u.properties.put(GamerProperty.TYPE_HOLD_SCORE, 0);
        users.put(p.uid, u);
        return p;
    }

    private UserProfile login(Session s, UserProfile q) throws Refused {
        User u = q == null ? null : users.get(q.uid);
        if (u == null || u.profile.pwd == null || !u.profile.pwd.equals(q.pwd)) {
            throw new Refused("wrong uid or password");
        }
        if (u.session != null && u.session != s) {
            Session old = u.session;
            send(old, new AuthProtocol.PushForceOffline("logged in elsewhere"));
            old.user = null;
            close(old);
        }
        u.session = s;
        s.user = u;
        u.profile.online = true;
        for (String type : u.properties.keySet()) {
            property(u, type, 0, null);
        }
        if (!u.welcomed) {
            u.welcomed = true;
            Notice notice = new Notice();
            notice.title = "欢迎";
            notice.content = "欢迎来到你画我猜，" + u.profile.name;
            send(u, notice);
        }
        return u.profile;
    }

    private void offline(User u) {
        u.profile.online = false;
        u.profile.last_online = System.currentTimeMillis();
        if (u.session != null) {
            u.session.user = null;
        }
        u.session = null;
    }

    /** adds delta to the user's property and pushes the new count to its owner */
    private void property(User u, String type, int delta, String reason) {
        int count = u.properties.getOrDefault(type, 0) + delta;
        u.properties.put(type, count);
        GamerProperty p = new GamerProperty();
        p.uid = u.profile.uid;
        p.type = type;
        p.count = count;
        p.reason = reason;
        send(u, new GameProtocol.PushGamerProperty(p));
    }

    private void chat(User me, Message q) throws Refused {
        q.from = me.profile.uid;
        if (q.gid != null) {
            for (User u : room(q.gid).members) {
                send(u, new ChatProtocol.PushMessage(q));
            }
        } else {
            send(user(q.to), new ChatProtocol.PushMessage(q));
        }
    }

    private void invite(User me, User to) throws Refused {
        if (to.session == null) {
            throw new Refused("not online");
        }
        GameInviteInfo info = new GameInviteInfo();
        info.inviterUid = me.profile.uid;
        info.inviterName = me.profile.name;
        info.msg = me.profile.name + " 邀请您一起游戏";
        info.time = System.currentTimeMillis();
        send(to, new GameProtocol.PushInvite(info));
    }

    private void agree(User me, User inviter) throws Refused {
        for (Room room : rooms.values()) {
            if (room.members.isEmpty()) {
                send(me, new GameProtocol.PushJoinRoom(room.profile.id));
                send(inviter, new GameProtocol.PushJoinRoom(room.profile.id));
                return;
            }
        }
        throw new Refused("no empty room");
    }

    // ---- rooms and rounds

    private Room room(Long gid) throws Refused {
        Room room = gid == null ? null : rooms.get(gid);
        if (room == null) {
            throw new Refused("no such room: " + gid);
        }
        return room;
    }

    private static GroupProfile group(Room room, User join, User left) {
        GroupProfile g = new GroupProfile();
        g.id = room.profile.id;
        g.name = room.profile.name;
        g.members = new ArrayList<UserProfile>();
        for (User u : room.members) {
            g.members.add(publicProfile(u));
        }
        g.join = join == null ? null : publicProfile(join);
        g.left = left == null ? null : publicProfile(left);
        return g;
    }

    private void join(Room room, User me) throws Refused {
        if (!room.members.contains(me)) {
            if (room.members.size() >= ROOM_SIZE) {
                throw new Refused("the room is full");
            }
            room.members.add(me);
        }
        for (User u : room.members) {
            send(u, new ChatProtocol.PushGroupInfo(group(room, me, null)));
        }
        startRound(room);
    }

    private void leave(Room room, User me) {
        room.members.remove(me);
        for (User u : room.members) {
            send(u, new ChatProtocol.PushGroupInfo(group(room, null, me)));
        }
        if (room.round != null && (room.round.drawer == me || room.members.size() < 2)) {
            endRound(room, null);
        }
    }

    private void startRound(Room room) {
        if (room.round != null || room.members.size() < 2) {
            return;
        }
        final Round round = new Round();
        round.drawer = room.members.get(room.turn++ % room.members.size());
        round.word = WORDS[random.nextInt(WORDS.length)];
        room.round = round;
        StatusData d = status(room, StatusData.STATUS_GAME_START, round, null);
        d.duration = ROUND_MILLIS;
        for (User u : room.members) {
            send(u, new GameProtocol.PushStatus(d));
        }
        timer.schedule(() -> {
            synchronized (WeeServer.this) {
                if (room.round == round) {
                    endRound(room, null);
                }
            }
        }, ROUND_MILLIS, TimeUnit.MILLISECONDS);
    }

    private static StatusData status(Room room, String status, Round round, User winner) {
        StatusData d = new StatusData();
        d.gid = room.profile.id;
        d.status = status;
        d.drawer = publicProfile(round.drawer);
        d.word = round.word;
        d.winner = winner == null ? null : publicProfile(winner);
        return d;
    }

    private void endRound(final Room room, User winner) {
        Round round = room.round;
        room.round = null;
        StatusData d = status(room, StatusData.STATUS_GAME_OVER, round, winner);
        for (User u : room.members) {
            send(u, new GameProtocol.PushStatus(d));
        }
        if (winner != null) {
            property(winner, GamerProperty.TYPE_HOLD_MONEY, 10, "猜对了，金币+10");
            property(winner, GamerProperty.TYPE_HOLD_SCORE, 10, "猜对了，得分+10");
            property(round.drawer, GamerProperty.TYPE_HOLD_MONEY, 5, "画被猜中，金币+5");
        }
        if (!round.draws.isEmpty()) {
            PictureData p = new PictureData();
            p.pid = nextPid++;
            p.drawerUid = round.drawer.profile.uid;
            p.drawerName = round.drawer.profile.name;
            p.publicTime = System.currentTimeMillis();
            p.likeCount = 0L;
            p.drawerPicUrl = "picture/" + p.pid;
            pictures.add(p);
            pictureDraws.put(p.drawerPicUrl, round.draws);
        }
        timer.schedule(() -> {
            synchronized (WeeServer.this) {
                startRound(room);
            }
        }, NEXT_ROUND_MILLIS, TimeUnit.MILLISECONDS);
    }

    private Room roomOf(User me, Long gid) throws Refused {
        Room room = room(gid);
        if (!room.members.contains(me)) {
            throw new Refused("not in this room");
        }
        return room;
    }

    private void action(User me, DrawData d) throws Refused {
        Room room = roomOf(me, d.gid);
        if (room.round == null || room.round.drawer != me) {
            throw new Refused("only the drawer draws");
        }
        GameProtocol.PushDraw push = new GameProtocol.PushDraw(d);
        push.uid = me.profile.uid;
        room.round.draws.add(push);
        for (User u : room.members) {
            if (u != me) {
                send(u, push);
            }
        }
    }

    private void guess(User me, GuessData g) throws Refused {
        Room room = roomOf(me, g.gid);
        GameProtocol.PushGuess push = new GameProtocol.PushGuess(g.word);
        push.uid = me.profile.uid;
        for (User u : room.members) {
            send(u, push);
        }
        if (room.round != null && room.round.drawer != me && room.round.word.equals(g.word)) {
            endRound(room, me);
        }
    }

    private void sendFlower(User me, Room room) throws Refused {
        if (room.round == null) {
            throw new Refused("nobody draws");
        }
        if (me.properties.getOrDefault(GamerProperty.TYPE_HOLD_FLOWER, 0) <= 0) {
            throw new Refused("no flowers left");
        }
        property(me, GamerProperty.TYPE_HOLD_FLOWER, -1, "送出一朵花");
        property(room.round.drawer, GamerProperty.TYPE_GAIN_FLOWER, 1, me.profile.name + " 送你一朵花");
    }

    // ---- album

    private PictureData picture(Long pid) throws Refused {
        for (PictureData p : pictures) {
            if (p.pid.equals(pid)) {
                return p;
            }
        }
        throw new Refused("no such picture: " + pid);
    }

    private PictureListResponse pictures(PictureListRequest q) {
        List<PictureData> list = new ArrayList<PictureData>();
        for (PictureData p : pictures) {
            if (q.uid == null || q.uid == PictureListRequest.UID_EMPTY || q.uid.equals(p.drawerUid)) {
                list.add(p);
            }
        }
        Comparator<PictureData> newest = Comparator.comparing((PictureData p) -> p.pid).reversed();
        list.sort(q.order != null && q.order == PictureListRequest.ORDER_HOT
                ? Comparator.comparing((PictureData p) -> p.likeCount).reversed().thenComparing(newest) : newest);
        int from = q.from == null ? 0 : Math.min(q.from, list.size());
        int to = q.limit == null ? list.size() : Math.min(list.size(), from + q.limit);
        PictureListResponse r = new PictureListResponse();
        r.order = q.order;
        r.from = q.from;
        r.limit = q.limit;
        r.data = new ArrayList<PictureData>(list.subList(from, to));
        return r;
    }
}
