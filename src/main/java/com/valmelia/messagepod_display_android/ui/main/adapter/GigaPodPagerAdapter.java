/*
 * Shows a list of GigaPodDB items as pager pages, choosing an image, video, audio or fallback page
 * from each item's file name through ChatUtil.getFileType. Media pages first look for the file in
 * the cache and use it only if its length matches the item's recorded size. Otherwise they enqueue
 * a FileDownloadWorker and observe that work's status, filling the page once it reports SUCCEEDED.
 * Images go through ImageLoaderHelper into a KenBurnsView, while audio and video attach the player
 * given by the base adapter and, when autoplay applies, prepare it from the cached file. Media
 * holders keep their download LiveData and observer so the next bind can detach them through
 * stopWaiting, and setDataList replaces the list through a DiffUtil pass keyed on item id.
 */
package com.valmelia.messagepod_display_android.ui.main.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkInfo;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.valmelia.messagepod_display_android.R;
import com.valmelia.messagepod_display_android.application.Defs;
import com.valmelia.messagepod_display_android.db.gigapod.GigaPodDB;
import com.valmelia.messagepod_display_android.io.http.gigapod.FileDownloadWorker;
import com.valmelia.messagepod_display_android.storage.Caches;
import com.valmelia.messagepod_display_android.storage.Prefs;
import com.valmelia.messagepod_display_android.ui.custom.kenburnsview.KenBurnsView;
import com.valmelia.messagepod_display_android.util.ChatUtil;
import com.valmelia.messagepod_display_android.util.ImageLoaderHelper;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.List;

public class GigaPodPagerAdapter extends PagerAdapterAbstract<GigaPodDB> {
    private static final String TAG = "GigaPodPagerAdapter";

    /**
     * View type codes returned by getItemViewType and switched on by onCreateViewHolder and
     * onBindViewHolder; any code other than the first three, VIEW_TYPE_UNKNOWN included, gets the
     * fallback layout.
     */
    public static final int VIEW_TYPE_IMAGE = 0;
    public static final int VIEW_TYPE_VIDEO = 1;
    public static final int VIEW_TYPE_AUDIO = 2;
    public static final int VIEW_TYPE_UNKNOWN = 100;

    public GigaPodPagerAdapter(Context context, LifecycleOwner lifecycleOwner) {
        super(context, lifecycleOwner);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        // onBindViewHolder casts the holder according to the same view type, so a new type needs a
        // matching case in both switches or the cast there fails.
        switch (viewType) {
            case VIEW_TYPE_IMAGE:
                // Image
                itemView = LayoutInflater.from(getContext()).inflate(R.layout.layout_image_item, parent, false);
                return new ImageViewHolder(itemView);

            case VIEW_TYPE_VIDEO:
                // Video
                itemView = LayoutInflater.from(getContext()).inflate(R.layout.layout_video_item, parent, false);
                return new VideoViewHolder(itemView);

            case VIEW_TYPE_AUDIO:
                // Audio
                itemView = LayoutInflater.from(getContext()).inflate(R.layout.layout_audio_item, parent, false);
                return new AudioViewHolder(itemView);

            // The default branch takes VIEW_TYPE_UNKNOWN and any other code, so inflation always
            // yields a holder even for an unexpected type.
            default:
                // Unknown
                itemView = LayoutInflater.from(getContext()).inflate(R.layout.layout_unknown_item, parent, false);
                return new UnknownViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Log.d(TAG, "onBindViewHolder position: " + position + " curPosition: " + mCurPos + " itemType: " + holder.getItemViewType());
        GigaPodDB gigaPodDB = mDataList.get(position);
        // The holder's view type, not the item, picks the branch; both come from the same
        // position, so they agree as long as the list did not change in between. Unknown holders
        // have no case here and keep the text of their inflated layout.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_IMAGE:
                ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
                imageViewHolder.bind(getContext(), gigaPodDB, mListener, mScaleType, getLifeCycleOwner());
                break;

            case VIEW_TYPE_VIDEO:
                VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
                // Video and audio pages get a player from getMediaPlayer and an autoplay flag from
                // shouldAutoPlay for this position; the holder prepares playback only when that
                // flag is true.
                videoViewHolder.bind(getContext(), gigaPodDB, mListener, shouldAutoPlay(position), getMediaPlayer(getContext()), getLifeCycleOwner());
                break;

            case VIEW_TYPE_AUDIO:
                AudioViewHolder audioViewHolder = (AudioViewHolder) holder;
                audioViewHolder.bind(getContext(), gigaPodDB, mListener, shouldAutoPlay(position), getMediaPlayer(getContext()), mTextColor, getLifeCycleOwner());
                break;
        }
    }

    /**
     * A holder bound again no longer shows what an earlier item's download brings.
     */
    static void stopWaiting(LiveData<WorkInfo> download, Observer<WorkInfo> observer) {
        // Removing the observer does not cancel the work, so a started download keeps running and
        // still fills the cache; only the holder stops reacting to it. Removing an observer
        // LiveData no longer has does nothing, which matters because download keeps its old value
        // after a bind that hits the cache.
        if (download != null) {
            download.removeObserver(observer);
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Apart from the base behaviour this only logs; an observed download is not detached here
        // but on the holder's next bind.
        Log.d(TAG, "onViewDetachedFromWindow: " + holder.getAdapterPosition());
    }

    @Override
    public int getItemViewType(int position) {
        // Returns VIEW_TYPE_UNKNOWN for an empty list, a null item, or a file type other than
        // image, video or audio. The type comes from the file name alone, so a name that ChatUtil
        // classifies as VIDEO yields VIEW_TYPE_VIDEO whatever the download later holds.
        if (!mDataList.isEmpty()) {
            GigaPodDB gigaPodDB = mDataList.get(position);
            if (gigaPodDB != null) {
                Defs.FILE_TYPE fileType = ChatUtil.getFileType(gigaPodDB.getFileName());
                switch (fileType) {
                    case IMAGE:
                        return VIEW_TYPE_IMAGE;
                    case VIDEO:
                        return VIEW_TYPE_VIDEO;
                    case AUDIO:
                        return VIEW_TYPE_AUDIO;
                }
            }
        }

        return VIEW_TYPE_UNKNOWN;
    }

    public void setDataList(List<GigaPodDB> newList) {
        // The diff has to be computed before the list is cleared: DiffCallback keeps a reference
        // to mDataList itself as its old list, so clearing first would make it compare against an
        // empty list.
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new GigaPodPagerAdapter.DiffCallback(mDataList, newList));

        mDataList.clear();
        mDataList.addAll(newList);

        // Dispatching only after the contents are swapped means that, when the notifications
        // trigger rebinding, onBindViewHolder already reads the new items; only inserted, removed,
        // moved or changed pages are touched.
        diffResult.dispatchUpdatesTo(this);
    }

    /**
     * Matches old and new items by itemId, then decides by GigaPodDB.equals whether a matched page
     * must rebind; an item that keeps its id but is not equal is reported as changed.
     */
    static class DiffCallback extends DiffUtil.Callback {

        private final List<GigaPodDB> oldList;
        private final List<GigaPodDB> newList;

        public DiffCallback(List<GigaPodDB> oldList, List<GigaPodDB> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Ids are compared with equals, so two distinct GigaPodDB objects carrying the same
            // itemId count as the same page, which lets DiffUtil report moves instead of remove
            // plus insert.
            return oldList.get(oldItemPosition).getItemId().equals(newList.get(newItemPosition).getItemId());
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
        }
    }

    static class UnknownViewHolder extends RecyclerView.ViewHolder {
        TextView tvMsg;

        public UnknownViewHolder(@NonNull View itemView) {
            super(itemView);

            tvMsg = itemView.findViewById(R.id.layout_paging_item_tv_message);
        }
    }

    /**
     * Plays an audio item through a PlayerView and shows its file name as the title; the title and
     * its colour are set on every bind, even while the file is still downloading.
     */
    static class AudioViewHolder extends RecyclerView.ViewHolder {
        ProgressBar pbLoading;
        PlayerView vPlayer;

        TextView tvTitle;

        /**
         * The download this holder waits for; a new bind stops waiting for it.
         */
        LiveData<WorkInfo> download;
        /**
         * Kept with download so stopWaiting can remove exactly this observer; both are set
         * together when a download starts and stay as they were when a bind finds the file cached.
         */
        Observer<WorkInfo> downloadObserver;

        public AudioViewHolder(@NonNull View itemView) {
            super(itemView);

            vPlayer = itemView.findViewById(R.id.layout_paging_item_audio);
            pbLoading = itemView.findViewById(R.id.progress);

            tvTitle = itemView.findViewById(R.id.layout_paging_item_title);
        }

        public void bind(Context context, GigaPodDB gigaPodDB, OnPagerAdapterListener listener, boolean autoPlay, SimpleExoPlayer player, int textColor, LifecycleOwner lifecycleOwner) {
            // The old observer captured this holder's views and the earlier player and autoplay
            // flag; left in place, a late SUCCEEDED would attach or start playback for an item no
            // longer shown here.
            stopWaiting(download, downloadObserver);
            tvTitle.setText(gigaPodDB.getFileName());
            tvTitle.setTextColor(textColor);

            final File tempFile = Caches.FILE.prepareCacheFile(gigaPodDB.getFileName());
            // The cached copy counts only when its length equals the size recorded for the item: a
            // file of 524288 bytes for an item of 1048576 bytes is treated as incomplete and
            // downloaded again.
            if (tempFile.exists() && tempFile.length() == gigaPodDB.getFileSizeLong()) {
                // Available
                pbLoading.setVisibility(View.GONE);

                vPlayer.setPlayer(player);
                vPlayer.setUseController(true);
                vPlayer.setControllerAutoShow(false);
                // A timeout of 0 keeps the controller visible until hidden, auto-show is off so
                // the start of playback does not pop it up, and hideController clears any
                // controller still showing in this recycled view.
                vPlayer.setControllerShowTimeoutMs(0);
                vPlayer.hideController();

                // Without autoplay the player is only attached to the view; this bind prepares
                // nothing.
                if (autoPlay) {
                    prepareAndPlay(context, player, tempFile, listener);
                }
            } else {
                pbLoading.setVisibility(View.VISIBLE);

                // Each bind that misses the cache builds and enqueues a new one-time request, so
                // binding the same uncached item twice starts two downloads. The worker receives
                // the server from preferences plus the item id and file name.
                OneTimeWorkRequest fileDownloadWorker = new OneTimeWorkRequest.Builder(FileDownloadWorker.class)
                        .setInputData(
                                new Data.Builder()
                                        .putString("server", (String) Prefs.PREF_GIGAPOD_SERVER.get())
                                        .putString("itemId", gigaPodDB.getItemId())
                                        .putString("fileName", gigaPodDB.getFileName())
                                        .build()
                        )
                        .build();
                // The status is observed before enqueueing so no state change is missed. The
                // observer is tied to lifecycleOwner and stops when it is destroyed, or when this
                // holder is bound again.
                download = WorkManager.getInstance().getWorkInfoByIdLiveData(fileDownloadWorker.getId());
                download.observe(lifecycleOwner, downloadObserver = new Observer<WorkInfo>() {
                            @Override
                            public void onChanged(WorkInfo workStatus) {
                                if (workStatus != null) {
                                    // Only SUCCEEDED is handled; ENQUEUED, RUNNING, FAILED and the
                                    // other states change nothing, so the progress bar stays
                                    // visible in those cases. Playback then reads tempFile, the
                                    // path computed before enqueueing.
                                    switch (workStatus.getState()) {
                                        case SUCCEEDED:
                                            pbLoading.setVisibility(View.GONE);

                                            vPlayer.setPlayer(player);
                                            vPlayer.setUseController(true);
                                            vPlayer.setControllerAutoShow(false);
                                            vPlayer.setControllerShowTimeoutMs(0);
                                            vPlayer.hideController();

                                            if (autoPlay) {
                                                prepareAndPlay(context, player, tempFile, listener);
                                            }
                                            break;
                                    }
                                }
                            }
                        });
                WorkManager.getInstance().enqueue(fileDownloadWorker);
            }
        }

        /**
         * Builds a progressive source for the local file through a default data source factory
         * whose user agent uses the package name, and sets play-when-ready before prepare so
         * playback starts once enough is buffered.
         */
        void prepareAndPlay(Context context, SimpleExoPlayer player, File sourceFile, OnPagerAdapterListener listener) {
            DefaultDataSourceFactory factory = new DefaultDataSourceFactory(
                    context,
                    Util.getUserAgent(context, context.getPackageName())
            );
            ProgressiveMediaSource source = new ProgressiveMediaSource.Factory(factory).createMediaSource(Uri.fromFile(sourceFile));
            player.setPlayWhenReady(true);
            player.prepare(source);
        }
    }

    /**
     * Same cache-or-download flow as the audio page but without a title; it also stores the
     * listener from its latest bind in a field.
     */
    static class VideoViewHolder extends RecyclerView.ViewHolder {
        ProgressBar pbLoading;
        PlayerView vPlayer;

        OnPagerAdapterListener listener;

        LiveData<WorkInfo> download;
        Observer<WorkInfo> downloadObserver;

        public VideoViewHolder(@NonNull View itemView) {
            super(itemView);

            vPlayer = itemView.findViewById(R.id.layout_paging_item_video);
            pbLoading = itemView.findViewById(R.id.progress);
        }

        public void bind(Context context, GigaPodDB gigaPodDB, OnPagerAdapterListener listener, boolean shouldAutoPlay, SimpleExoPlayer player, LifecycleOwner lifecycleOwner) {
            // As with audio, the previous item's observer goes first so its download cannot attach
            // the player to this view after it has been rebound.
            stopWaiting(download, downloadObserver);
            this.listener = listener;

            final File tempFile = Caches.FILE.prepareCacheFile(gigaPodDB.getFileName());
            if (tempFile.exists() && tempFile.length() == gigaPodDB.getFileSizeLong()) {
                // Available
                pbLoading.setVisibility(View.GONE);

                vPlayer.setPlayer(player);
                vPlayer.setUseController(true);
                vPlayer.setControllerAutoShow(false);
                vPlayer.setControllerShowTimeoutMs(0);
                vPlayer.hideController();

                if (shouldAutoPlay) {
                    prepareAndPlay(context, player, tempFile, listener);
                }
            } else {
                pbLoading.setVisibility(View.VISIBLE);

                OneTimeWorkRequest fileDownloadWorker = new OneTimeWorkRequest.Builder(FileDownloadWorker.class)
                        .setInputData(
                                new Data.Builder()
                                        .putString("server", (String) Prefs.PREF_GIGAPOD_SERVER.get())
                                        .putString("itemId", gigaPodDB.getItemId())
                                        .putString("fileName", gigaPodDB.getFileName())
                                        .build()
                        )
                        .build();
                download = WorkManager.getInstance().getWorkInfoByIdLiveData(fileDownloadWorker.getId());
                download.observe(lifecycleOwner, downloadObserver = new Observer<WorkInfo>() {
                            @Override
                            public void onChanged(WorkInfo workStatus) {
                                if (workStatus != null) {
                                    switch (workStatus.getState()) {
                                        // The video is read from tempFile, the cache path chosen
                                        // before enqueueing; the worker's output data is not
                                        // consulted here, unlike on the image page.
                                        case SUCCEEDED:
                                            pbLoading.setVisibility(View.GONE);

                                            vPlayer.setPlayer(player);
                                            vPlayer.setUseController(true);
                                            vPlayer.setControllerAutoShow(false);
                                            vPlayer.setControllerShowTimeoutMs(0);
                                            vPlayer.hideController();

                                            if (shouldAutoPlay) {
                                                prepareAndPlay(context, player, tempFile, listener);
                                            }
                                            break;
                                    }
                                }
                            }
                        });
                WorkManager.getInstance().enqueue(fileDownloadWorker);
            }
        }

        void prepareAndPlay(Context context, SimpleExoPlayer player, File sourceFile, OnPagerAdapterListener listener) {
            DefaultDataSourceFactory factory = new DefaultDataSourceFactory(
                    context,
                    Util.getUserAgent(context, context.getPackageName())
            );
            ProgressiveMediaSource source = new ProgressiveMediaSource.Factory(factory).createMediaSource(Uri.fromFile(sourceFile));
            Log.d("Video Player", "prepare source: " + sourceFile.getPath());
            player.setPlayWhenReady(true);
            player.prepare(source);
        }
    }

    /**
     * Shows an image item in a KenBurnsView, either straight from the cache or after a download,
     * with the image hidden and a spinner shown while it waits.
     */
    static class ImageViewHolder extends RecyclerView.ViewHolder {
        ProgressBar pbLoading;
        KenBurnsView ivImage;

        LiveData<WorkInfo> download;
        Observer<WorkInfo> downloadObserver;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);

            ivImage = itemView.findViewById(R.id.layout_paging_item_iv_image);
            pbLoading = itemView.findViewById(R.id.progress);
        }

        public void bind(Context context, GigaPodDB gigaPodDB, OnPagerAdapterListener listener, int scaleType, LifecycleOwner lifecycleOwner) {
            stopWaiting(download, downloadObserver);
            // Scale type 0 fits the image and pauses the KenBurns motion, 1 uses a matrix and
            // resumes it; any other value keeps what the previous bind set, so a holder bound with
            // 1 and then with 2 keeps moving.
            switch (scaleType) {
                case 0: // Fit
                    ivImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    ivImage.pause();
                    break;

                case 1: // Fill with KenBurns
                    ivImage.setScaleType(ImageView.ScaleType.MATRIX);
                    ivImage.resume();
                    break;
                default:
                    break;
            }

            // Check cache
            final File file = Caches.FILE.prepareCacheFile(gigaPodDB.getFileName());
            if (file.exists() && file.length() == gigaPodDB.getFileSizeLong()) {
                // Available : Show image
                ivImage.setVisibility(View.VISIBLE);
                pbLoading.setVisibility(View.GONE);
                // The listener sets the decoded bitmap on the view again when decoding succeeds;
                // with a null bitmap it sets nothing.
                ImageLoaderHelper.getInstance().displayFullImage(ivImage, "file://" + file.getAbsolutePath(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        if (loadedImage != null) {
                            ivImage.setImageBitmap(loadedImage);
                        }
                    }
                });
            } else {
                // Not available : Download image and show it
                ivImage.setVisibility(View.GONE);
                // The image view is hidden while waiting so the bitmap of the item this holder
                // showed before does not stay on screen.
                pbLoading.setVisibility(View.VISIBLE);

                OneTimeWorkRequest fileDownloadWorker = new OneTimeWorkRequest.Builder(FileDownloadWorker.class)
                        .setInputData(
                                new Data.Builder()
                                        .putString("server", (String) Prefs.PREF_GIGAPOD_SERVER.get())
                                        .putString("itemId", gigaPodDB.getItemId())
                                        .putString("fileName", gigaPodDB.getFileName())
                                        .build()
                        )
                        .build();
                download = WorkManager.getInstance().getWorkInfoByIdLiveData(fileDownloadWorker.getId());
                download.observe(lifecycleOwner, downloadObserver = new Observer<WorkInfo>() {
                            @Override
                            public void onChanged(WorkInfo workStatus) {
                                if (workStatus != null) {
                                    switch (workStatus.getState()) {
                                        case SUCCEEDED:
                                            // Here the path comes from the worker's output data
                                            // under the key filePath rather than from the
                                            // precomputed cache file.
                                            String imagePath = workStatus.getOutputData().getString("filePath");
                                            ImageLoaderHelper.getInstance().displayFullImage(ivImage, "file://" + imagePath, new SimpleImageLoadingListener() {
                                                @Override
                                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                    // Visibility changes only when decoding yields a
                                                    // bitmap, so a failed decode leaves the spinner
                                                    // showing and the image hidden.
                                                    if (loadedImage != null) {
                                                        ivImage.setImageBitmap(loadedImage);
                                                        ivImage.setVisibility(View.VISIBLE);
                                                        pbLoading.setVisibility(View.GONE);
                                                    }
                                                }
                                            });
                                            break;
                                    }
                                }
                            }
                        });
                WorkManager.getInstance().enqueue(fileDownloadWorker);
            }
        }
    }
}
