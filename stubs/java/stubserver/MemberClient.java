// Stands in for a member's chat client (the phone or PC app of someone in the organisation): signs in
// to the chat server, finds or creates the room with another member, sends it a text or a file (upload
// to the file server, then a type-20 talk) and collects the talks pushed to it.
// Usage: java stubserver.MemberClient <id> <password> <to id> "<text>" | --file <path>
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MemberClient {
    private static final int UPLOAD_CHUNK = 31736;

    /**
     * Talks pushed to this member ({"room", "usrChatPK", "chatData": {"chatId", "msg", "sender",
     * "type", "createdAt", ...}}), in the order they came.
     */
    public final BlockingQueue<JsonObject> talks = new LinkedBlockingQueue<>();

    private final Wire wire;
    private final Org.Account account;
    private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    private volatile String usrChatPK;
    private String sid;
    private int serverNum;

    private MemberClient(Wire wire, Org.Account account) {
        this.wire = wire;
        this.account = account;
    }

    /**
     * Signs in as memberId; throws if the server refuses (the message holds its errCode).
     */
    public static MemberClient connect(String memberId, String password) throws IOException {
        Org.Account account = Org.get().account(memberId);
        if (account == null) {
            throw new IOException("no member " + memberId);
        }
        final MemberClient client = new MemberClient(new Wire(new Socket(StubServers.HOST, StubServers.CHAT_PORT)), account);
        try {
            client.wire.sendKey(3000);
            client.next(3003);
            JsonObject auth = new JsonObject();
            auth.addProperty("memberID", memberId);
            auth.addProperty("password", digest(password));
            client.wire.send(3003, 0, Wire.bytes(auth));
            JsonObject result = Wire.json(client.next(3004));
            if (!result.get("result").getAsBoolean()) {
                throw new IOException("sign-in refused, errCode " + result.get("errCode").getAsInt());
            }
            client.sid = result.get("sid").getAsString();
            client.serverNum = result.get("serverNum").getAsInt();
        } catch (IOException e) {
            client.close();
            throw e;
        }
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                client.receive();
            }
        }, "member-client");
        reader.setDaemon(true);
        reader.start();
        return client;
    }

    public static void sendText(String memberId, String password, String toMemberId, String text) throws IOException {
        MemberClient client = connect(memberId, password);
        try {
            client.send(toMemberId, text);
        } finally {
            client.close();
        }
    }

    public static void sendFile(String memberId, String password, String toMemberId, File file) throws IOException {
        MemberClient client = connect(memberId, password);
        try {
            client.sendFile(toMemberId, file);
        } finally {
            client.close();
        }
    }

    /**
     * Sends a text talk to the room with toMemberId.
     */
    private void send(String toMemberId, String text) throws IOException {
        talk(room(toMemberId), 1, text);
    }

    /**
     * Uploads the file to the file server, then sends the room with toMemberId a type-20 talk whose
     * msg is the FileMsg JSON (id, name and length, the fields the app reads).
     */
    private void sendFile(String toMemberId, File file) throws IOException {
        long room = room(toMemberId);
        JsonObject fileMsg = new JsonObject();
        fileMsg.addProperty("id", upload(room, file));
        fileMsg.addProperty("name", file.getName());
        fileMsg.addProperty("length", file.length());
        talk(room, 20, fileMsg.toString());
    }

    public void close() {
        wire.close();
    }

    /**
     * The room of type 1 with exactly this member and toMemberId (3042), created if there is none
     * (3008).
     */
    private long room(String toMemberId) throws IOException {
        Org.Account to = Org.get().account(toMemberId);
        if (to == null) {
            throw new IOException("no member " + toMemberId);
        }
        JsonArray keys = new JsonArray();
        keys.add(account.key);
        keys.add(to.key);
        JsonObject exist = new JsonObject();
        exist.add("members", keys);
        exist.addProperty("type", 1);
        byte[] reply = request(3042, exist);
        if (Wire.result(reply) == 0) {
            JsonArray lists = Wire.json(reply).getAsJsonArray("lists");
            return lists.get(lists.size() - 1).getAsJsonObject().get("room").getAsLong();
        }
        JsonArray members = new JsonArray();
        for (Org.Account member : new Org.Account[]{account, to}) {
            JsonObject invitee = new JsonObject();
            invitee.addProperty("key", member.key);
            members.add(invitee);
        }
        JsonObject create = new JsonObject();
        create.add("members", members);
        create.addProperty("type", 1);
        reply = request(3008, create);
        check(reply);
        return Wire.json(reply).getAsJsonArray("lists").get(0).getAsJsonObject().get("room").getAsLong();
    }

    private void talk(long room, int type, String msg) throws IOException {
        JsonObject talk = new JsonObject();
        talk.addProperty("msg", msg);
        talk.addProperty("room", room);
        talk.addProperty("usrChatPK", String.valueOf(System.currentTimeMillis()));
        talk.addProperty("type", type);
        usrChatPK = talk.get("usrChatPK").getAsString();
        check(request(3010, talk));
    }

    /**
     * Uploads over a file-server connection signed in with this member's chat session; returns the
     * file id.
     */
    private int upload(long room, File file) throws IOException {
        Wire files = new Wire(new Socket(StubServers.HOST, StubServers.FILE_PORT));
        try {
            files.sendKey(5000);
            expect(files, 6000);
            byte[] sidBytes = Wire.bytes(sid);
            byte[] address = Wire.bytes(StubServers.HOST);
            files.send(6000, 0, ByteBuffer.allocate(sidBytes.length + 4 + address.length)
                    .put(sidBytes).putInt(serverNum).put(address).array());
            expect(files, 6002);
            byte[] name = file.getName().getBytes(StandardCharsets.UTF_8);
            files.send(6003, 0, ByteBuffer.allocate(4 + 8 + name.length + 1 + 4)
                    .putInt((int) room).putLong(file.length()).put(name).put((byte) 0).putInt(1).array());
            int id = ByteBuffer.wrap(expect(files, 6003)).getInt(16);
            files.send(6005, 0, ByteBuffer.allocate(16).putInt((int) room).putInt(id).putLong(0).array());
            expect(files, 6005);
            FileInputStream in = new FileInputStream(file);
            try {
                byte[] chunk = new byte[UPLOAD_CHUNK];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    files.send(6006, 0, ByteBuffer.allocate(8 + n).putInt(id).putInt(n).put(chunk, 0, n).array());
                    expect(files, 6006);
                }
            } finally {
                in.close();
            }
            files.send(6007, 0, ByteBuffer.allocate(4).putInt(id).array());
            expect(files, 6007);
            return id;
        } finally {
            files.close();
        }
    }

    private static byte[] expect(Wire files, int protocol) throws IOException {
        byte[] packet = files.read();
        if (packet == null || Wire.protocol(packet) != protocol) {
            throw new IOException("file server: no " + protocol);
        }
        check(packet);
        return packet;
    }

    private static void check(byte[] packet) throws IOException {
        if (Wire.result(packet) != 0) {
            throw new IOException("protocol " + Wire.protocol(packet) + " answered " + Wire.result(packet));
        }
    }

    private synchronized byte[] request(int protocol, JsonObject json) throws IOException {
        replies.clear();
        wire.send(protocol, 0, Wire.bytes(json));
        try {
            byte[] reply;
            do {
                reply = replies.poll(10, TimeUnit.SECONDS);
            } while (reply != null && Wire.protocol(reply) != protocol);
            if (reply == null) {
                throw new IOException("no answer to " + protocol);
            }
            return reply;
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads packets until the connection ends: talks pushed by others go to talks, answers to this
     * client's requests to replies.
     */
    private void receive() {
        try {
            byte[] packet;
            while ((packet = wire.read()) != null) {
                JsonObject json = Wire.protocol(packet) == 3010 && Wire.result(packet) == 0 ? Wire.json(packet) : null;
                if (json != null && !(json.get("usrChatPK").getAsString().equals(usrChatPK)
                        && json.getAsJsonObject("chatData").get("sender").getAsLong() == account.key)) {
                    talks.add(json);
                } else if (Wire.protocol(packet) != 3002) {
                    replies.add(packet);
                }
            }
        } catch (IOException e) {
            // closed
        }
        close();
    }

    private byte[] next(int protocol) throws IOException {
        byte[] packet = wire.read();
        if (packet == null || Wire.protocol(packet) != protocol) {
            throw new IOException("chat server: no " + protocol);
        }
        return packet;
    }

    /**
     * The password as the app sends it: the hex digest named by the gateway's cryptType.
     */
    private static String digest(String password) throws IOException {
        try {
            return Wire.hex(MessageDigest.getInstance(Org.get().cryptType())
                    .digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 5 && args[3].equals("--file")) {
            sendFile(args[0], args[1], args[2], new File(args[4]));
        } else if (args.length == 4) {
            sendText(args[0], args[1], args[2], args[3]);
        } else {
            System.err.println("usage: MemberClient <id> <password> <to id> \"<text>\" | --file <path>");
            System.exit(2);
        }
        System.out.println("sent");
    }
}
