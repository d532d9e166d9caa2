/*
 * Base for one file transfer that runs on an executor thread. run waits for a socket session id,
 * parses host and port from the bundle's server URL, then connects with a copy of the shared
 * bootstrap and blocks until the channel closes. Subclasses supply the pipeline and the id that
 * FileDService keys the job by. The bundle and service type are attached to the channel for the
 * handler. Each failure path shown ends in cancel, which closes any open channel and posts a
 * CANCEL event.
 */
package com.valmelia.messagepod_display_android.io.tcp.file;

import android.util.Log;

import com.valmelia.messagepod_display_android.application.Defs;
import com.valmelia.messagepod_display_android.event.FileResponseEvent;
import com.valmelia.messagepod_display_android.io.tcp.Attrs;
import com.valmelia.messagepod_display_android.model.data.file.FileBundle;
import com.valmelia.messagepod_display_android.storage.Prefs;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;

import org.greenrobot.eventbus.EventBus;

public abstract class FileDWorker implements Runnable {
    private static final String TAG = FileDWorker.class.getSimpleName();
    /**
     * Status codes carried in FileResponseEvent.status.
     */
    public static final int START = 0;
    public static final int PROGRESS = 1;
    public static final int FINISH = 2;
    public static final int CANCEL = 3;

    protected Bootstrap bootstrap;
    /**
     * Set only while execute holds a connection. The finally block clears it again.
     */
    protected Channel channel;
    protected FileBundle bundle;
    protected int serviceType;

    public FileDWorker(Bootstrap bootstrap, int serviceType, FileBundle bundle) {
        this.bootstrap = bootstrap;
        this.serviceType = serviceType;
        this.bundle = bundle;
    }

    /**
     * syncUninterruptibly ignores interrupts while connecting. A failed connect, or an interrupt
     * while waiting on closeFuture, as from Future.cancel(true), posts CANCEL.
     */
    private void execute(String host, int port) {
        try {
            // Cloning keeps this worker's handler and remote address off the bootstrap that
            // FileDService shares with other workers.
            bootstrap = bootstrap.clone();
            bootstrap.handler(initChannelHandler());
            bootstrap.remoteAddress(host, port);
            Log.i(TAG, "[파일 서버 접속 시도]");
            channel = bootstrap.connect().syncUninterruptibly().channel();
            // Stored as channel attributes so the pipeline's handler can read which bundle and
            // service type this connection serves.
            channel.attr(Attrs.ATTR_FILE_BUNDLE).set(bundle);
            channel.attr(Attrs.ATTR_WORKER_TYPE).set(serviceType);
            // Blocks this executor thread until the channel closes, so the job's Future stays
            // undone for the whole transfer.
            channel.closeFuture().sync();
        } catch (Exception e) {
            e.printStackTrace();
            cancel();
        } finally {
            // Runs after cancel in the catch block, so cancel can still see the open channel and
            // close it.
            channel = null;
        }
    }

    private boolean isConnected() {
        return channel != null && channel.isOpen();
    }

    private void disconnect() {
        if (channel != null) {
            channel.close().addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture channelFuture) throws Exception {
                    Log.i(TAG,
                            String.format("[접속종료] chatId = %d", bundle.getFileMsg().getId())
                    );
                }
            });
        }
    }

    abstract ChannelHandler initChannelHandler();

    abstract long getId();

    @Override
    public void run() {
        if (hasSocketSessionId()) {
            String serverUrl = bundle.getServerUrl().replace("https://", "").replace("http://", "");
            String[] urlSplits = serverUrl.split(":");
            String host = urlSplits.length >= 2 ? urlSplits[urlSplits.length - 2] : urlSplits[0];
            int port;
            if (urlSplits.length >= 2) {
                port = Integer.valueOf(urlSplits[urlSplits.length - 1]);
            } else {
                port = Defs.PORT_FILE_SERVER;
            }
            execute(host, port);
        } else {
            cancel();
        }
    }

    private boolean hasSocketSessionId() {
        // i is decremented before the first check, so the preference is read at most 9 times, with
        // a 1 s sleep after each empty read, about 9 s in all. If it is still empty, i reaches 0
        // and false is returned. An interrupt during the sleep is swallowed and the wait goes on.
        int i = 10;
        while (--i > 0 && ((String) Prefs.PREF_SOCKET_SESSION_ID.get()).isEmpty()) {
            //Thread sleep
            try {
                Log.i(TAG, "[SocketSession Id 가 아직 준비되지 않아 재시도] retryCount = " + i);
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return i > 0;
    }

    /**
     * Posts CANCEL with this worker's serviceType even when no connection exists; FileDService
     * changes the row only for DOWNLOAD.
     */
    public void cancel() {
        Log.i(TAG, String.format("[Worker 취소] usrChatPk = %d", bundle.getFileMsg().getId()));
        if (isConnected()) {
            disconnect();
        }
        FileResponseEvent fileResponseEvent = new FileResponseEvent();
        fileResponseEvent.bundle = bundle;
        fileResponseEvent.type = serviceType;
        fileResponseEvent.status = FileDWorker.CANCEL;
        EventBus.getDefault().post(fileResponseEvent);
    }
}
