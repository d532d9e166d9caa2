// Stands in for the company file server (TCP, port 44000): key exchange, sign-in (6000/6002) with the
// session id and server number of a live chat session, downloads from a given offset (6008-6010) and
// uploads (6003-6007). Files live in a folder (System property "stubs.files", else a temp folder) as
// <file id>/<name>. Listens on 127.0.0.1 only.
package stubserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileServer {
    private static final int HEARTBEAT = 30;
    private static final int CHUNK = 32 * 1024;

    // result codes (the app's Defs)
    private static final int UNAUTH = 4;
    private static final int ERR_SERVICECODE = 104;
    private static final int FILE_NOT_COMPLETE_UPLOAD = 506;
    private static final int FILE_DB_NOT_FOUND = 509;

    private final ServerSocket serverSocket;
    private final ChatServer chat;
    private final File folder;
    // file id -> full length, for uploads not finished yet
    private final Map<Integer, Long> uploads = new ConcurrentHashMap<>();

    private FileServer(int port, ChatServer chat, File folder) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName(StubServers.HOST));
        this.chat = chat;
        this.folder = folder;
    }

    public static FileServer start(int port, ChatServer chat) throws IOException {
        String path = System.getProperty("stubs.files");
        File folder = path != null ? new File(path) : Files.createTempDirectory("stub-files").toFile();
        folder.mkdirs();
        final FileServer server = new FileServer(port, chat, folder);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.serverSocket.isClosed()) {
                    try {
                        final Socket socket = server.serverSocket.accept();
                        Thread session = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                server.serve(socket);
                            }
                        }, "file-session");
                        session.setDaemon(true);
                        session.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "file-server");
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    private void serve(Socket socket) {
        Wire wire = null;
        try {
            wire = new Wire(socket);
            wire.acceptKey(5000);
            wire.send(6000, 0, new byte[0]);
            boolean authed = false;
            int id = 0;
            long offset = 0;
            byte[] packet;
            while ((packet = wire.read()) != null) {
                ByteBuffer in = ByteBuffer.wrap(packet);
                int protocol = in.getInt(0);
                if (protocol == 6000) {
                    // sid + NUL, int server number, address + NUL
                    String sid = Wire.text(packet, 16);
                    int serverNum = in.getInt(16 + sid.getBytes(StandardCharsets.UTF_8).length + 1);
                    if (sid.isEmpty() || !chat.isLive(sid, serverNum)) {
                        wire.send(6002, UNAUTH, new byte[0]);
                        return;
                    }
                    authed = true;
                    // the int is the heartbeat in seconds the client schedules its 6001 by
                    byte[] address = Wire.bytes(StubServers.HOST + ":" + serverSocket.getLocalPort());
                    wire.send(6002, 0, ByteBuffer.allocate(4 + address.length).putInt(HEARTBEAT).put(address).array());
                    continue;
                }
                if (protocol == 6001) {
                    wire.send(6001, 0, new byte[0]);
                    continue;
                }
                if (!authed) {
                    wire.send(protocol, UNAUTH, new byte[0]);
                    return;
                }
                switch (protocol) {
                    case 6008: {
                        // int room, int file id, long offset, long type
                        id = in.getInt(20);
                        offset = in.getLong(24);
                        File file = file(id);
                        if (file == null || uploads.containsKey(id)) {
                            wire.send(6008, FILE_DB_NOT_FOUND, new byte[0]);
                            return;
                        }
                        byte[] saveName = Wire.bytes(id + "/" + file.getName());
                        byte[] originName = Wire.bytes(file.getName());
                        wire.send(6008, 0, ByteBuffer.allocate(12 + saveName.length + originName.length)
                                .putInt(id).putLong(file.length()).put(saveName).put(originName).array());
                        break;
                    }
                    case 6009: {
                        // the client is ready for the next chunk
                        File file = file(id);
                        if (file == null || offset >= file.length()) {
                            wire.send(6010, 0, ByteBuffer.allocate(4).putInt(id).array());
                            break;
                        }
                        RandomAccessFile data = new RandomAccessFile(file, "r");
                        byte[] chunk = new byte[(int) Math.min(CHUNK, file.length() - offset)];
                        data.seek(offset);
                        data.readFully(chunk);
                        data.close();
                        offset += chunk.length;
                        wire.send(6009, 0, ByteBuffer.allocate(8 + chunk.length).putInt(id).putInt(chunk.length).put(chunk).array());
                        break;
                    }
                    case 6003: {
                        // int room, long length, name + NUL, int type
                        long length = in.getLong(20);
                        String name = new File(Wire.text(packet, 28)).getName();
                        id = newId();
                        new FileOutputStream(new File(new File(folder, String.valueOf(id)), name)).close();
                        uploads.put(id, length);
                        wire.send(6003, 0, ByteBuffer.allocate(4).putInt(id).array());
                        break;
                    }
                    case 6004: {
                        // int room, int file id: an upload to go on with
                        id = in.getInt(20);
                        File file = file(id);
                        if (file == null || !uploads.containsKey(id)) {
                            wire.send(6004, FILE_DB_NOT_FOUND, new byte[0]);
                            return;
                        }
                        wire.send(6004, 0, ByteBuffer.allocate(20).putInt(id).putLong(file.length()).putLong(uploads.get(id)).array());
                        break;
                    }
                    case 6005: {
                        // int room, int file id, long offset the client sends from
                        id = in.getInt(20);
                        File file = file(id);
                        if (file == null || !uploads.containsKey(id)) {
                            wire.send(6005, FILE_DB_NOT_FOUND, new byte[0]);
                            return;
                        }
                        RandomAccessFile data = new RandomAccessFile(file, "rw");
                        data.setLength(Math.min(in.getLong(24), data.length()));
                        data.close();
                        wire.send(6005, 0, ByteBuffer.allocate(4).putInt(id).array());
                        break;
                    }
                    case 6006: {
                        // int file id, int length, data
                        File file = file(in.getInt(16));
                        if (file == null || !uploads.containsKey(in.getInt(16))) {
                            wire.send(6006, FILE_DB_NOT_FOUND, new byte[0]);
                            return;
                        }
                        FileOutputStream out = new FileOutputStream(file, true);
                        out.write(packet, 24, in.getInt(20));
                        out.close();
                        wire.send(6006, 0, ByteBuffer.allocate(12).putInt(in.getInt(16)).putLong(file.length()).array());
                        break;
                    }
                    case 6007: {
                        id = in.getInt(16);
                        File file = file(id);
                        Long length = uploads.get(id);
                        if (file == null || length == null || file.length() != length) {
                            wire.send(6007, FILE_NOT_COMPLETE_UPLOAD, new byte[0]);
                            return;
                        }
                        uploads.remove(id);
                        wire.send(6007, 0, ByteBuffer.allocate(4).putInt(id).array());
                        break;
                    }
                    default:
                        wire.send(protocol, ERR_SERVICECODE, new byte[0]);
                }
            }
        } catch (Exception e) {
            // connection lost or a packet that does not parse: the transfer ends
        } finally {
            if (wire != null) {
                wire.close();
            }
        }
    }

    /**
     * The file kept under id, or null.
     */
    private File file(int id) {
        File[] files = new File(folder, String.valueOf(id)).listFiles();
        return files != null && files.length > 0 ? files[0] : null;
    }

    /**
     * Makes the folder for the next free id.
     */
    private synchronized int newId() {
        int id = 0;
        String[] names = folder.list();
        for (String name : names != null ? names : new String[0]) {
            if (name.matches("\\d+")) {
                id = Math.max(id, Integer.parseInt(name));
            }
        }
        new File(folder, String.valueOf(++id)).mkdirs();
        return id;
    }
}
