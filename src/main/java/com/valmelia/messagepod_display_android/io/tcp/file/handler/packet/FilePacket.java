/*
 * Assembles one outgoing file-server packet as a Netty ByteBuf. Body values pass through the
 * Builder's put methods and collect in a scratch buffer in call order. build() then writes a
 * 16-byte header of four big-endian ints, the protocol code followed by three zeros, and appends
 * the body. When encryptBodyData was called first, that whole frame is AES-encrypted and replaced
 * by a 4-byte length followed by the ciphertext. The finished bytes are reachable only through
 * getBuf().
 */
package com.valmelia.messagepod_display_android.io.tcp.file.handler.packet;

import android.util.Log;

import com.google.common.base.Charsets;
import com.valmelia.messagepod_display_android.util.ChatCipherUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class FilePacket {

    /**
     * Four 4-byte ints: the protocol code and three zero ints written by build.
     */
    private static final int HEADER_SIZE = 16; // 16 bytes
    public static final int _NET_MAX_COMMAND = 0x178A; // 6026

    public static final int _NET_ERROR = -1;
    public static final int _NET_PUBKEY = 0x1388; // C : 5000 -> S  클라이언트->서버 : 오픈키 전송
    public static final int _NET_AESKEY = 0x1389; // S : 5001 -> C  서버->클라이언트 : 암호화 방식이 AES로 설정되어 있는 경우 AES키 전송

    public static final int _NET_AUTH = 0x1770;                       // C : 6000 -> S, C <- S : 6002   : 인증
    public static final int _NET_HEARTBEAT = 0x1771;                  // C : 6001 -> S : 심장박동
    public static final int _NET_AUTH_RESULT = 0x1772;                // S : 6002 -> C : 인증응답

    public static final int _NET_EXIST_UPLOADFILE_INFO = 0x1774;      // C : 6004 -> S, S : 6004 -> C
    public static final int _NET_FILE_UPLOAD_BEGIN = 0x1775;          // parent CMD=X, C : 6005 -> S : 파일 업로드 시작
    public static final int _NET_FILE_UPLOADING = 0x1776;             // parent CMD=X, C : 6006 -> S : 파일 업로드 중
    public static final int _NET_FILE_UPLOAD_END = 0x1777;            // parent CMD=X, C : 6007 -> S : 파일 업로드 완료

    /***************************************************************************
     * 파일서버 명령어
     **************************************************************************/
    public static final int _NET_FILE_DOWNLOAD_BEGIN = 0x1778;
    public static final int _NET_FILE_DOWNLOADING = 0x1779;
    public static final int _NET_FILE_DOWNLOAD_END = 0x177A;
    public static final int _NET_FILE_SESSION_CREATE = 0x1773;
    public static final int _NET_THUMBNAIL_DOWNLOAD_BEGIN = 0x177B;

    public static final int _NET_ENC_FILE_UPLOAD_BEGIN = 0x177C;
    public static final int _NET_ENC_FILE_UPLOADING = 0x177D;
    public static final int _NET_ENC_FILE_UPLOAD_END = 0x177E;
    public static final int _NET_ENC_THUMB_UPLOAD_BEGIN = 0x177F;
    public static final int _NET_ENC_THUMB_UPLOADING = 0x1780;
    public static final int _NET_ENC_THUMB_UPLOAD_END = 0x1781;

    public static final int _NET_ENC_FILE_DOWNLOAD_BEGIN = 0x1782;
    public static final int _NET_ENC_FILE_DOWNLOADING = 0x1783;
    public static final int _NET_ENC_FILE_DOWNLOAD_END = 0x1784;
    public static final int _NET_ENC_THUMBNAIL_DOWNLOAD_BEGIN = 0x1785;

    /**
     * The finished frame, plain or length-prefixed ciphertext, taken from the builder when build()
     * runs.
     */
    private ByteBuf buf;

    private FilePacket(Builder build) {
        this.buf = build.packetBuf;
    }

    public ByteBuf getBuf() {
        return buf;
    }

    /**
     * Collects body values in tempBuf in the order the put methods are called; build() must come
     * last, since packetBuf stays null until then.
     */
    public static class Builder {
        int protocol;
        public ByteBuf packetBuf;
        private ByteBuf tempBuf;
        boolean isEncrypt = false;
        boolean encryptHeaderType = true;
        SecretKeySpec secretKey;
        IvParameterSpec iv;

        public Builder(int protocol) {
            this.protocol = protocol;
            // Growable heap buffer, so any number of put calls fit.
            this.tempBuf = Unpooled.buffer();
        }

        public Builder putInt(int value) {
            tempBuf.writeInt(value);
            return this;
        }

        public Builder putLong(long value) {
            tempBuf.writeLong(value);
            return this;
        }

        /**
         * Writes the UTF-8 bytes followed by a zero terminator, so "ab" takes 3 bytes; an empty
         * string writes nothing at all, not even the terminator, and a null value throws on
         * length().
         */
        public Builder putString(String value) {
            if (value.length() > 0) {
                tempBuf.writeBytes(value.getBytes(Charsets.UTF_8));
                tempBuf.writeByte(0);
            }
            return this;
        }

        public Builder putByteArray(byte[] value) {
            tempBuf.writeBytes(value);
            return this;
        }

        /**
         * A single zero byte, the same byte putString writes after a string.
         */
        public Builder putNull() {
            tempBuf.writeByte(0);
            return this;
        }

        /**
         * Only stores the key and IV; build() encrypts the complete frame, header included, not
         * just the body.
         */
        public Builder encryptBodyData(SecretKeySpec secretKey, IvParameterSpec iv) {
            this.isEncrypt = true;
            this.secretKey = secretKey;
            this.iv = iv;
            return this;
        }

        /**
         * Example: putInt(7) then putString("ab") give a 7-byte body, so bufSize is 16 + 7 = 23.
         */
        public FilePacket build() {
            int bufSize = HEADER_SIZE;
            if (tempBuf != null) {
                int tempBufSize = tempBuf.readableBytes();
                // readBytes moves tempBuf's reader index to its end, so the later copy has to read
                // the backing array instead of tempBuf itself.
                ByteBuf bodyBuf = tempBuf.readBytes(tempBufSize);
                bufSize += bodyBuf.capacity();
            }
            packetBuf = Unpooled.buffer(bufSize);
            // header: protocol followed by three zero ints
            packetBuf.writeInt(protocol);
            packetBuf.writeInt(0);
            packetBuf.writeInt(0);
            packetBuf.writeInt(0);
            if (tempBuf.array().length > 0) {
                // Copies from index 0 up to writerIndex, which is exactly the bytes the put calls
                // wrote, because a fresh buffer starts writing at index 0.
                packetBuf.writeBytes(tempBuf.array(), 0, tempBuf.writerIndex());
            }

            if (isEncrypt) {
                Log.d("PKTLOG", "packetBuf size: " + packetBuf.array().length);
                // The backing array of packetBuf is encrypted, so the 16-byte header is inside the
                // ciphertext.
                byte[] encrypted = ChatCipherUtil.encrypt_AES256_CBC(secretKey, iv, packetBuf.array());
                Log.d("PKTLOG", "encrypted size: " + encrypted.length);
                // set packet | length | encrypted |
                ByteBuf encryptedByteBuf = Unpooled.buffer(encrypted.length + 4);
                encryptedByteBuf.writeInt(encrypted.length);
                encryptedByteBuf.writeBytes(encrypted);
                // Copies the length-prefixed bytes into a new buffer that replaces the plain
                // frame.
                packetBuf = Unpooled.buffer(encryptedByteBuf.readableBytes());
                packetBuf.writeBytes(encryptedByteBuf, encryptedByteBuf.readableBytes());
            }
            return new FilePacket(this);
        }
    }
}
