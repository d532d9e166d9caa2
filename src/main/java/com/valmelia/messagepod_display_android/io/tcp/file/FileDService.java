/*
 * Queues file transfer jobs on executors and tracks each pending or running job by its file
 * message id, so a repeated request for an id already in the map is ignored and a job can be
 * cancelled. Each public request builds a worker on the shared bootstrap. runTask picks an
 * executor by service type and stores the returned Future. Workers report their progress through
 * EventBus, and onMessage turns DOWNLOAD reports into row updates and drops the id on FINISH or
 * CANCEL. A worker holds its thread until its channel closes, so the single-thread uploader and
 * downloader run one transfer at a time.
 */
package com.valmelia.messagepod_display_android.io.tcp.file;

import android.util.Log;

import com.valmelia.messagepod_display_android.db.DatabaseHelper;
import com.valmelia.messagepod_display_android.db.chat.ChatMsgDB;
import com.valmelia.messagepod_display_android.event.FileResponseEvent;
import com.valmelia.messagepod_display_android.model.data.chat.FileMsg;
import com.valmelia.messagepod_display_android.model.data.file.FileBundle;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Singleton dispatcher for file jobs. It registers on EventBus so DOWNLOAD result events update
 * the database and finished or cancelled jobs clear their map entries.
 */
public class FileDService {
    private static final String TAG = FileDService.class.getSimpleName();
    /**
     * Service types. runTask switches on them to choose an executor, and they travel as the event
     * type so onMessage can tell plain downloads from other jobs.
     */
    public static final int UPLOAD = 10;
    public static final int DOWNLOAD = 20;
    public static final int DOWNLOAD_IMAGE = 21;
    public static final int THUMBNAIL = 30;

    private static FileDService INSTANCE;
    private Bootstrap bootstrap;
    /**
     * Both are single threads, so queued uploads run one after another, and so do non-direct
     * downloads.
     */
    private ExecutorService uploader = Executors.newSingleThreadExecutor();
    private ExecutorService downloader = Executors.newSingleThreadExecutor();
    /**
     * Four threads shared by direct downloads, image downloads and thumbnails. Each job starts
     * after a 500 ms delay.
     */
    private ScheduledExecutorService directDownloader = Executors.newScheduledThreadPool(4);
    /**
     * Maps a file message id to its job's Future. An entry stays from submission until a FINISH or
     * CANCEL event or cancelDownload removes it.
     */
    private HashMap<Long, Future> workerHashMap = new HashMap<>();
    /**
     * Running totals of puts and removes, used only in log lines.
     */
    int inCount = 0;
    int outCount = 0;

    public FileDService() {
        // Registering here lets onMessage receive every FileResponseEvent posted by the workers
        // and by the cancel methods.
        EventBus.getDefault().register(this);
    }

    public static FileDService getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new FileDService();
        }
        return INSTANCE;
    }

    /**
     * Built once and shared by every worker; each worker sets its own handler and remote address
     * on its own clone of it before connecting.
     */
    private Bootstrap getBootstrap() {
        if(bootstrap == null) {
            bootstrap = new Bootstrap();
            // A connect that does not complete within 3000 ms fails, and the worker turns that
            // failure into a CANCEL event. Setting TCP_NODELAY to false leaves Nagle's algorithm
            // on.
            bootstrap.group(new NioEventLoopGroup())
                    .option(ChannelOption.ALLOCATOR, UnpooledByteBufAllocator.DEFAULT)
                    .option(ChannelOption.TCP_NODELAY, false)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 3000)
                    .channel(NioSocketChannel.class);
        }
        return bootstrap;
    }

    public void upload(FileBundle bundle) {
        runTask(new UploadFileDWorker(getBootstrap(), UPLOAD, bundle), false);
    }

    public void downloadThumbnail(FileBundle bundle) {
        runTask(new DownloadFileDWorker(getBootstrap(), THUMBNAIL, bundle), false);
    }

    public void download(FileBundle bundle) {
        download(bundle, false);
    }

    public void download(FileBundle bundle, boolean direct) {
        // With direct false, the job queues behind other downloads on the single downloader
        // thread. With true, it starts on the scheduled pool after 500 ms.
        runTask(new DownloadFileDWorker(getBootstrap(), DOWNLOAD, bundle), direct);
    }

    public void downloadImage(FileBundle bundle) {
        runTask(new DownloadFileDWorker(getBootstrap(), DOWNLOAD_IMAGE, bundle), true);
    }

    public void cancelAll() {
        // Entries are not removed here. cancel(true) interrupts a running worker while it waits
        // for its channel to close, and the CANCEL event that worker posts removes the id in
        // onMessage.
        Iterator<Future> fileDWorkerIterator = workerHashMap.values().iterator();
        while (fileDWorkerIterator.hasNext()) {
            Future f = fileDWorkerIterator.next();
            if (!f.isDone()) {
                f.cancel(true);
            }
        }
    }

    /**
     * The bundle is built only to match the id and fill the event. The map entry is not removed
     * here; onMessage removes it on the CANCEL event.
     */
    public void cancelUpload(FileMsg fileMsg, String userChatPk) {
        FileBundle bundle = new FileBundle.Builder()
                .addUserChatPk(userChatPk)
                .addFileMsg(fileMsg)
                .build();
        for (long id : workerHashMap.keySet()) {
            if (bundle.getFileMsg().getId() == id) {
                // cancel(true) interrupts the worker, which then posts its own CANCEL event from
                // its catch block as well.
                workerHashMap.get(id).cancel(true);
                FileResponseEvent fileResponseEvent = new FileResponseEvent();
                fileResponseEvent.bundle = bundle;
                fileResponseEvent.type = UPLOAD;
                fileResponseEvent.status = FileDWorker.CANCEL;
                EventBus.getDefault().post(fileResponseEvent);
                break;
            }
        }
    }

    /**
     * True from submission until removal. Only FINISH or CANCEL events or cancelDownload remove
     * ids.
     */
    public boolean isWorking(long fileId) {
        return workerHashMap.containsKey(fileId);
    }

    public synchronized void cancelDownload(FileBundle bundle) {
        for (long id : workerHashMap.keySet()) {
            if (id == bundle.getFileMsg().getId()) {
                // Unlike cancelUpload, this removes the entry at once. Breaking right after the
                // remove stops iterating a key set that has just changed, which would otherwise
                // throw ConcurrentModificationException on the next step.
                workerHashMap.remove(id).cancel(true);
                FileResponseEvent fileResponseEvent = new FileResponseEvent();
                fileResponseEvent.type = DOWNLOAD;
                fileResponseEvent.status = FileDWorker.CANCEL;
                fileResponseEvent.bundle = bundle;
                EventBus.getDefault().post(fileResponseEvent);
                break;
            }
        }
    }

    public void releaseService() {
        Log.i(TAG, "releaseService: ");
        cancelAll();
    }

    private void runTask(FileDWorker job, boolean direct) {
        // A job whose id is already in the map is dropped. This covers upload and download jobs
        // alike, since both are keyed by the file message id.
        if (workerHashMap.containsKey(job.getId())) {
            return;
        }
        // A service type with no matching case submits nothing and records nothing.
        switch (job.serviceType) {
            case DOWNLOAD:
            case DOWNLOAD_IMAGE: {
                if (direct) {
                    ScheduledFuture future = directDownloader.schedule(job, 500, TimeUnit.MILLISECONDS);
                    putWorkerId(job.getId(), future);
                } else {
                    Future future = downloader.submit(job);
                    putWorkerId(job.getId(), future);
                }
                break;
            }
            case THUMBNAIL: {
                ScheduledFuture future = directDownloader.schedule(job, 500, TimeUnit.MILLISECONDS);
                putWorkerId(job.getId(), future);
                break;
            }
            case UPLOAD: {
                Future future = uploader.submit(job);
                putWorkerId(job.getId(), future);
                break;
            }
        }
    }

    /**
     * ASYNC keeps database writes off the posting thread. Only DOWNLOAD events change the row;
     * START sets status 1, FINISH 0, CANCEL -1. FINISH and CANCEL of any type remove the id.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessage(FileResponseEvent fileResponseEvent) {
        Log.i(TAG, String.format("onMessage: %s", fileResponseEvent.toString()));
        if (fileResponseEvent.type == DOWNLOAD) {
            switch (fileResponseEvent.status) {
                case FileDWorker.START: {
                    DatabaseHelper.getDatabase().chatMsgDao().changeStatusByChatId(fileResponseEvent.bundle.getChatId(), ChatMsgDB.STATUS_LOADING);
                    break;
                }
                case FileDWorker.PROGRESS: {
                    // Copies the event's progress value into the row. The map is left unchanged
                    // until FINISH or CANCEL.
                    DatabaseHelper.getDatabase().chatMsgDao().updateProgressByChatId(fileResponseEvent.bundle.getChatId(), fileResponseEvent.progress);
                    break;
                }
                case FileDWorker.FINISH: {
                    DatabaseHelper.getDatabase().chatMsgDao().changeStatusByChatId(fileResponseEvent.bundle.getChatId(), ChatMsgDB.STATUS_NORMAL);
                    removeWorkerId(fileResponseEvent.bundle.getFileMsg().getId());
                    break;
                }
                case FileDWorker.CANCEL: {
                    DatabaseHelper.getDatabase().chatMsgDao().changeStatusByChatId(fileResponseEvent.bundle.getChatId(), ChatMsgDB.STATUS_FAILED);
                    removeWorkerId(fileResponseEvent.bundle.getFileMsg().getId());
                    break;
                }
            }
        } else if (fileResponseEvent.status == FileDWorker.FINISH || fileResponseEvent.status == FileDWorker.CANCEL) {
            removeWorkerId(fileResponseEvent.bundle.getFileMsg().getId());
        }
    }

    /**
     * Synchronized so puts from callers and removes from the async event thread don't interleave.
     * The fileId parameter holds the file message id.
     */
    private synchronized void putWorkerId(long fileId, Future future) {
        inCount++;
        workerHashMap.put(fileId, future);
        Log.d(TAG, "putWorkerId: " + workerHashMap.size() + " inCount: " + inCount);
    }

    private synchronized void removeWorkerId(long fileId) {
        outCount++;
        workerHashMap.remove(fileId);
        Log.d(TAG, "removeWorkerId: " + workerHashMap.size() + " outCount: " + outCount);
    }
}
