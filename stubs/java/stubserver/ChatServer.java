// Stands in for the company chat server (TCP, port 30030): key exchange, sign-in (3003/3004) against
// the organisation in Org, heartbeat, rooms and talks kept in memory, every talk pushed to the other
// live sessions of the room's members, and password change. Listens on 127.0.0.1 only.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class ChatServer {
    static final int SERVER_NUM = 1;
    private static final int HEARTBEAT = 30;

    // result codes (the app's Defs)
    private static final int PWD_MISMATCH = 3;
    private static final int UNAUTH = 4;
    private static final int NO_ROOM = 6;
    private static final int NOT_IN_MEMBER = 9;
    private static final int ERR_SERVICECODE = 104;

    private final ServerSocket serverSocket;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Long, Room> rooms = new LinkedHashMap<>();
    private long lastChatId;

    private static class Session {
        Wire wire;
        Org.Account account;
        String sid;
        boolean expired;
    }

    private static class Room {
        long key;
        int type;
        Map<Long, String> members = new LinkedHashMap<>();
        String usrRoomName;
        Date createdAt = new Date();
        Date updatedAt = createdAt;
        long lastChatId;
        long lastFileChatId;
        JsonObject lastChat;
        List<JsonObject> talks = new ArrayList<>();
    }

    private ChatServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName(StubServers.HOST));
    }

    public static ChatServer start(int port) throws IOException {
        final ChatServer server = new ChatServer(port);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                server.accept();
            }
        }, "chat-server");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        synchronized (this) {
            for (Session session : new ArrayList<>(sessions.values())) {
                session.wire.close();
            }
        }
    }

    /**
     * Whether sid names a signed-in session on this server that is still connected.
     */
    synchronized boolean isLive(String sid, int serverNum) {
        return serverNum == SERVER_NUM && sessions.containsKey(sid);
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "chat-session");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        Session session = new Session();
        try {
            session.wire = new Wire(socket);
            session.wire.acceptKey(3000);
            session.wire.send(3003, 0, Wire.bytes("{}"));
            byte[] packet;
            while ((packet = session.wire.read()) != null) {
                handle(session, Wire.protocol(packet), packet);
            }
        } catch (Exception e) {
            // connection lost, heartbeat missed or a packet that does not parse: the session ends
        } finally {
            synchronized (this) {
                if (session.sid != null) {
                    sessions.remove(session.sid);
                }
            }
            if (session.wire != null) {
                session.wire.close();
            }
        }
    }

    private synchronized void handle(Session session, int protocol, byte[] packet) throws IOException {
        if (protocol == 3002) {
            session.wire.send(3002, 0, Wire.bytes("{}"));
            return;
        }
        if (protocol == 3003) {
            auth(session, Wire.json(packet));
            return;
        }
        if (session.account == null || (session.expired && protocol != 3053)) {
            session.wire.send(protocol, UNAUTH, Wire.bytes("{}"));
            return;
        }
        switch (protocol) {
            case 3008:
                createRoom(session, Wire.json(packet));
                break;
            case 3010:
                talk(session, Wire.json(packet));
                break;
            case 3042:
                roomExist(session, Wire.json(packet));
                break;
            case 3053: {
                int code = Org.get().changePassword(session.account, Wire.json(packet).get("password").getAsString());
                session.wire.send(3053, code, Wire.bytes("{}"));
                if (code == 0 && session.expired) {
                    // that connection was only for the change; the member signs in again
                    session.wire.close();
                }
                break;
            }
            default:
                session.wire.send(protocol, ERR_SERVICECODE, Wire.bytes("{}"));
        }
    }

    /**
     * Checks the password digest; an unknown member answers errCode 2, a wrong password 3 and an
     * expired account 1010 (that connection may then only change its password, and ends with the
     * change).
     */
    private void auth(Session session, JsonObject request) throws IOException {
        JsonObject result = new JsonObject();
        Org.Account account = Org.get().account(request.get("memberID").getAsString());
        int errCode = 0;
        if (account == null) {
            errCode = 2;
        } else if (!Org.get().checkPassword(account, request.get("password").getAsString())) {
            errCode = PWD_MISMATCH;
        } else if (account.expired) {
            errCode = 1010;
            session.account = account;
            session.expired = true;
        } else {
            session.account = account;
            session.sid = UUID.randomUUID().toString().replace("-", "");
            sessions.put(session.sid, session);
            session.wire.socket.setSoTimeout(HEARTBEAT * 2 * 1000);
            result.addProperty("enterpriseId", Org.get().enterpriseId);
            result.addProperty("heartbeat", HEARTBEAT);
            result.addProperty("memberKey", account.key);
            result.addProperty("serverNum", SERVER_NUM);
            result.addProperty("sid", session.sid);
        }
        result.addProperty("result", errCode == 0);
        result.addProperty("errCode", errCode);
        session.wire.send(3004, 0, Wire.bytes(result));
    }

    /**
     * Rooms of the requested type whose members are exactly the requested keys; none answers
     * NO_ROOM, upon which the caller creates one.
     */
    private void roomExist(Session session, JsonObject request) throws IOException {
        Set<Long> keys = new HashSet<>();
        for (JsonElement key : request.getAsJsonArray("members")) {
            keys.add(key.getAsLong());
        }
        int type = request.get("type").getAsInt();
        JsonArray lists = new JsonArray();
        for (Room room : rooms.values()) {
            if (room.type == type && room.members.keySet().equals(keys) && keys.contains(session.account.key)) {
                lists.add(toJson(room));
            }
        }
        if (lists.size() == 0) {
            session.wire.send(3042, NO_ROOM, Wire.bytes("{}"));
            return;
        }
        JsonObject result = new JsonObject();
        result.add("lists", lists);
        session.wire.send(3042, 0, Wire.bytes(result));
    }

    private void createRoom(Session session, JsonObject request) throws IOException {
        Room room = new Room();
        room.key = rooms.size() + 1;
        room.type = request.get("type").getAsInt();
        if (request.has("usrRoomName")) {
            room.usrRoomName = request.get("usrRoomName").getAsString();
        }
        room.members.put(session.account.key, session.account.name);
        for (JsonElement element : request.getAsJsonArray("members")) {
            JsonObject member = element.getAsJsonObject();
            Org.Account account = Org.get().account(member.get("key").getAsLong());
            room.members.put(member.get("key").getAsLong(), account != null ? account.name : member.get("name").getAsString());
        }
        rooms.put(room.key, room);
        JsonArray lists = new JsonArray();
        lists.add(toJson(room));
        JsonObject result = new JsonObject();
        result.add("lists", lists);
        session.wire.send(3008, 0, Wire.bytes(result));
    }

    /**
     * Stores the talk, answers it to the sender and pushes it to every other live session of every
     * member of the room.
     */
    private void talk(Session session, JsonObject request) throws IOException {
        Room room = rooms.get(request.get("room").getAsLong());
        if (room == null || !room.members.containsKey(session.account.key)) {
            session.wire.send(3010, room == null ? NO_ROOM : NOT_IN_MEMBER, Wire.bytes("{}"));
            return;
        }
        int type = request.get("type").getAsInt();
        JsonObject chatData = new JsonObject();
        chatData.addProperty("chatId", ++lastChatId);
        chatData.addProperty("prevId", room.lastChatId);
        chatData.addProperty("filePrevId", room.lastFileChatId);
        chatData.addProperty("msg", request.get("msg").getAsString());
        chatData.addProperty("sender", session.account.key);
        chatData.addProperty("type", type);
        chatData.addProperty("userCount", room.members.size());
        room.updatedAt = new Date();
        chatData.addProperty("createdAt", iso(room.updatedAt));
        JsonObject talk = new JsonObject();
        talk.addProperty("room", room.key);
        talk.addProperty("usrChatPK", request.get("usrChatPK").getAsString());
        talk.add("chatData", chatData);

        room.talks.add(talk);
        room.lastChat = chatData;
        room.lastChatId = lastChatId;
        if (type == 20) {
            room.lastFileChatId = lastChatId;
        }

        session.wire.send(3010, 0, Wire.bytes(talk));
        for (Session other : new ArrayList<>(sessions.values())) {
            if (other != session && room.members.containsKey(other.account.key)) {
                try {
                    other.wire.send(3010, 0, Wire.bytes(talk));
                } catch (IOException e) {
                    other.wire.close();
                }
            }
        }
    }

    private static JsonObject toJson(Room room) {
        StringBuilder members = new StringBuilder("|");
        for (Map.Entry<Long, String> member : room.members.entrySet()) {
            members.append(member.getKey()).append('|').append(member.getValue()).append('|');
        }
        JsonObject json = new JsonObject();
        json.addProperty("room", room.key);
        json.addProperty("clubId", Org.get().enterpriseId);
        json.addProperty("members", members.toString());
        json.addProperty("type", room.type);
        json.addProperty("totalMember", room.members.size());
        json.addProperty("createdAt", iso(room.createdAt));
        json.addProperty("updatedAt", iso(room.updatedAt));
        json.addProperty("title", room.lastChat != null ? room.lastChat.get("msg").getAsString() : "");
        json.addProperty("logType", room.lastChat != null ? room.lastChat.get("type").getAsInt() : 0);
        json.addProperty("titleChatId", room.lastChatId);
        json.addProperty("titleOwner", room.lastChat != null ? room.lastChat.get("sender").getAsLong() : 0);
        json.addProperty("notiAllow", 1);
        json.addProperty("usrRoomName", room.usrRoomName);
        return json;
    }

    /**
     * ISO-8601 in UTC with milliseconds, the form the app parses dates in.
     */
    static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
