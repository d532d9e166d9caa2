// Stands in for the company file server (TCP, port 44000): key exchange, sign-in (6000/6002) with the
// session id and server number of a live chat session, downloads from a given offset (6008-6010) and
// uploads (6003, 6005-6007). Files live in a temp folder as <file id>/<name>. Listens on 127.0.0.1 only.
package stubserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileServer {
    private static final int HEARTBEAT = 30;
    private static final int CHUNK = 32 * 1024;

    // result codes (the app's Defs)
    private static final int UNAUTH = 4;
    private static final int FILE_DB_NOT_FOUND = 509;

    private final int port;
    private final ChatServer chat;
    private final File folder;
    private int lastId;

    private FileServer(int port, ChatServer chat, File folder) {
        this.port = port;
        this.chat = chat;
        this.folder = folder;
    }

    public static void start(int port, ChatServer chat) throws IOException {
        final FileServer server = new FileServer(port, chat, Files.createTempDirectory("stub-files").toFile());
        StubServers.listen(port, "file", new StubServers.Connection() {
            @Override
            public void serve(Socket socket) {
                server.serve(socket);
            }
        });
    }

    private void serve(Socket socket) {
        Wire wire = null;
        try {
            wire = new Wire(socket);
            wire.acceptKey(5000);
            wire.send(6000, 0, new byte[0]);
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
                    if (!chat.isLive(sid, serverNum)) {
                        wire.send(6002, UNAUTH, new byte[0]);
                        return;
                    }
                    // the int is the heartbeat in seconds the client schedules its 6001 by
                    byte[] address = Wire.bytes(StubServers.HOST + ":" + port);
                    wire.send(6002, 0, ByteBuffer.allocate(4 + address.length).putInt(HEARTBEAT).put(address).array());
                    continue;
                }
                if (protocol == 6001) {
                    wire.send(6001, 0, new byte[0]);
                    continue;
                }
                switch (protocol) {
                    case 6008: {
                        // int room, int file id, long offset, long type
                        id = in.getInt(20);
                        offset = in.getLong(24);
                        File file = file(id);
                        if (file == null) {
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
                        if (offset >= file.length()) {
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
                        String name = new File(Wire.text(packet, 28)).getName();
                        id = newId();
                        new FileOutputStream(new File(new File(folder, String.valueOf(id)), name)).close();
                        wire.send(6003, 0, ByteBuffer.allocate(4).putInt(id).array());
                        break;
                    }
                    case 6005:
                        // int room, int file id, long offset the client sends from (0: a new upload)
                        wire.send(6005, 0, ByteBuffer.allocate(4).putInt(in.getInt(20)).array());
                        break;
                    case 6006: {
                        // int file id, int length, data
                        File file = file(in.getInt(16));
                        FileOutputStream out = new FileOutputStream(file, true);
                        out.write(packet, 24, in.getInt(20));
                        out.close();
                        wire.send(6006, 0, ByteBuffer.allocate(12).putInt(in.getInt(16)).putLong(file.length()).array());
                        break;
                    }
                    case 6007:
                        // int file id: the upload is complete
                        wire.send(6007, 0, ByteBuffer.allocate(4).putInt(in.getInt(16)).array());
                        break;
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
     * Makes the folder for the next id.
     */
    private synchronized int newId() {
        new File(folder, String.valueOf(++lastId)).mkdirs();
        return lastId;
    }
}
