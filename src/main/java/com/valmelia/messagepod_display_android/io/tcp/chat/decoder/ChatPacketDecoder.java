package com.valmelia.messagepod_display_android.io.tcp.chat.decoder;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * Splits the incoming stream into frames of a 4-byte big-endian length N followed by N bytes of
 * ciphertext. Each frame goes on without its length prefix, in a buffer whose capacity is exactly
 * N, because the next handler sizes its copy by capacity(). Decryption is left to that handler.
 * It keeps a partial frame between reads, so each channel needs its own instance.
 */
public class ChatPacketDecoder extends ChannelInboundHandlerAdapter {
    private ByteBuf cumulation = Unpooled.buffer();

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        ByteBuf in = (ByteBuf) msg;
        cumulation.writeBytes(in);
        in.release();

        // A read may hold several frames, or only part of one; the rest waits for the next read.
        while (cumulation.readableBytes() >= 4) {
            int length = cumulation.getInt(cumulation.readerIndex());
            if (cumulation.readableBytes() < 4 + length) {
                break;
            }
            cumulation.skipBytes(4);
            byte[] frame = new byte[length];
            cumulation.readBytes(frame);
            ctx.fireChannelRead(Unpooled.wrappedBuffer(frame));
        }
        cumulation.discardReadBytes();
    }
}
