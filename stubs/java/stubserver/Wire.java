// Stands in for the wire layer the chat and file servers share with their clients: frames of a
// 4-byte big-endian length and AES-256-CBC ciphertext, the temporary all-zero key and fixed IV until
// the RSA key exchange, then the session key and IV the client sent RSA-encrypted. One per connection.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class Wire {
    private static final byte[] TEMP_IV = {0x1e, (byte) 0x96, 0x27, (byte) 0x84, 0x0f, (byte) 0xc8, (byte) 0xcf, (byte) 0x82,
            (byte) 0xe8, (byte) 0xbc, (byte) 0x87, (byte) 0xf6, 0x31, 0x30, (byte) 0xa9, (byte) 0x92};
    private static KeyPair rsa;

    final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private SecretKeySpec key = new SecretKeySpec(new byte[32], "AES");
    private IvParameterSpec iv = new IvParameterSpec(TEMP_IV);

    Wire(Socket socket) throws IOException {
        this.socket = socket;
        in = new DataInputStream(socket.getInputStream());
        out = new DataOutputStream(socket.getOutputStream());
    }

    /**
     * Reads one frame and returns its plaintext (16-byte header and body), or null at the end of
     * the stream.
     */
    byte[] read() throws IOException {
        int n;
        try {
            n = in.readInt();
        } catch (EOFException e) {
            return null;
        }
        byte[] data = new byte[n];
        in.readFully(data);
        return aes(Cipher.DECRYPT_MODE, data);
    }

    /**
     * Sends header (protocol, result code, 0, 0) and body as one frame with the current key.
     */
    synchronized void send(int protocol, int result, byte[] body) throws IOException {
        byte[] data = aes(Cipher.ENCRYPT_MODE, ByteBuffer.allocate(16 + body.length)
                .putInt(protocol).putInt(result).putInt(0).putInt(0).put(body).array());
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    private byte[] aes(int mode, byte[] data) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, key, iv);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Server side: sends the RSA public key (protocol keyProtocol, 3000 or 5000) as hex text of its
     * X.509 encoding and takes the client's session key and IV from the next packet.
     */
    void acceptKey(int keyProtocol) throws IOException {
        try {
            KeyPair pair = keyPair();
            byte[] hex = hex(pair.getPublic().getEncoded()).getBytes(StandardCharsets.UTF_8);
            send(keyProtocol, 0, ByteBuffer.allocate(4 + hex.length).putInt(hex.length).put(hex).array());
            byte[] packet = read();
            if (packet == null || protocol(packet) != keyProtocol + 1) {
                throw new IOException("no key packet");
            }
            int size = (((RSAPublicKey) pair.getPublic()).getModulus().bitLength() + 7) / 8;
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
            byte[] secret = cipher.doFinal(packet, 16, size);
            key = new SecretKeySpec(Arrays.copyOfRange(secret, 0, 32), "AES");
            iv = new IvParameterSpec(Arrays.copyOfRange(secret, 32, 48));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Client side: reads the server's public key packet (keyProtocol) and answers with a new
     * session key and IV encrypted with it, as the app does.
     */
    void sendKey(int keyProtocol) throws IOException {
        byte[] packet = read();
        if (packet == null || protocol(packet) != keyProtocol) {
            throw new IOException("no public key");
        }
        try {
            int size = ByteBuffer.wrap(packet).getInt(16);
            String hex = new String(packet, 20, size, StandardCharsets.UTF_8);
            byte[] der = new byte[hex.length() / 2];
            for (int i = 0; i < der.length; i++) {
                der[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
            byte[] seed = new byte[32];
            byte[] newIv = new byte[16];
            new SecureRandom().nextBytes(seed);
            new SecureRandom().nextBytes(newIv);
            byte[] newKey = MessageDigest.getInstance("SHA-256").digest(seed);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            send(keyProtocol + 1, 0, cipher.doFinal(ByteBuffer.allocate(48).put(newKey).put(newIv).array()));
            key = new SecretKeySpec(newKey, "AES");
            iv = new IvParameterSpec(newIv);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private static synchronized KeyPair keyPair() throws GeneralSecurityException {
        if (rsa == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            rsa = generator.generateKeyPair();
        }
        return rsa;
    }

    static int protocol(byte[] packet) {
        return ByteBuffer.wrap(packet).getInt(0);
    }

    static int result(byte[] packet) {
        return ByteBuffer.wrap(packet).getInt(4);
    }

    /**
     * The NUL-terminated UTF-8 text starting at offset (the zero padding after it is ignored).
     */
    static String text(byte[] packet, int offset) {
        int end = offset;
        while (end < packet.length && packet[end] != 0) {
            end++;
        }
        return new String(packet, offset, end - offset, StandardCharsets.UTF_8);
    }

    static JsonObject json(byte[] packet) {
        return new JsonParser().parse(text(packet, 16)).getAsJsonObject();
    }

    /**
     * UTF-8 text followed by one NUL, the form both ends send strings and JSON bodies in.
     */
    static byte[] bytes(Object text) {
        byte[] data = String.valueOf(text).getBytes(StandardCharsets.UTF_8);
        return Arrays.copyOf(data, data.length + 1);
    }

    static String hex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
