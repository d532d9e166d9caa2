/*
 * Wraps one outgoing chat-server message: the protocol code, the Netty channel and the encoded
 * buffer that ChatDService's request methods return through the client. Callers chain setListener,
 * an optional setTimeOutHandler and setDelay, then call execute for a delayed background send or
 * executeSync to block until a reply. A reply is delivered through onResponse, which counts down
 * the latch that both send paths wait on. That latch is the only link between the sending thread
 * and the thread delivering the reply.
 */
package com.valmelia.messagepod_display_android.io.tcp.chat;

import android.util.Log;

import com.google.gson.JsonElement;
import com.valmelia.messagepod_display_android.application.Defs;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ChatRequest {
    private static final String TAG = "ChatRequest";

    private int protocol;
    private ChatRequestListener mListener;
    private Channel mChannel;
    private ByteBuf mByteBuf;

    //connected TimeOut
    private CountDownLatch timeOutLatch;
    /**
     * Read only by execute; executeSync ignores it and uses its own fixed one-minute wait.
     */
    private long mTimeOut;
    private TimeUnit mTimeOutTimeUnit;

    //delay
    private long mDelayMillis = 100;

    public ChatRequest() {
    }

    public ChatRequest(int protocol, Channel mChannel, ByteBuf mByteBuf) {
        this.protocol = protocol;
        this.mChannel = mChannel;
        this.mByteBuf = mByteBuf;
    }

    public ChatRequest setListener(ChatRequestListener listener) {
        this.mListener = listener;
        return this;
    }

    /**
     * Must be called before execute for a timeout to be reported; without it the latch stays null
     * and execute only sends. Each call replaces the latch with a fresh count of one.
     */
    public ChatRequest setTimeOutHandler(long timeOut, TimeUnit timeOutTimeUnit){
        this.timeOutLatch = new CountDownLatch(1);
        this.mTimeOut = timeOut;
        this.mTimeOutTimeUnit = timeOutTimeUnit;
        return this;
    }

    public ChatRequest setDelay(long millis){
        mDelayMillis = millis;
        return this;
    }

    public boolean hasListener(){
        if(mListener != null){
            return true;
        }else{
            return false;
        }
    }

    /**
     * The latch is counted down before the listener runs so a waiting send thread is released even
     * when no listener is set; in that case the reply is only logged.
     */
    public void onResponse(int protocol, int resultCode, JsonElement jsonElement) {
        Log.i(TAG, "프로토콜 |" + protocol + "| 결과값 : " + jsonElement);
        if(timeOutLatch != null){
            timeOutLatch.countDown();
        }
        if (mListener != null) {
            mListener.onResponse(protocol, resultCode, jsonElement);
        }

    }

    public void execute() {
        Log.d(TAG, "execute: protocol " + protocol);
        if (mChannel != null && mByteBuf != null) {
            // A new one-thread pool per call, so each request waits on its own thread and execute
            // returns to the caller at once.
            ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
            scheduledExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    mChannel.writeAndFlush(mByteBuf);

                    if(timeOutLatch != null) {
                        // Skips the wait when a reply already arrived while writeAndFlush ran,
                        // since onResponse left the count at zero.
                        if (timeOutLatch.getCount() > 0) {
                            try {
                                timeOutLatch.await(mTimeOut, mTimeOutTimeUnit); // 타임아웃 시간만큼 응답 대기
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // A count still at one means no onResponse came in time, or the wait
                            // was interrupted; either way the listener gets Defs.ERR_TIMEOUT with
                            // a null body. E.g. setTimeOutHandler(5, TimeUnit.SECONDS) and no
                            // reply within five seconds after the send.
                            if (timeOutLatch.getCount() > 0) {
                                //TimeOut!!
                                if(mListener != null) {
                                    mListener.onResponse(protocol, Defs.ERR_TIMEOUT, null);
                                }
                            }
                        }
                    }
                }
            }, mDelayMillis,  // 딜레이를 주고 요청
                    TimeUnit.MILLISECONDS);
            // The scheduled request still runs; the pool's thread ends after it.
            scheduledExecutorService.shutdown();
        }
    }

    /**
     * Blocks the calling thread for the delay plus up to one minute, so it must not run on the
     * thread that delivers replies. Returns true only if onResponse was called before the wait
     * ended; no timeout callback is sent to the listener here.
     */
    public boolean executeSync() {
        if (mChannel != null && mByteBuf != null) {
            // Replaces any latch made by setTimeOutHandler.
            timeOutLatch = new CountDownLatch(1);
            try {
                Thread.sleep(mDelayMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mChannel.writeAndFlush(mByteBuf);

            boolean isSuccess = false;
            if (timeOutLatch != null) {
                // A reply that came in during writeAndFlush has already brought the count to zero.
                if (timeOutLatch.getCount() == 0) {
                    isSuccess = true;
                } else {
                    try {
                        timeOutLatch.await(1, TimeUnit.MINUTES); // 최대 1분간 응답 대기
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (timeOutLatch.getCount() == 0) {
                        isSuccess = true;
                    }
                }
            }
            return isSuccess;
        } else {
            return false;
        }
    }

}
