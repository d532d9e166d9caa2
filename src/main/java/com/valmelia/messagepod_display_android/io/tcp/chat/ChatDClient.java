/*
 * Keeps one Netty TCP channel to the chat server, runs its key exchange and login, and sends and
 * routes encrypted JSON requests. connect builds a fresh bootstrap and event loop, stores a
 * per-protocol request map and an auth latch on the channel, then blocks up to one second for that
 * latch. ChatChannelHandler decrypts each inbound packet: a public-key packet makes it create and
 * send a random AES key and IV, an auth prompt makes it send the stored credentials, and the auth
 * result releases the latch and may start heartbeats. request only builds packets once the key and
 * IV are set on the channel, and responses go to the matching pending request and to EventBus.
 */
package com.valmelia.messagepod_display_android.io.tcp.chat;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.valmelia.messagepod_display_android.application.Defs;
import com.valmelia.messagepod_display_android.event.ChatResponseEvent;
import com.valmelia.messagepod_display_android.event.ConnectionEvent;
import com.valmelia.messagepod_display_android.event.PasswordExpiredEvent;
import com.valmelia.messagepod_display_android.io.tcp.Attrs;
import com.valmelia.messagepod_display_android.io.tcp.chat.decoder.ChatPacketDecoder;
import com.valmelia.messagepod_display_android.io.tcp.chat.packet.ChatPacket;
import com.valmelia.messagepod_display_android.io.tcp.chat.packet.ChatPacketHelper;
import com.valmelia.messagepod_display_android.model.data.chat.AuthResult;
import com.valmelia.messagepod_display_android.storage.Prefs;
import com.valmelia.messagepod_display_android.ui.ChangePasswordFragment;
import com.valmelia.messagepod_display_android.util.ChatCipherUtil;
import com.valmelia.messagepod_display_android.util.ChatUtil;
import com.valmelia.messagepod_display_android.util.CommonUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds the current channel; each connect made while not connected replaces it, along with a new
 * bootstrap and handler.
 */
public class ChatDClient {
    private static final String TAG = "ChatDClient";

    private ChatChannelHandler mChannelHandler;
    private Bootstrap mBootstrap;
    private Channel mChannel;
    private LinkedHashSet<ChatRequestListener> mCallbacks = new LinkedHashSet<>();

    /**
     * Each call makes a new NioEventLoopGroup, which the close listener in connect shuts down once
     * the channel closes.
     */
    private Bootstrap createBootstrap() {
        mChannelHandler = new ChatChannelHandler();
        mBootstrap = new Bootstrap();
        mBootstrap.group(new NioEventLoopGroup())
                .option(ChannelOption.ALLOCATOR, UnpooledByteBufAllocator.DEFAULT)
                .channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        // The decoder is added first, so the handler receives its output rather
                        // than raw socket bytes.
                        ch.pipeline().addLast(new ChatPacketDecoder());
                        ch.pipeline().addLast(mChannelHandler);
                    }
                });
        return mBootstrap;
    }

    /**
     * Returns true only if the auth result was read within one second and the channel is still
     * active. If already connected, it cancels any pending delayed disconnect, reposts a connected
     * ConnectionEvent and returns at once.
     */
    public boolean connect(String ip, int port) {
        if (isConnected()) {
            connectionHandler.removeMessages(HANDLE_DISCONNECT);
            EventBus.getDefault().post(new ConnectionEvent(true));
            return true;
        }

        // The connect is not awaited: channel() returns right away while the TCP connect finishes
        // on the event loop.
        mChannel = createBootstrap().connect(ip, port).channel();
        mChannel.closeFuture().addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) throws Exception {
                // Releases the event loop threads once the channel has closed.
                if(mBootstrap != null) {
                    mBootstrap.group().shutdownGracefully();
                }
                Log.i(TAG, "[DISCONNECTED]");
            }
        });
        // Pending requests keyed by protocol number, so only one request per protocol is tracked;
        // a second put with the same protocol replaces the first.
        mChannel.attr(Attrs.ATTR_REQUESTS_SYNC).set(new HashMap<Integer, ChatRequest>());
        // The handler counts this down when the auth result packet arrives.
        mChannel.attr(Attrs.ATTR_AUTH_LATCH).set(new CountDownLatch(1));

        try {
            // The boolean from await is ignored; the latch count is checked below instead, and an
            // interrupt is only printed.
            mChannel.attr(Attrs.ATTR_AUTH_LATCH).get().await(1000, TimeUnit.MILLISECONDS);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A count of 0 means an auth result was read; the channel must also still be active, so a
        // login that led to a close can return false.
        return mChannel.attr(Attrs.ATTR_AUTH_LATCH).get().getCount() == 0l && isConnected();
    }

    public static final int HANDLE_CONNECTED = 0x00;
    /**
     * Message codes for connectionHandler; only HANDLE_DISCONNECT is acted on.
     */
    public static final int HANDLE_DISCONNECT = 0x01;
    @SuppressLint("HandlerLeak")
    private Handler connectionHandler =  new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what){
                case HANDLE_DISCONNECT:
                    disconnect(true);
                    break;
            }
        }
    };

    /**
     * With force the channel disconnects now; otherwise a forced disconnect is queued for 3000 ms
     * later, and a connect within that window that finds the channel still connected cancels it.
     */
    public void disconnect(boolean force) {
        if (mChannel != null) {
            if (force) {
                mChannel.disconnect();

            } else {
                connectionHandler.sendEmptyMessageDelayed(HANDLE_DISCONNECT, 3000);
            }
        }
    }

    public boolean isConnected() {
        return mChannel != null && mChannel.isActive();
    }

    /**
     * Builds the encrypted packet and a ChatRequest bound to the channel, registering it under its
     * protocol so handleResponse can find it; before the key exchange it returns an empty
     * ChatRequest.
     */
    public ChatRequest request(int protocol, JsonObject jsonData) {
        if (isPrepare()) {
            String logFormat = "protocol[%d] : %s";
            Log.i(TAG, "request -> " + String.format(logFormat, protocol, jsonData));
            ByteBuf buffer = makeChatPacketBuf(protocol, jsonData);
            ChatRequest request = new ChatRequest(protocol, mChannel, buffer);
            mChannel.attr(Attrs.ATTR_REQUESTS_SYNC).get().put(protocol, request);
            return request;
        }
        return new ChatRequest();
    }

    /**
     * True only once the public-key step has set the AES key and IV; channelUnregistered clears
     * both, so this turns false after the channel goes away.
     */
    private boolean isPrepare() {
        return mChannel != null && mChannel.attr(Attrs.ATTR_SECRET_KEY).get() != null && mChannel.attr(Attrs.ATTR_IV).get() != null;
    }

    /**
     * Returns null before the key exchange and after the channel unregisters.
     */
    public SecretKeySpec getSecretKeySpec() {
        return mChannel.attr(Attrs.ATTR_SECRET_KEY).get();
    }

    public IvParameterSpec getIv() {
        return mChannel.attr(Attrs.ATTR_IV).get();
    }

    /**
     * Builds header, then, when jsonData is present, its UTF-8 bytes followed by putNull, then
     * runs encryptBodyData with the session key and IV; with null jsonData only the header is put
     * before encrypting.
     */
    private ByteBuf makeChatPacketBuf(int protocol, JsonObject jsonData) {
        try {
            SecretKeySpec key = mChannel.attr(Attrs.ATTR_SECRET_KEY).get();
            IvParameterSpec iv = mChannel.attr(Attrs.ATTR_IV).get();

            ChatPacket packet = null;
            if (jsonData == null) {
                packet = new ChatPacket.Builder()
                        .putHeader(protocol)
                        .encryptBodyData(key, iv)
                        .build();

            } else {
                packet = new ChatPacket.Builder()
                        .putHeader(protocol)
                        .putData(jsonData.toString().getBytes(Charset.forName("UTF-8")))
                        .putNull()
                        .encryptBodyData(key, iv)
                        .build();
            }

            // Copies the packet bytes into a new unpooled buffer for writing.
            return Unpooled.copiedBuffer(packet.getBinaryData());

        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;

        }
    }

    /**
     * Sends a header-only heartbeat packet, reading the key and IV from the channel on each run so
     * it always uses the current session values.
     */
    static class HeartbeatTask implements Runnable {
        ChannelHandlerContext ctx;

        HeartbeatTask(ChannelHandlerContext ctx) {
            this.ctx = ctx;
        }

        @Override
        public void run() {
            // 3002: heartbeat packet
            ChatPacket packet = new ChatPacket.Builder().putHeader(ChatPacket._NET_HEARTBEAT).build();
            SecretKeySpec key = ctx.channel().attr(Attrs.ATTR_SECRET_KEY).get();
            IvParameterSpec iv = ctx.channel().attr(Attrs.ATTR_IV).get();
            // Unlike request, the whole built packet is wrapped with wrapByAES256 instead of using
            // encryptBodyData.
            ByteBuf buf = ChatCipherUtil.wrapByAES256(key, iv, packet.getBinaryData());
            ctx.writeAndFlush(buf);
            Log.i(TAG, "HEARTBEAT: ping ->");
        }
    }

    /**
     * One instance per bootstrap; it keeps the temporary key and IV between decrypting the
     * public-key packet and sending the AES key packet.
     */
    public static class ChatChannelHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
            super.channelRegistered(ctx);
            Log.i(TAG, "channelRegistered: ");
        }

        @Override
        public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
            super.channelUnregistered(ctx);
            // Clearing the session key and IV makes isPrepare false, so request stops building
            // packets, and a disconnected event is posted.
            ctx.channel().attr(Attrs.ATTR_SECRET_KEY).set(null);
            ctx.channel().attr(Attrs.ATTR_IV).set(null);
            notifyConnectionChanged(false);
            Log.i(TAG, "channelUnregistered: ");
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            super.exceptionCaught(ctx, cause);
        }

        /**
         * Reassigned on each read made before the session key exists and reused when answering the
         * public-key packet.
         */
        private SecretKeySpec tempKey;
        private IvParameterSpec tempIV;

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {

            /*
             * Decrypt packet; before the key exchange a temporary key is used
             */
            ByteBuf rawData = (ByteBuf) msg;
            // Copies the decoded frame into a byte array for decryption.
            byte[] binData = new byte[rawData.capacity()];
            rawData.readBytes(binData);
            ByteBuf data;
            // No session key yet means the key exchange is still pending, so the packet is
            // decrypted with the temporary key and IV; after the exchange every packet uses the
            // session key and IV.
            if (ctx.channel().attr(Attrs.ATTR_SECRET_KEY).get() == null) {
                tempKey = ChatCipherUtil.makeTempKey();
                tempIV = ChatCipherUtil.makeTempIV();
                data = Unpooled.wrappedBuffer(ChatCipherUtil.decrypt_AES256_CBC(tempKey, tempIV, binData));

            } else {
                data = Unpooled.wrappedBuffer(
                        ChatCipherUtil.decrypt_AES256_CBC(
                                ctx.channel().attr(Attrs.ATTR_SECRET_KEY).get(),
                                ctx.channel().attr(Attrs.ATTR_IV).get(),
                                binData
                        )
                );
            }

            // Protocol and result code are both read from the decrypted header.
            int protocol = ChatPacketHelper.getProtocol(data);
            int errorCode = ChatPacketHelper.getResultCode(data);

            /*
             * Handle error packet; the request of the same protocol gets the result code
             */
            if (errorCode > 0) {
                Log.e(TAG, "error protocol = " + protocol + " errCode = " + errorCode);
                handleResponse(ctx, protocol, errorCode, null);
                // Forwards the original msg down the pipeline, as at the end of the method.
                super.channelRead(ctx, msg);
                return;
            }


            /*
             * Handle packet by Protocol
             */
            switch (protocol) {
                // Parses the server's key as a hex-encoded X.509 RSA public key, creates a random
                // session AES key and IV, then sends them in a packet built with that RSA key and
                // encrypted with the temporary key.
                case ChatPacket._NET_PUBKEY: { // server public key
                    byte[] dataBin = ChatPacketHelper.getPublicKeyBinary(data, ChatPacketHelper.getPublicKeySize(data));
                    Log.d("ChatChannelHandler", "messageReceived (line 143): pubKey length = " + dataBin.length);
                    String publicKey = new String(dataBin, Charset.forName("UTF-8"));
                    byte[] byteKey = CommonUtil.hexToByteArray(publicKey);
                    X509EncodedKeySpec X509publicKey = new X509EncodedKeySpec(byteKey);
                    KeyFactory kf = KeyFactory.getInstance("RSA");
                    RSAPublicKey pbk = (RSAPublicKey) kf.generatePublic(X509publicKey);

                    SecretKeySpec secretKey = ChatCipherUtil.makeRandomKey();
                    IvParameterSpec iv = ChatCipherUtil.makeRandomIV();
                    // Storing the key before writing means the next inbound packet is decrypted
                    // with the session key.
                    ctx.channel().attr(Attrs.ATTR_SECRET_KEY).set(secretKey);
                    ctx.channel().attr(Attrs.ATTR_IV).set(iv);
                    byte[] binaryKeyPacket = ChatCipherUtil.makePacket_NET_AESKEY(pbk, secretKey, iv, ChatCipherUtil.TYPE_CHAT);
                    ByteBuf buf = ChatCipherUtil.wrapByAES256(tempKey, tempIV, binaryKeyPacket);
                    ctx.writeAndFlush(buf);
                    Log.d(TAG, "channelRead: 인증시작");
                    break;
                }

                case ChatPacket._NET_MOBILE_TOKEN_REG: // token registered
                    Log.i(TAG, "[토큰 등록 완료]");
                    break;

                // The server asks for login: stored credentials and device details go out as JSON,
                // encrypted with the session key from the public-key step, so this relies on that
                // step having run first.
                case ChatPacket._NET_AUTH: { // authentication requested
                    JsonObject jsonData = new JsonObject();
                    jsonData.addProperty("memberID", (String) Prefs.PREF_USER_ID.get());
                    jsonData.addProperty("password", (String) Prefs.PREF_PASSWORD.get());
                    jsonData.addProperty("deviceType", (String) Prefs.PREF_DEVICE_TYPE.get());
                    jsonData.addProperty("deviceName", (String) Prefs.PREF_DEVICE_NAME.get());
                    jsonData.addProperty("ip", (String) Prefs.PREF_DEVICE_IP_ADDRESS.get());
                    jsonData.addProperty("device_id", (String) Prefs.PREF_DEVICE_ID.get());
                    jsonData.addProperty("lang", (String) Prefs.PREF_LANG.get());
                    jsonData.addProperty("osVersion", (String) Prefs.PREF_OS_VERSION.get());
                    jsonData.addProperty("appVersion", (String) Prefs.PREF_APP_VERSION.get());
                    byte[] binaryAuthPacket = ChatCipherUtil.makePacket_NET_AUTH(jsonData.toString());
                    ctx.writeAndFlush(
                            ChatCipherUtil.wrapByAES256(
                                    ctx.channel().attr(Attrs.ATTR_SECRET_KEY).get(),
                                    ctx.channel().attr(Attrs.ATTR_IV).get(),
                                    binaryAuthPacket
                            )
                    );
                    Log.d(TAG, "channelRead: 인증요청");
                    break;
                }

                // The body is parsed into AuthResult; on success the server number and session id
                // are saved and heartbeats start every 80% of the server's heartbeat value.
                // Example: a heartbeat of 60 gives (int) 48.0 = 48 seconds for both the initial
                // delay and the period.
                case ChatPacket._NET_AUTH_RESULT: // authentication result

                    String response = ChatPacketHelper.getUserData(data);
                    Gson gson = new Gson();
                    AuthResult authResult = gson.fromJson(response, new TypeToken<AuthResult>() {}.getType());
                    boolean authOk = true;

                    if (authResult.isResult()) {
                        Log.d(TAG, "channelRead: 인증성공");
                        Prefs.PREF_SERVER_NUM.set(authResult.getServerNum());
                        Prefs.PREF_SOCKET_SESSION_ID.set(authResult.getSid());
                        ctx.executor().scheduleWithFixedDelay(
                                new HeartbeatTask(ctx),
                                (int)(authResult.getHeartbeat() * 0.8),
                                (int)(authResult.getHeartbeat() * 0.8),
                                TimeUnit.SECONDS
                        );
                    } else {
                        // A password mismatch and any other unlisted error close the channel; the
                        // two password-policy errors post PasswordExpiredEvent and leave the
                        // channel open.
                        int authErrCode = authResult.getErrCode();
                        if (authErrCode == Defs.PWD_MISMATCH) {
                            Log.e(TAG, "channelRead: 패스워드 틀림 : " + authResult.getErrCode());
                            ctx.channel().close();
                            authOk = false;
                        } else if (authErrCode == ChangePasswordFragment.ERR_EXPIRATION_REIOD || authErrCode == ChangePasswordFragment.ERR_NEED_PASS_CHANGE) {
                            Log.e(TAG, "channelRead: 패스워드 정책 오류 : " + authResult.getErrCode());
                            EventBus.getDefault().post(new PasswordExpiredEvent());
                            // The channel stays open for the password change (3053).
                            authOk = false;
                        } else {
                            ctx.channel().close();
                            authOk = false;
                        }
                    }

                    // Counted down on every path, so connect's wait ends as soon as any auth
                    // result arrives, success or failure.
                    ctx.channel().attr(Attrs.ATTR_AUTH_LATCH).get().countDown();
                    Log.d(TAG, "channelRead: 인증결과 " + authOk);

                    // Posts the auth outcome, not channel activity, so subscribers see false after
                    // a policy error even though the channel stays open.
                    notifyConnectionChanged(authOk);
                    break;

                case ChatPacket._NET_HEARTBEAT: // heartbeat
                    Log.i(TAG, "HEARTBEAT: pong <-");
                    break;

                // AES key packets from the server are read and dropped.
                case ChatPacket._NET_AESKEY:
                    break;
                // Every other protocol carries a JSON body; room info and talk log bodies are
                // decompressed first, and errorCode here is never positive because those returned
                // earlier.
                default:{
                    String userData;
                    if( isCompressedPacket(protocol) ) { // 압축 패킷
                        byte[] bytesData = ChatUtil.decompressByteString(
                                ChatPacketHelper.getUserDataToByteArray(data));
                        // new String without a charset uses the platform default charset, unlike
                        // the explicit UTF-8 used elsewhere.
                        userData = new String(bytesData);

                    } else {
                        userData = ChatPacketHelper.getUserData(data);
                    }
                    JsonParser parser = new JsonParser();
                    JsonElement elem = parser.parse(userData);
                    this.handleResponse(ctx, protocol, errorCode, elem);
                }
                break;
            }

            // Passes the original message on down the pipeline after handling.
            super.channelRead(ctx, msg);
        }

        /**
         * Only a registered request with a listener gets the response, and it is then removed, so
         * it is answered at most once; a request without a listener stays in the map. The EventBus
         * event is posted either way, so unrequested responses still reach subscribers.
         */
        void handleResponse(ChannelHandlerContext ctx, int protocol, int errorCode, JsonElement userData) {
            ChatRequest request = ctx.channel().attr(Attrs.ATTR_REQUESTS_SYNC).get().get(protocol);
            if (request != null && request.hasListener()) {
                request.onResponse(protocol, errorCode, userData);
                ctx.channel().attr(Attrs.ATTR_REQUESTS_SYNC).get().remove(protocol);
            }
            EventBus.getDefault().post(new ChatResponseEvent(protocol, errorCode, userData));
        }

        void notifyConnectionChanged(boolean isConnected) {
            EventBus.getDefault().post(new ConnectionEvent(isConnected));
        }

        /**
         * Only these two protocols have compressed bodies.
         */
        boolean isCompressedPacket(int packetId) {
            return packetId == ChatPacket._NET_ROOMINFO ||
                    packetId == ChatPacket._NET_TALKLOG;
        }
    }
}
