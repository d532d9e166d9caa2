/*
 * Defines the chat protocol codes and assembles outgoing frames. Builder collects a protocol code
 * and body bytes in a growable buffer. build lays out a 16-byte header of four big-endian ints
 * (the protocol, then three zeros) followed by the body. When encryptBodyData was called, build
 * AES-256-CBC encrypts the whole frame, header included, and prefixes the ciphertext with its
 * 4-byte length. The finished bytes end up in packetBuf and are exposed by getBinaryData.
 */
package com.valmelia.messagepod_display_android.io.tcp.chat.packet;

import com.valmelia.messagepod_display_android.util.ChatCipherUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ChatPacket {

    /**
     * Each code goes into the first header int of a frame; values are grouped by topic rather than
     * in order, so check the whole list for a clash before adding one.
     */
    public static final int _NET_PUBKEY = 3000;
    public static final int _NET_AESKEY = 3001;
    public static final int _NET_HEARTBEAT = 3002;
    public static final int _NET_AUTH = 3003;
    public static final int _NET_AUTH_RESULT = 3004;
    public static final int _NET_ROOMLIST = 3005;
    public static final int _NET_ROOMLIST_INDIVIDUAL = 3006;
    public static final int _NET_ERASER_ROOM_SYNC = 3007;
    public static final int _NET_CREATE_ROOM = 3008;
    public static final int _NET_ROOMINFO = 3009;

    public static final int _NET_ROOMINVITE = 3013;
    public static final int _NET_ROOMLEAVE = 3014;

    public static final int _NET_TALK = 3010;
    public static final int _NET_TALKLOG = 3011;
    public static final int _NET_TALK_UPDATE_LAST_CHAT = 3019;

    public static final int _NET_NICKNAME_CHANGE = 3012;

    public static final int _NET_GET_MEMBERINFO = 3015;
    public static final int _NET_SET_MEMBERINFO = 3016;
    public static final int _NET_SET_LAST_CONN_DEVICE = 3017;
    public static final int _NET_GET_LAST_CONN_DEVICE = 3018;
    public static final int _NET_ROOM_NOTI = 3020;
    public static final int _NET_MOBILE_TOKEN_REG = 3021;
    public static final int _NET_GET_MOBILE_ALARM = 3022;
    public static final int _NET_SET_MOBILE_ALARM = 3023;
    public static final int _NET_ENTER_NOTIFY = 3024;
    public static final int _NET_ORGANIZATION_RENEW = 3025;
    public static final int _NET_REFRESH_PROFILEIMG = 3026;
    public static final int _NET_CONNECTION_DEVICE = 3027;


    public static final int _NET_REQUEST_REMOTE = 3028;
    public static final int _NET_RESPONSE_REMOTE = 3029;
    public static final int _NET_CANCEL_REMOTE = 3030;
    public static final int _NET_SERVICE_RENEWAL = 3031;


    public static final int _NET_LONGCHAT_BODY = 3032;
    public static final int _NET_USR_ROOMNAME_CHANGE = 3033;
    public static final int _NET_FILE_TALKLOG = 3034;

    // 즐겨찾기 등록,삭제
    public static final int _NET_FAVORITES = 3035;
    public static final int _NET_SCHOOL_ACCOUNT_UNLINK = 3036;
    public static final int _NET_USR_NAME_CHANGE = 3037;
    public static final int _NET_ROOM_EXIST = 3042;

    public static final int _NET_USR_STATUS = 3052;
    public static final int _NET_USR_PASSWD_CHANGE = 3053;

    /**
     * Negative, so it cannot clash with the 3000-range codes.
     */
    public static final int _NET_ERROR = -1;

    /**
     * Backing array of the built buffer; both build paths size that buffer exactly, so no unused
     * bytes follow the frame.
     */
    private byte[] encryptedBinaryData;

    /**
     * Four ints of header; ChatPacketHelper reads the same 16-byte layout using literal offsets.
     */
    private static final int HEADER_SIZE = 16;

    private ChatPacket(Builder builder) {
        encryptedBinaryData = builder.packetBuf.array();
    }


    public byte[] getBinaryData() {
        return encryptedBinaryData;
    }


    public static class Builder {
        private ByteBuf tempBuf;
        /**
         * Set only by build and read by the ChatPacket constructor; null until build runs.
         */
        public ByteBuf packetBuf;
        int protocol;
        boolean isEncrypt;
        SecretKeySpec secretKey;
        IvParameterSpec iv;

        public Builder() {
            isEncrypt = false;
            tempBuf = Unpooled.buffer();
        }

        public Builder putHeader(int protocol) {
            this.protocol = protocol;
            return this;
        }

        /**
         * Empty arrays are skipped; bytes are appended in call order, so putData followed by
         * putNull gives a body ending in one zero byte.
         */
        public Builder putData(byte[] data) {
            if (data.length > 0) {
                tempBuf.writeBytes(data);
            }
            return this;
        }

        /**
         * This trailing zero byte is the one ChatPacketHelper.getUserData drops when reading a
         * body back.
         */
        public Builder putNull() {
            tempBuf.writeByte(0);
            return this;
        }

        /**
         * Only stores the key and IV; the encryption itself happens in build and covers the header
         * as well as the body.
         */
        public Builder encryptBodyData(SecretKeySpec secretKey, IvParameterSpec iv) {
            isEncrypt = true;
            this.secretKey = secretKey;
            this.iv = iv;
            return this;
        }

        public ChatPacket build() {
            ByteBuf byteBuf;
            int contentLength;

            if(tempBuf != null) {
                // readBytes copies the content only to size the frame, and it advances tempBuf's
                // reader index; the body is copied below from the backing array, which ignores
                // that index. E.g. putData of 10 bytes plus putNull gives contentLength 11 and a
                // 27-byte frame.
                contentLength = tempBuf.readableBytes();
                byteBuf = Unpooled.buffer(HEADER_SIZE + tempBuf.readBytes(contentLength).capacity());
            } else {
                byteBuf = Unpooled.buffer(HEADER_SIZE);
            }

            byteBuf.writeInt(protocol);
            // The length slot stays zero; the frame size is not written into the header.
            byteBuf.writeInt(0);  //length
            byteBuf.writeInt(0);  // 알수 없음 (서버에서 사용안함)
            byteBuf.writeInt(0);  // 알수 없음 (해시알고리즘 값이 들어가야할것으로 보임)

            if(tempBuf.array().length > 0) {
                // Copies from offset 0 up to writerIndex, so only written bytes are sent, not the
                // unused rest of tempBuf's array.
                byteBuf.writeBytes(tempBuf.array(), 0, tempBuf.writerIndex());
            }

            if (isEncrypt) {
                // Because byteBuf was sized exactly, its whole backing array is the header plus
                // body, and all of it is encrypted.
                byte[] encrypedBytes = ChatCipherUtil.encrypt_AES256_CBC(secretKey, iv, byteBuf.array());
                ByteBuf encryptedByteBuf = Unpooled.buffer(encrypedBytes.length + 4);
                // An encrypted frame is the ciphertext length as a 4-byte int, then the
                // ciphertext.
                encryptedByteBuf.writeInt(encrypedBytes.length);
                encryptedByteBuf.writeBytes(encrypedBytes);

                // Copies into an exactly sized buffer so that array() in the constructor returns
                // only these bytes.
                byteBuf = Unpooled.buffer(encryptedByteBuf.readableBytes());
                byteBuf.writeBytes(encryptedByteBuf);
            }


            packetBuf = byteBuf;

            return new ChatPacket(this);
        }
    }


}
