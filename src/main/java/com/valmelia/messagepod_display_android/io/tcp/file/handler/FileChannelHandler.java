/*
 * Runs one file transfer over a Netty channel as a client-side protocol state machine: each
 * inbound frame is decrypted, dispatched by its protocol code, and answered with the next request
 * until an end packet closes the channel. A key exchange comes first: frames are decrypted with a
 * temporary key until a server public key arrives, after which a random AES session key and IV are
 * stored on the channel and used for every later packet. After authentication, prepare() reads the
 * service type and file bundle from channel attributes and picks the flow: upload (new or
 * resumed), download, image download or thumbnail. Upload keeps the whole file in memory and sends
 * it in chunks from the offset the server reports; download appends each received chunk to the
 * local file. Progress, start, finish and errors are posted to the EventBus through sendEvent().
 */
package com.valmelia.messagepod_display_android.io.tcp.file.handler;

import android.util.Log;

import com.valmelia.messagepod_display_android.event.FileResponseEvent;
import com.valmelia.messagepod_display_android.io.tcp.Attrs;
import com.valmelia.messagepod_display_android.io.tcp.chat.packet.ChatPacketHelper;
import com.valmelia.messagepod_display_android.io.tcp.file.FileDService;
import com.valmelia.messagepod_display_android.io.tcp.file.FileDWorker;
import com.valmelia.messagepod_display_android.io.tcp.file.FileResponses;
import com.valmelia.messagepod_display_android.io.tcp.file.handler.packet.FilePacket;
import com.valmelia.messagepod_display_android.model.data.file.FAuthResult;
import com.valmelia.messagepod_display_android.model.data.file.FileBundle;
import com.valmelia.messagepod_display_android.model.data.file.FileDownloadBegin;
import com.valmelia.messagepod_display_android.model.data.file.FileDownloading;
import com.valmelia.messagepod_display_android.model.data.file.FileExistUploadFileInfo;
import com.valmelia.messagepod_display_android.model.data.file.FileSessionCreate;
import com.valmelia.messagepod_display_android.model.data.file.FileUploading;
import com.valmelia.messagepod_display_android.storage.Prefs;
import com.valmelia.messagepod_display_android.util.ChatCipherUtil;
import com.valmelia.messagepod_display_android.util.CommonUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.TimeUnit;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds per-transfer state in fields, so one instance must serve exactly one channel and one
 * transfer.
 */
public class FileChannelHandler extends ChannelInboundHandlerAdapter {
    private static final String TAG = FileChannelHandler.class.getSimpleName();

    /**
     * Worker type read from the channel in prepare(); selects both the first request after auth
     * and the event type.
     */
    private int mServiceType;
    /**
     * Progress threshold for throttling events: an event is posted only once the percent passes
     * it, and it is then raised to that percent plus 10.
     */
    private int mPercentage;
    /**
     * Starts as the file message id; for uploads a value above 0 means a resume, and server
     * replies later overwrite it with their session id.
     */
    private int mFileSessionId;
    /**
     * Byte position: for downloads, how much the local file already holds; for uploads, where the
     * next chunk starts, as reported by the server.
     */
    private long mOffset = 0;
    /**
     * Whole upload source file, loaded by prepare(); its length is the total used for upload
     * percentages.
     */
    private byte[] mFileData;
    private byte[] mChunk;
    private FileBundle mBundle;
    /**
     * Opened in append mode only for the download types and closed on end, error or unregister.
     */
    private FileOutputStream fileOutputStream;

    /**
     * Largest chunk sent per upload packet; a 70000-byte file goes out as 31736, 31736 and 6528
     * bytes.
     */
    private static final int UPLOAD_MAX_BUFFER_SIZE = 31736;

    /**
     * Temporary key and IV, made anew for each frame read while no session key is on the channel,
     * and reused to wrap the AES key packet.
     */
    private SecretKeySpec tempKey;
    private IvParameterSpec tempIV;


    public FileChannelHandler() {
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        super.channelRegistered(ctx);
        Log.i(TAG, "channelRegistered: ");
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        super.channelUnregistered(ctx);
        // Closing here releases the partial download file; the bytes already written stay on disk,
        // so a later run resumes from that length through prepare().
        if (fileOutputStream != null) {
            fileOutputStream.close();
            fileOutputStream = null;
        }
        Log.i(TAG, "channelUnregistered: ");
    }

    /**
     * Must run only after auth succeeds, because it depends on channel attributes set by the
     * caller and it opens files; channelRead calls it from the auth-result case.
     */
    private void prepare(Channel channel) throws IOException {
        mServiceType = channel.attr(Attrs.ATTR_WORKER_TYPE).get();
        mBundle = channel.attr(Attrs.ATTR_FILE_BUNDLE).get();
        mFileSessionId = (int) mBundle.getFileMsg().getId();

        switch (mServiceType) {
            case FileDService.UPLOAD:
            {
                // If the source file is missing, mFileData stays null and the upload flow that
                // follows has nothing to size or split.
                File file = new File(mBundle.getSourcePath());
                if (file.exists()) {
                    FileInputStream fileInputStream = new FileInputStream(file.getPath());
                    // The whole file is read in one call into an int-sized array, so the upload is
                    // limited to what fits in one byte array.
                    mFileData = new byte[(int) file.length()];
                    fileInputStream.read(mFileData, 0, mFileData.length);
                    fileInputStream.close();
                }
                break;
            }

            case FileDService.DOWNLOAD:
            case FileDService.DOWNLOAD_IMAGE:
            case FileDService.THUMBNAIL:
            {
                File file = new File(mBundle.getSourcePath());
                // Resume point: File.length() gives 0 when nothing has been downloaded yet, so a
                // fresh download begins at offset 0.
                mOffset = file.length();
                // Append mode keeps earlier partial data, so chunks from the server are added
                // after the mOffset bytes already present.
                fileOutputStream = new FileOutputStream(file, true);
                break;
            }
        }
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        super.exceptionCaught(ctx, cause);
        // The stream is closed before the error event, so the partial file can be reopened for a
        // later retry.
        if (fileOutputStream != null) {
            fileOutputStream.close();
            fileOutputStream = null;
        }
        sendEvent(FilePacket._NET_ERROR);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        ByteBuf byteBuf = (ByteBuf) msg;
        // The frame is copied into a plain array because the cipher helpers take byte arrays.
        byte[] binData = new byte[byteBuf.capacity()];
        byteBuf.readBytes(binData);

        ByteBuf decryptedBuf;
        // No session key yet means the key exchange is still running, so the frame is decrypted
        // with a fresh temporary key and IV.
        if (ctx.channel().attr(Attrs.ATTR_SECRET_KEY).get() == null) {
            tempKey = ChatCipherUtil.makeTempKey();
            tempIV = ChatCipherUtil.makeTempIV();
            decryptedBuf = Unpooled.wrappedBuffer(ChatCipherUtil.decrypt_AES256_CBC(tempKey, tempIV, binData));
        } else {
            decryptedBuf = Unpooled.wrappedBuffer(
                    ChatCipherUtil.decrypt_AES256_CBC(ctx.channel().attr(Attrs.ATTR_SECRET_KEY).get(), ctx.channel().attr(Attrs.ATTR_IV).get(), binData));
        }

        FilePacket packet = null;
        int protocol = ChatPacketHelper.getProtocol(decryptedBuf);
        int errorCode = ChatPacketHelper.getResultCode(decryptedBuf);
        // Any positive result code ends processing here as a network error, whatever the protocol.
        if (errorCode > 0) {
            Log.e(TAG, "error protocol = " + protocol + " errCode = " + errorCode);
            sendEvent(FilePacket._NET_ERROR);
            ReferenceCountUtil.release(msg);
            return;
        }

        switch (protocol) {
            case FilePacket._NET_PUBKEY: {
                //서버 공개키로 세션 AES 키를 암호화해서 보낸다.
                byte[] publicKeyBinary = ChatPacketHelper.getPublicKeyBinary(decryptedBuf,
                        ChatPacketHelper.getPublicKeySize(decryptedBuf));
                Log.d("ChatChannelHandler", "messageReceived (line 143): pubKey length = " + publicKeyBinary.length);
                // The key arrives as hex text in UTF-8 bytes; it is turned back into DER bytes and
                // read as an X.509 RSA public key.
                String publicKeyHex = new String(publicKeyBinary, Charset.forName("UTF-8"));
                RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
                        .generatePublic(new X509EncodedKeySpec(CommonUtil.hexToByteArray(publicKeyHex)));
                SecretKeySpec secretKey = ChatCipherUtil.makeRandomKey();
                IvParameterSpec iv = ChatCipherUtil.makeRandomIV();
                // Stored on the channel before the reply is sent, so the next frame read already
                // decrypts with the session key instead of the temporary one.
                ctx.channel().attr(Attrs.ATTR_SECRET_KEY).set(secretKey);
                ctx.channel().attr(Attrs.ATTR_IV).set(iv);
                byte[] aesKeyPacket = ChatCipherUtil.makePacket_NET_AESKEY(publicKey, secretKey, iv, ChatCipherUtil.TYPE_FILE);
                // The key packet is wrapped with the temporary key, since the session key inside
                // it is not yet shared.
                ctx.writeAndFlush(ChatCipherUtil.wrapByAES256(tempKey, tempIV, aesKeyPacket));
                Log.d(TAG, "channelRead: 인증시작");
                break;
            }
            case FilePacket._NET_AESKEY:
                break;
            case FilePacket._NET_AUTH: {
                // Credentials come from stored preferences and are body-encrypted with the session
                // key set in the public-key case.
                ctx.writeAndFlush(
                        new FilePacket.Builder(FilePacket._NET_AUTH)
                                .putString(Prefs.PREF_SOCKET_SESSION_ID.get())
                                .putInt(Prefs.PREF_SERVER_NUM.get())
                                .putString(Prefs.PREF_ADDRESS.get())
                                .encryptBodyData(ctx.channel().attr(Attrs.ATTR_SECRET_KEY).get(), ctx.channel().attr(Attrs.ATTR_IV).get())
                                .build()
                                .getBuf());
                Log.d(TAG, "channelRead: 인증요청");
                break;
            }
            case FilePacket._NET_HEARTBEAT:
                Log.i(TAG, "HEARTBEAT: pong <-");
                break;
            case FilePacket._NET_AUTH_RESULT: {
                //Send a heartbeat to the server every 80% of the 'heartBeat' seconds.
                FAuthResult authResult = FileResponses.FILE_AUTH.get(decryptedBuf);

                double heartBeat = authResult.heartBeat;
                // The period is cast to whole seconds, e.g. heartBeat 30 gives 24-second intervals
                // and 1 gives 0. The task runs on the channel's event loop.
                ctx.executor().scheduleWithFixedDelay(new HeartbeatTask(ctx), (int)(heartBeat*0.8), (int)(heartBeat*0.8), TimeUnit.SECONDS);
                Log.i(TAG, String.format("[인증완료] %s", authResult.toString()));

                // Transfer state is loaded only now, so packets before auth never touch files.
                prepare(ctx.channel());
                switch (mServiceType) {
                    case FileDService.UPLOAD:
                        //처음 보내는건 새로 보내는 것이고, 두번째 보내는것은 부분 보내는 것임.
                        if (mFileSessionId > 0) {
                            // Resume: asks the server how much of this session it already holds;
                            // the answer arrives as the existing-upload-info case.
                            packet = new FilePacket.Builder(FilePacket._NET_EXIST_UPLOADFILE_INFO)
                                    .putInt((int) mBundle.getRoomId())
                                    .putInt(mFileSessionId)
                                    .encryptBodyData(ctx.channel().attr(Attrs.ATTR_SECRET_KEY).get(), ctx.channel().attr(Attrs.ATTR_IV).get())
                                    .build();

                            Log.i(TAG, "[파일 이어올리기 요청]");
                            break;
                        } else {
                            // New upload: sends the room, total byte count, file name and type to
                            // get a session id.
                            packet = new FilePacket.Builder(FilePacket._NET_FILE_SESSION_CREATE)
                                    .putInt((int) mBundle.getRoomId())
                                    .putLong(mFileData.length)
                                    .putString(mBundle.getFileMsg().getName())
                                    .putInt(mBundle.getType())
                                    .encryptBodyData(ctx.channel().attr(Attrs.ATTR_SECRET_KEY).get(), ctx.channel().attr(Attrs.ATTR_IV).get())
                                    .build();

                            Log.i(TAG, "[FileSessionId 생성 요청]");
                            break;
                        }
                    case FileDService.DOWNLOAD:
                    case FileDService.DOWNLOAD_IMAGE:
                        // Sends mOffset so the server starts after the bytes already in the local
                        // file.
                        packet = new FilePacket.Builder(FilePacket._NET_FILE_DOWNLOAD_BEGIN)
                                .putInt((int) mBundle.getRoomId())
                                .putInt(mFileSessionId)
                                .putLong(mOffset)
                                .putLong(mBundle.getType())
                                .encryptBodyData(ctx.channel().attr(Attrs.ATTR_SECRET_KEY).get(), ctx.channel().attr(Attrs.ATTR_IV).get())
                                .build();

                        Log.i(TAG, "[파일 다운로드 요청]");
                        break;
                    case FileDService.THUMBNAIL:
                        // Thumbnail requests carry no offset, unlike file downloads.
                        packet = new FilePacket.Builder(FilePacket._NET_THUMBNAIL_DOWNLOAD_BEGIN)
                                .putInt((int) mBundle.getRoomId())
                                .putInt(mFileSessionId)
                                .putLong(mBundle.getType())
                                .encryptBodyData(ctx.channel().attr(Attrs.ATTR_SECRET_KEY).get(), ctx.channel().attr(Attrs.ATTR_IV).get())
                                .build();
                        Log.i(TAG, "[섬네일 다운로드 요청]");
                        break;
                }
                // A service type without a case leaves packet null and is reported as a network
                // error.
                if (packet != null) {
                    ctx.writeAndFlush(packet.getBuf());
                } else {
                    sendEvent(FilePacket._NET_ERROR);
                    ReferenceCountUtil.release(msg);
                    return;
                }
                break;
            }
            case FilePacket._NET_FILE_SESSION_CREATE: {
                FileSessionCreate res = FileResponses.FILE_SESSION_CREATE.get(decryptedBuf);
                mFileSessionId = res.fileSessionId;

                Log.i(TAG, String.format("[FileSessionId 생성완료] %d", mFileSessionId));
                // A new session always starts uploading at byte 0.
                ctx.writeAndFlush(
                        new FilePacket.Builder(FilePacket._NET_FILE_UPLOAD_BEGIN)
                                .putInt((int) mBundle.getRoomId())
                                .putInt(mFileSessionId)
                                .putLong(0L)
                                .encryptBodyData(ctx.channel().attr(Attrs.ATTR_SECRET_KEY).get(), ctx.channel().attr(Attrs.ATTR_IV).get())
                                .build()
                                .getBuf());

                Log.d(TAG, res.toString());
                Log.i(TAG, "[파일 업로드 시작]");
                break;
            }
            case FilePacket._NET_EXIST_UPLOADFILE_INFO: {
                FileExistUploadFileInfo info = FileResponses.EXIST_UPLOADFILE_INFO.get(decryptedBuf);
                mFileSessionId = info.fileSessionId;
                // The server's stored size becomes the resume offset for the upload-begin request
                // and the first chunk.
                mOffset = info.currentFileSize;

                ctx.writeAndFlush(
                        new FilePacket.Builder(FilePacket._NET_FILE_UPLOAD_BEGIN)
                                .putInt((int) mBundle.getRoomId())
                                .putInt(mFileSessionId)
                                .putLong(mOffset)
                                .encryptBodyData(ctx.channel().attr(Attrs.ATTR_SECRET_KEY).get(), ctx.channel().attr(Attrs.ATTR_IV).get())
                                .build()
                                .getBuf());

                Log.d(TAG, info.toString());
                Log.i(TAG, "[파일 이어올리기 시작]");
                break;
            }
            case FilePacket._NET_FILE_UPLOAD_BEGIN: {
                //업로드 과정에서 자르는 부분
                mChunk = split(mOffset);
                Log.d(TAG, "YSSEO: chunk length" + mChunk.length);

                FilePacket filePacket = new FilePacket.Builder(FilePacket._NET_FILE_UPLOADING)
                        .putInt(mFileSessionId)
                        .putInt(mChunk.length)
                        .putByteArray(mChunk)
                        .encryptBodyData(ctx.channel().attr(Attrs.ATTR_SECRET_KEY).get(), ctx.channel().attr(Attrs.ATTR_IV).get())
                        .build();

                Log.d("YSSEO", "request size: " + filePacket.getBuf().readableBytes());

                // Percent uses integer division, e.g. offset 31736 of 70000 bytes gives 3173600 /
                // 70000 = 45.
                int percent = 0;
                if (mOffset > 0) {
                    percent = Math.round(mOffset * 100 / mFileData.length);
                }
                ctx.writeAndFlush(filePacket.getBuf());
                Log.i(TAG, String.format("[파일 업로드 중...%d]", percent));
                break;
            }
            case FilePacket._NET_FILE_UPLOADING: {
                FileUploading response = FileResponses.FILE_UPLOADING.get(decryptedBuf);
                mFileSessionId = response.fileSessionId;
                // The server's current position decides the next chunk, so chunk boundaries follow
                // what the server reports as received.
                mOffset = response.currentPos;

                mChunk = split(mOffset);

                //반환할 것을 정한다.
                FilePacket filePacket;
                // An empty chunk means the offset reached the file length, so the upload is ended
                // instead.
                if (mChunk.length == 0) {
                    filePacket = new FilePacket.Builder(FilePacket._NET_FILE_UPLOAD_END)
                            .putInt(mFileSessionId)
                            .encryptBodyData(ctx.channel().attr(Attrs.ATTR_SECRET_KEY).get(), ctx.channel().attr(Attrs.ATTR_IV).get())
                            .build();
                } else {
                    filePacket = new FilePacket.Builder(FilePacket._NET_FILE_UPLOADING)
                            .putInt(mFileSessionId)
                            .putInt(mChunk.length)
                            .putByteArray(mChunk)
                            .encryptBodyData(ctx.channel().attr(Attrs.ATTR_SECRET_KEY).get(), ctx.channel().attr(Attrs.ATTR_IV).get())
                            .build();

                    //퍼센테이지를 구한다.
                    int percent = Math.round(mOffset * 100 / mFileData.length);
                    // Same integer arithmetic as in the upload-begin case, e.g. 63472 of 70000
                    // bytes logs 90.
                    Log.i(TAG, String.format("[파일 업로드 중...%d]", percent));
                }

                ctx.writeAndFlush(filePacket.getBuf());

                break;
            }
            case FilePacket._NET_FILE_UPLOAD_END: {
                //여기 오면 파일이 잘 전송된 것이다.
                mBundle.getFileMsg().replaceId(mFileSessionId);

                // The file message now carries the server session id in place of its earlier id.
                Log.i(TAG, "[파일 업로드 완료]");
                ctx.close();
                break;
            }
            case FilePacket._NET_FILE_DOWNLOAD_BEGIN:
            case FilePacket._NET_THUMBNAIL_DOWNLOAD_BEGIN: {
                FileDownloadBegin response = FileResponses.FILE_DOWNLOAD_BEGIN.get(decryptedBuf);
                mFileSessionId = response.fileSessionId;
                // The server-given names and total size are kept on the bundle; the total size is
                // the divisor for download percentages.
                mBundle.setSaveName(response.fileSaveName);
                mBundle.setOriginName(response.fileOriginName);
                mBundle.setTotalSize(response.fileTotalSize);

                // Downloading is pull-based: each chunk is asked for with a downloading request
                // carrying only the session id.
                ctx.writeAndFlush(
                        new FilePacket.Builder(FilePacket._NET_FILE_DOWNLOADING)
                                .putInt(mFileSessionId)
                                .encryptBodyData(ctx.channel().attr(Attrs.ATTR_SECRET_KEY).get(), ctx.channel().attr(Attrs.ATTR_IV).get())
                                .build()
                                .getBuf());

                Log.i(TAG, "[파일 다운로드 시작]");
                break;
            }
            case FilePacket._NET_FILE_DOWNLOADING: {
                FileDownloading response = FileResponses.FILE_DOWNLOADING.get(decryptedBuf);
                // Only dataSize bytes of the received array are written.
                fileOutputStream.write(response.binary, 0, response.dataSize);
                // The offset is taken from the file's size, which includes any bytes from an
                // earlier partial download.
                mOffset = fileOutputStream.getChannel().size();

                ctx.writeAndFlush(
                        new FilePacket.Builder(FilePacket._NET_FILE_DOWNLOADING)
                                .putInt(mFileSessionId)
                                .encryptBodyData(ctx.channel().attr(Attrs.ATTR_SECRET_KEY).get(), ctx.channel().attr(Attrs.ATTR_IV).get())
                                .build()
                                .getBuf());

                // e.g. 50000 of 200000 bytes gives 25.
                int percent = Math.round(100 * mOffset / mBundle.getTotalSize());
                Log.i(TAG, String.format("[파일 다운로드 중...%d]", percent));
                break;
            }
            case FilePacket._NET_FILE_DOWNLOAD_END: {
                // Nulled after closing so the unregister and error handlers do not close it a
                // second time.
                fileOutputStream.close();
                fileOutputStream = null;

                Log.i(TAG, "[파일 다운로드 종료]");
                ctx.close();
                break;
            }
        }
        // Runs for every protocol handled above; sendEvent decides which of them post anything.
        sendEvent(protocol);

        ReferenceCountUtil.release(msg);
    }

    /**
     * Maps a protocol to a FileResponseEvent for the bundle and service type; protocols without a
     * case, such as heartbeat or thumbnail begin, post nothing.
     */
    private void sendEvent(int protocol) {
        // Before auth the bundle is not loaded, so errors raised that early post no event.
        if (mBundle == null) {
            return;
        }
        FileResponseEvent event = new FileResponseEvent();
        event.bundle = mBundle;
        event.type = mServiceType;

        // status: 0 begin, 1 in progress, 2 finished, 3 error
        switch (protocol) {
            case FilePacket._NET_ERROR:
                event.status = FileDWorker.CANCEL;
                break;
            case FilePacket._NET_FILE_DOWNLOADING: {
                event.status = FileDWorker.PROGRESS;

                // The download event carries this percent on every chunk, e.g. 150000 of 200000
                // gives 75; the threshold is raised as for uploads.
                int percent = Math.round(100 * mOffset / mBundle.getTotalSize());
                if (mPercentage < percent) {
                    mPercentage = percent + 10;
                }
                event.progress = percent;
                break;
            }
            case FilePacket._NET_FILE_DOWNLOAD_END: {
                event.status = FileDWorker.FINISH;
                break;
            }
            case FilePacket._NET_FILE_UPLOAD_BEGIN:
            case FilePacket._NET_FILE_DOWNLOAD_BEGIN: {
                event.status = FileDWorker.START;
                break;
            }
            case FilePacket._NET_FILE_UPLOADING: {
                event.status = FileDWorker.PROGRESS;

                // Upload progress is throttled: with threshold 0, 45 percent posts and sets it to
                // 55, then 50 posts nothing and 90 posts and sets it to 100.
                int percent = Math.round(100 * mOffset / mFileData.length);
                if (mPercentage < percent) {
                    mPercentage = percent + 10;
                    event.progress = percent;
                } else {
                    return;
                }
                break;
            }
            case FilePacket._NET_FILE_UPLOAD_END: {
                event.status = FileDWorker.FINISH;
                break;
            }
            default:
                return;
        }

        EventBus.getDefault().post(event);
    }

    /**
     * Returns the bytes of mFileData from offset, up to UPLOAD_MAX_BUFFER_SIZE; at the end of the
     * data it returns an empty array, which the uploading case treats as done.
     */
    private byte[] split(long offset) {
        long size = UPLOAD_MAX_BUFFER_SIZE;
        // The last chunk is the remainder, e.g. a 70000-byte file at offset 63472 gives 6528
        // bytes.
        if (mFileData.length - offset < UPLOAD_MAX_BUFFER_SIZE) {
            size = mFileData.length - offset;
        }
        Log.d("FileUploadHandler", "split (line 116): mFileData.length = " + mFileData.length + " size = " + size);
        // The copy has exactly size bytes, so the array length is the chunk length put in the
        // packet.
        return Unpooled.copiedBuffer(mFileData, (int) offset, (int) size).array();
    }

    /**
     * Sends a body-less heartbeat packet on the schedule set after auth; it uses the session key
     * attributes, so it only works once the key exchange has set them.
     */
    static class HeartbeatTask implements Runnable {
        ChannelHandlerContext ctx;
        HeartbeatTask(ChannelHandlerContext ctx) {
            this.ctx = ctx;
        }
        @Override
        public void run() {
            FilePacket packet = new FilePacket.Builder(FilePacket._NET_HEARTBEAT)
                    .build();
            // The whole packet is wrapped with the session key rather than body-encrypted, since
            // it has no body.
            ByteBuf wrapped = ChatCipherUtil.wrapByAES256(ctx.channel().attr(Attrs.ATTR_SECRET_KEY).get(), ctx.channel().attr(Attrs.ATTR_IV).get(), packet.getBuf().array());
            ctx.writeAndFlush(wrapped);
            Log.d(TAG, "HEARTBEAT: ping ->");
        }
    }

}
