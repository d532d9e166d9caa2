/*
 * Upload worker that FileDService queues on its single upload thread. It builds the same pipeline
 * as the download worker, so per channel only the bundle and service type attached by the base
 * class differ.
 */
package com.valmelia.messagepod_display_android.io.tcp.file;

import com.valmelia.messagepod_display_android.io.tcp.chat.decoder.ChatPacketDecoder;
import com.valmelia.messagepod_display_android.io.tcp.file.handler.FileChannelHandler;
import com.valmelia.messagepod_display_android.model.data.file.FileBundle;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

public class UploadFileDWorker extends FileDWorker {
    public UploadFileDWorker(Bootstrap bootstrap, int serviceType, FileBundle bundle) {
        super(bootstrap, serviceType, bundle);
    }

    @Override
    ChannelHandler initChannelHandler() {
        // The decoder comes first so packets reach the file handler already decoded.
        return new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) throws Exception {
                ch.pipeline().addLast(new ChatPacketDecoder(), new FileChannelHandler());
            }
        };
    }

    @Override
    long getId() {
        // Keyed by the file message id, as downloads are, so an upload and a download of the same
        // message share one map key in FileDService.
        return this.bundle.getFileMsg().getId();
    }
}
