/*
 * Reads fields of a received frame by absolute offset, leaving the buffer's reader index
 * untouched: the protocol int at 0, a result int at 4, and past the 16-byte header either a
 * public-key length at 16 with its bytes from 20, or a zero-terminated text body. Sizes come from
 * capacity(), so the buffer must hold exactly one frame.
 */
package com.valmelia.messagepod_display_android.io.tcp.chat.packet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

public class ChatPacketHelper {

    public static int getProtocol(ByteBuf byteBuf) {

        return byteBuf.getInt(0);
    }

    public static int getPublicKeySize(ByteBuf packet) {
        return packet.getInt(16);
    }

    public static int getResultCode(ByteBuf packet) {
        return packet.getInt(4);
    }


    /**
     * size must not run past capacity minus 20, or Netty's getBytes throws.
     */
    public static byte[] getPublicKeyBinary(ByteBuf packet, int size) {
        byte[] bytePublicKey = new byte[size];
        packet.getBytes(20, bytePublicKey);

        return bytePublicKey;
    }

    public static ByteBuf getHeaderData(ByteBuf byteBuf) {
        ByteBuf packet = null;
        // Returns null when the frame is shorter than a header.
        if (byteBuf.capacity() >= 16) {
            packet = Unpooled.buffer(16);
            byteBuf.getBytes(0, packet);
        }
        return packet;
    }

    public static ByteBuf getBodyData(ByteBuf byteBuf) {
        ByteBuf body = null;
        if (byteBuf.capacity() > 16) {
            body = Unpooled.buffer(byteBuf.capacity() - 16);
            byteBuf.getBytes(16, body);
        }
        return body;
    }

    /**
     * Decodes the bytes from offset 16 up to the last byte, drops that final zero byte, and uses
     * the platform default charset; e.g. capacity 30 gives 13 bytes of text. Needs a capacity of
     * at least 17.
     */
    public static String getUserData(ByteBuf packet) {
        String userData = new String();
        byte[] contentBinary;
        int contentSize = 0;
        if (packet.capacity() > 0) {
            contentSize = packet.capacity() - 16 - 1; // remove header & last data(NULL)
            contentBinary = new byte[contentSize];

            packet.getBytes(16 , contentBinary, 0, contentBinary.length);

            userData = new String(contentBinary);
        }


        return userData;
    }

    public static byte[] getUserDataToByteArray(ByteBuf packet) {
        byte[] contentBinary;
        int contentSize = 0;
        if (packet.capacity() > 0) {
            contentSize = packet.capacity() - 16 - 1; // remove header & last data(NULL)
            contentBinary = new byte[contentSize];

            packet.getBytes(16 , contentBinary, 0, contentBinary.length);

        }else{
            contentBinary = Unpooled.buffer().array();
        }


        return contentBinary;
    }

}
