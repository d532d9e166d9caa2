// Stands in for the company's server side as a whole: starts the stand-in gateway, group-map,
// profile-image and GigaPod HTTP servers, the chat server and the file server on 127.0.0.1, and holds
// their ports. Data folder: system property "stubs.data" (default "stubs/data").
package stubserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class StubServers {
    // A loopback address; "stubs.host" picks another one (127.0.0.x) so that two runs can sit side by side.
    public static final String HOST = System.getProperty("stubs.host", "127.0.0.1");
    static final int GATEWAY_PORT = 84; // fixed by the app's GatewayWorker
    static final int GROUP_PORT = 8085;
    static final int IMAGE_PORT = 8086;
    static final int GIGAPOD_PORT = 8087;
    static final int CHAT_PORT = 30030;
    static final int FILE_PORT = 44000;

    private static HttpStubs http;

    public static synchronized void start() throws IOException {
        if (http != null) {
            return;
        }
        Org.get();
        http = HttpStubs.start();
        FileServer.start(FILE_PORT, ChatServer.start(CHAT_PORT));
    }

    /** What a stand-in does with one accepted connection. */
    interface Connection {
        void serve(Socket socket);
    }

    /**
     * Listens on HOST:port and serves each accepted connection on a daemon thread of its own.
     */
    static void listen(int port, final String name, final Connection connection) throws IOException {
        final ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getByName(HOST));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        Thread session = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                connection.serve(socket);
                            }
                        }, name + "-session");
                        session.setDaemon(true);
                        session.start();
                    } catch (IOException e) {
                        // a failed accept: go on listening
                    }
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in servers on " + HOST + ": gateway " + GATEWAY_PORT + ", group " + GROUP_PORT
                + ", image " + IMAGE_PORT + ", GigaPod " + GIGAPOD_PORT + ", chat " + CHAT_PORT + ", file " + FILE_PORT
                + ". Sign in with domain " + HOST + ". Ctrl-C stops.");
        Thread.currentThread().join();
    }
}
