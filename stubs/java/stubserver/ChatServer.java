// Stands in for the company chat server (TCP, port 30030): key exchange, sign-in (3003/3004) against
// the organisation in Org, heartbeat, rooms kept in memory, every talk pushed to the other live
// sessions of the room's members, and password change. Listens on 127.0.0.1 only.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public class ChatServer {
    static final int SERVER_NUM = 1;
    private static final int HEARTBEAT = 30;

    // result codes (the app's Defs)
    private static final int PWD_MISMATCH = 3;
    private static final int NO_ROOM = 6;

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
        Set<Long> members = new HashSet<>();
        long lastChatId;
        long lastFileChatId;
    }

    public static ChatServer start(int port) throws IOException {
        final ChatServer server = new ChatServer();
        StubServers.listen(port, "chat", new StubServers.Connection() {
            @Override
            public void serve(Socket socket) {
                server.serve(socket);
            }
        });
        return server;
    }

    /**
     * Whether sid names a signed-in session on this server that is still connected.
     */
    synchronized boolean isLive(String sid, int serverNum) {
        return serverNum == SERVER_NUM && sessions.containsKey(sid);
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
            // connection lost or a packet that does not parse: the session ends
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
        }
    }

    /**
     * Checks the password digest; an unknown member or a wrong password answers errCode 3 and an
     * expired account 1010 (that connection is then for the password change, and ends with it).
     */
    private void auth(Session session, JsonObject request) throws IOException {
        JsonObject result = new JsonObject();
        Org.Account account = Org.get().account(request.get("memberID").getAsString());
        int errCode = 0;
        if (account == null || !Org.get().checkPassword(account, request.get("password").getAsString())) {
            errCode = PWD_MISMATCH;
        } else if (account.expired) {
            errCode = 1010;
            session.account = account;
            session.expired = true;
        } else {
            session.account = account;
            session.sid = UUID.randomUUID().toString().replace("-", "");
            sessions.put(session.sid, session);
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
            if (room.type == type && room.members.equals(keys)) {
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
        room.members.add(session.account.key);
        for (JsonElement member : request.getAsJsonArray("members")) {
            room.members.add(member.getAsJsonObject().get("key").getAsLong());
        }
        rooms.put(room.key, room);
        JsonArray lists = new JsonArray();
        lists.add(toJson(room));
        JsonObject result = new JsonObject();
        result.add("lists", lists);
        session.wire.send(3008, 0, Wire.bytes(result));
    }

    /**
     * Numbers the talk, answers it to the sender and pushes it to every other live session of every
     * member of the room.
     */
    private void talk(Session session, JsonObject request) throws IOException {
        Room room = rooms.get(request.get("room").getAsLong());
        int type = request.get("type").getAsInt();
        JsonObject chatData = new JsonObject();
        chatData.addProperty("chatId", ++lastChatId);
        chatData.addProperty("prevId", room.lastChatId);
        chatData.addProperty("filePrevId", room.lastFileChatId);
        chatData.addProperty("msg", request.get("msg").getAsString());
        chatData.addProperty("sender", session.account.key);
        chatData.addProperty("type", type);
        chatData.addProperty("userCount", room.members.size());
        chatData.addProperty("createdAt", iso(new Date()));
        JsonObject talk = new JsonObject();
        talk.addProperty("room", room.key);
        talk.addProperty("usrChatPK", request.get("usrChatPK").getAsString());
        talk.add("chatData", chatData);

        room.lastChatId = lastChatId;
        if (type == 20) {
            room.lastFileChatId = lastChatId;
        }

        session.wire.send(3010, 0, Wire.bytes(talk));
        for (Session other : new ArrayList<>(sessions.values())) {
            if (other != session && room.members.contains(other.account.key)) {
                try {
                    other.wire.send(3010, 0, Wire.bytes(talk));
                } catch (IOException e) {
                    other.wire.close();
                }
            }
        }
    }

    /**
     * A room as the callers read it: its key.
     */
    private static JsonObject toJson(Room room) {
        JsonObject json = new JsonObject();
        json.addProperty("room", room.key);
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
