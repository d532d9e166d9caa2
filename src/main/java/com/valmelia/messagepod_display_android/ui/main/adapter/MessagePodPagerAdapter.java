/*
 * Shows a list of chat messages as full-size pages, choosing one of seven page kinds per item:
 * plain text, image, video, audio, YouTube, web page or unknown. getItemViewType sorts each item
 * by its chat type and by its URL or file extension, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder passes the adapter's current settings (text size and colour, scale
 * type, background colour, listener, autoplay flag, media player) into that holder's bind. The
 * image, video and audio holders use a cached copy of the file when it is complete, and otherwise
 * ask FileDService to download it. The list is replaced through setDataList, which computes a
 * diff, or narrowed in place through filter.
 */
package com.valmelia.messagepod_display_android.ui.main.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.valmelia.messagepod_display_android.R;
import com.valmelia.messagepod_display_android.application.Defs;
import com.valmelia.messagepod_display_android.db.chat.ChatMsgDB;
import com.valmelia.messagepod_display_android.io.tcp.file.FileDService;
import com.valmelia.messagepod_display_android.model.data.chat.ChatData;
import com.valmelia.messagepod_display_android.model.data.chat.FileMsg;
import com.valmelia.messagepod_display_android.model.data.file.FileBundle;
import com.valmelia.messagepod_display_android.storage.Caches;
import com.valmelia.messagepod_display_android.storage.Prefs;
import com.valmelia.messagepod_display_android.ui.custom.kenburnsview.KenBurnsView;
import com.valmelia.messagepod_display_android.util.ChatUtil;
import com.valmelia.messagepod_display_android.util.CommonUtil;
import com.valmelia.messagepod_display_android.util.ImageLoaderHelper;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;
import org.jetbrains.annotations.NotNull;

/**
 * Pager adapter over ChatMsgDB rows; the list mDataList and the display settings used in binding
 * (mTextSize, mTextColor, mBgColor, mScaleType, mListener, mCurPos) are inherited from
 * PagerAdapterAbstract.
 */
public class MessagePodPagerAdapter extends PagerAdapterAbstract<ChatMsgDB> {

    private static final String TAG = "MessagePodPagerAdapter";
    /**
     * View type codes. getItemViewType returns them, and both onCreateViewHolder and
     * onBindViewHolder switch on them, so all three must agree.
     */
    public static final int VIEW_TYPE_MESSAGE = 0;
    public static final int VIEW_TYPE_IMAGE = 1;
    public static final int VIEW_TYPE_VIDEO = 2;
    public static final int VIEW_TYPE_AUDIO = 3;
    public static final int VIEW_TYPE_YOUTUBE = 4;
    public static final int VIEW_TYPE_WEBPAGE = 5;
    /**
     * Any code that is not listed above, including this one, reaches the default branch of
     * onCreateViewHolder and gets the unknown layout.
     */
    public static final int VIEW_TYPE_UNKNOWN = 100;

    public MessagePodPagerAdapter(Context context, LifecycleOwner owner) {
        super(context, owner);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each branch inflates with attachToRoot false, because RecyclerView attaches the item
        // view itself. Only the YouTube and web page holders are given the lifecycle.
        switch (viewType) {
            case VIEW_TYPE_MESSAGE:
                View rootMsgView = LayoutInflater
                        .from(getContext()).inflate(R.layout.layout_message_item, parent, false);
                return new MessageViewHolder(rootMsgView);
            case VIEW_TYPE_IMAGE:
                View rootImageView = LayoutInflater
                        .from(getContext()).inflate(R.layout.layout_image_item, parent, false);
                return new ImageViewHolder(rootImageView);
            case VIEW_TYPE_VIDEO:
                View rootVideoView = LayoutInflater
                        .from(getContext()).inflate(R.layout.layout_video_item, parent, false);
                return new VideoViewHolder(rootVideoView);
            case VIEW_TYPE_AUDIO:
                View rootAudioView = LayoutInflater
                        .from(getContext()).inflate(R.layout.layout_audio_item, parent, false);
                return new AudioViewHolder(rootAudioView);
            case VIEW_TYPE_YOUTUBE:
                View rootYoutubeView = LayoutInflater
                        .from(getContext()).inflate(R.layout.layout_youtube_item, parent, false);
                return new YoutubeViewHolder(rootYoutubeView, getLifecycle());
            case VIEW_TYPE_WEBPAGE:
                View rootWebPageView = LayoutInflater
                        .from(getContext()).inflate(R.layout.layout_webpage_item, parent, false);
                return new WebPageViewHolder(rootWebPageView, getLifecycle());
            default:
                View rootUnknownView = LayoutInflater
                        .from(getContext()).inflate(R.layout.layout_unknown_item, parent, false);
                return new UnknownViewHolder(rootUnknownView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // mCurPos is logged beside the bound position, which helps when tracing autoplay decisions
        // made by shouldAutoPlay.
        Log.d(TAG, "onBindViewHolder position: " + position + " curPosition: " + mCurPos + " itemType: " + holder.getItemViewType());
        ChatMsgDB db = mDataList.get(position);
        // VIEW_TYPE_UNKNOWN has no case here, so an unknown page is never bound; it only gets the
        // background colour set below.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_MESSAGE:
                ((MessageViewHolder) holder).bind(db, mTextSize, mTextColor);
                break;
            case VIEW_TYPE_IMAGE:
                ((ImageViewHolder) holder).bind(getContext(), db, mListener, mScaleType);
                break;
            case VIEW_TYPE_VIDEO:
                ((VideoViewHolder) holder).bind(getContext(), db, mListener, shouldAutoPlay(position), getMediaPlayer(getContext()));
                break;
            case VIEW_TYPE_AUDIO:
                ((AudioViewHolder) holder).bind(getContext(), db, mListener, shouldAutoPlay(position), getMediaPlayer(getContext()), mTextColor);
                break;
            case VIEW_TYPE_YOUTUBE:
                ((YoutubeViewHolder) holder).bind(getContext(), db, mListener, shouldAutoPlay(position));
                break;
            case VIEW_TYPE_WEBPAGE:
                ((WebPageViewHolder) holder).bind(getContext(), db, mListener, shouldAutoPlay(position));
                break;
        }
        // The background is applied after the holder's bind, so it covers every view type and
        // replaces any colour a reused view had before.
        holder.itemView.setBackgroundColor(mBgColor);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // When a page leaves the window, only a YouTube page is paused. The video and audio views
        // are not touched here.
        if(holder instanceof YoutubeViewHolder) {
            ((YoutubeViewHolder)holder).stop();
        }
        Log.d(TAG, "onViewDetachedFromWindow: " + holder.getAdapterPosition());
    }

    @Override
    public int getItemViewType(int position) {
        // An empty list gives VIEW_TYPE_UNKNOWN. A null row does the same.
        if(!mDataList.isEmpty()) {
            ChatMsgDB db = mDataList.get(position);
            if(db != null) {
                if (db.getType() == ChatData.TYPE_MESSAGE ||
                        db.getType() == ChatData.TYPE_LONG_MESSAGE) {
                    // The YouTube test runs before the general web URL test. A message that would
                    // pass both is therefore shown as a YouTube player rather than a web page.
                    if(CommonUtil.isYoutubeUrl(db.getMsg())) {
                        return VIEW_TYPE_YOUTUBE;
                    } else if(CommonUtil.isWebUrl(db.getMsg())) {
                        return VIEW_TYPE_WEBPAGE;
                    } else {
                        return VIEW_TYPE_MESSAGE;
                    }
                } else if (db.getType() == ChatData.TYPE_FILE) {
                    // File rows carry a serialized FileMsg in their message text. If it can't be
                    // parsed, or its name maps to a type other than image, video or audio, the row
                    // falls through to VIEW_TYPE_UNKNOWN.
                    FileMsg fileMsg = FileMsg.from(db.getMsg());
                    if(fileMsg != null) {
                        Defs.FILE_TYPE fileType = ChatUtil.getFileType(fileMsg.getName());

                        if(fileType == Defs.FILE_TYPE.IMAGE) {
                            return VIEW_TYPE_IMAGE;
                        } else if(fileType == Defs.FILE_TYPE.VIDEO) {
                            return VIEW_TYPE_VIDEO;
                        } else if(fileType == Defs.FILE_TYPE.AUDIO){
                            return VIEW_TYPE_AUDIO;
                        }
                    }
                }
            }
        }

        return VIEW_TYPE_UNKNOWN;
    }

    /**
     * Only the last path component of the FileMsg name is used as the cache file name. For
     * example, a name of "photos/a.jpg" maps to the cache entry for "a.jpg".
     */
    private static File cacheFileFor(FileMsg fileMsg) {
        String name = new File(fileMsg.getName()).getName();
        return Caches.FILE.prepareCacheFile(name);
    }

    public void setDataList(List<ChatMsgDB> data) {
        // The diff must be computed before the clear below. DiffCallback holds the very same
        // mDataList object as its old list, so clearing first would make it compare against an
        // empty list.
        final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffCallback(mDataList, data));
        mDataList.clear();
        mDataList.addAll(data);
        // Sends insert, remove, move and change notifications from the diff, instead of redrawing
        // every page.
        result.dispatchUpdatesTo(this);
    }

    // Keeps at most the last `count` items and, of those, the ones created between start and end.
    public void filter(long start, long end, int count) {
        // For example, if getItemCount() is 10 and count is 3, the sublist covers indices 7 to 9.
        // If count is 10 or more, it covers the whole list, and a count of 0 gives an empty range.
        int fromIndex = getItemCount() > count ? getItemCount() - count : 0;
        int endIndex = getItemCount();
        Log.d(TAG, "filter: " + String.format("fromIndex: %d, endIndex: %d", fromIndex, endIndex));
        // Collections2.filter returns a live view over the sublist of the old list. It is copied
        // into a new ArrayList before mDataList is replaced, so the result no longer depends on
        // the old list.
        Collection<ChatMsgDB> filtered = Collections2.filter(mDataList.subList(fromIndex, endIndex), new Predicate<ChatMsgDB>() {
            @Override
            public boolean apply(@NullableDecl ChatMsgDB db) {
                // Both bounds are inclusive: an item created exactly at start or exactly at end is
                // kept.
                return db.getCreatedAt() >= start && db.getCreatedAt() <= end;
            }
        });
        Log.d(TAG, "filtered Count: " + filtered.size());
        mDataList = new ArrayList<>(filtered);
        // No diff is computed here, so the whole pager is redrawn.
        notifyDataSetChanged();
    }

    /**
     * Lets DiffUtil match rows between the current list and the incoming list for setDataList.
     */
    public static class DiffCallback extends DiffUtil.Callback {

        private final List<ChatMsgDB> oldList;
        private final List<ChatMsgDB> newList;

        public DiffCallback(List<ChatMsgDB> oldList, List<ChatMsgDB> newList) {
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
            // Two rows count as the same item when their chat ids match, even if other fields
            // changed. Matched rows whose contents differ are then rebound in place rather than
            // removed and inserted.
            return oldList.get(oldItemPosition).getChatId() == newList.get(newItemPosition).getChatId();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // Contents are compared with ChatMsgDB.equals, so a change that equals does not see
            // will not rebind the page.
            return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
        }
    }

    /**
     * Holds the fallback layout for rows that can't be classified.
     */
    static class UnknownViewHolder extends RecyclerView.ViewHolder {

        TextView tvMsg;

        public UnknownViewHolder(@NonNull View itemView) {
            super(itemView);
            tvMsg = itemView.findViewById(R.id.layout_paging_item_tv_message);
        }
    }

    /**
     * Displays a message whose text is a web URL, with a progress bar shown while the page loads.
     */
    static class WebPageViewHolder extends RecyclerView.ViewHolder {

        ProgressBar pbLoading;
        WebView webview;
        public WebPageViewHolder(@NonNull View itemView, Lifecycle lifecycle) {
            super(itemView);
            pbLoading = itemView.findViewById(R.id.progress);
            webview = itemView.findViewById(R.id.layout_paging_item_webpage);

            //Settings for WebView
            webview.getSettings().setLoadWithOverviewMode(true);

            // this will make wide viewport for web pages.
            webview.getSettings().setUseWideViewPort(true);

            // JavaScript and DOM storage are turned on so that pages relying on scripts and local
            // storage can render.
            webview.getSettings().setJavaScriptEnabled(true);
            webview.getSettings().setDomStorageEnabled(true);
            webview.getSettings().setUseWideViewPort(true);

            // A plain WebChromeClient is installed so the WebView has handlers for browser UI
            // events such as JavaScript dialogs and progress.
            webview.setWebChromeClient(new WebChromeClient());

            webview.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Log.d(TAG, "shouldOverrideUrlLoading: " + url);
                    // Returning false lets the WebView follow links and redirects itself, instead
                    // of passing them to another app.
                    return false;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                    // The spinner is shown at every page start and hidden at every page finish, so
                    // it also tracks the about:blank load that bind issues first.
                    pbLoading.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    pbLoading.setVisibility(View.GONE);
                }
            });
        }

        /**
         * The context, listener and autoPlay arguments are not used. The page loads whenever the
         * holder is bound.
         */
        public void bind(Context context, ChatMsgDB db, OnPagerAdapterListener listener, boolean autoPlay) {
            String url = db.getMsg();
            // Loading about:blank first clears whatever a reused WebView last showed before the
            // new URL arrives.
            webview.loadUrl("about:blank");
            webview.loadUrl(url);
        }
    }

    /**
     * Plays a message whose text is a YouTube link. Playback events are reported to the pager
     * listener, and the player is paused when the page is detached.
     */
    static class YoutubeViewHolder extends RecyclerView.ViewHolder {

        YouTubePlayerView vYoutubeView;
        /**
         * Set only once onReady has fired for a listener added by an autoplay bind. Until then it
         * stays null.
         */
        YouTubePlayer player;
        /**
         * The listener of the last autoplay bind; the next one replaces it.
         */
        AbstractYouTubePlayerListener playerListener;

        public YoutubeViewHolder(@NonNull View itemView, Lifecycle lifecycle) {
            super(itemView);
            vYoutubeView = itemView.findViewById(R.id.layout_paging_item_youtube);
        }

        public void bind(Context context, ChatMsgDB db, OnPagerAdapterListener listener, boolean autoPlay) {
            // Only an autoplay bind loads a video. Any other bind pauses the player if one is
            // already known, and does nothing before the player is first ready.
            if(autoPlay) {
                if(playerListener != null) {
                    // The previous listener is removed before a new one is added. Otherwise a
                    // reused holder would keep firing callbacks that carry the listener from an
                    // older bind.
                    vYoutubeView.removeYouTubePlayerListener(playerListener);
                }
                vYoutubeView.addYouTubePlayerListener(playerListener = new AbstractYouTubePlayerListener() {
                    @Override
                    public void onReady(@NotNull YouTubePlayer youTubePlayer) {
                        super.onReady(youTubePlayer);

                        player = youTubePlayer;
                    }

                    @Override
                    public void onStateChange(@NotNull YouTubePlayer youTubePlayer, @NotNull PlayerConstants.PlayerState state) {
                        super.onStateChange(youTubePlayer, state);
                        // PLAYING is reported as media start and ENDED as media end. Other states,
                        // such as paused or buffering, are only logged.
                        if(state == PlayerConstants.PlayerState.PLAYING) {
                            if(listener != null) {
                                listener.onMediaStart();
                            }
                        } else if(state == PlayerConstants.PlayerState.ENDED) {
                            if(listener != null) {
                                listener.onMediaEnd();
                            }
                        }

                        Log.d(TAG, "youtube onStateChange: " + state);
                    }

                    @Override
                    public void onError(@NotNull YouTubePlayer youTubePlayer, @NotNull PlayerConstants.PlayerError error) {
                        super.onError(youTubePlayer, error);

                        Log.e(TAG, "youtube onError: " + error);
                        // A player error is reported as media end, the same as a normal finish.
                        if(listener != null) {
                            listener.onMediaEnd();
                        }
                    }
                });
                // The callback runs once the player is ready, or at once if it already is. It
                // loads the video id taken from the message, starting at 0 seconds.
                vYoutubeView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                    @Override
                    public void onYouTubePlayer(@NotNull YouTubePlayer youTubePlayer) {
                        youTubePlayer.loadVideo(CommonUtil.getYoutubeId(db.getMsg()), 0f);
                    }
                });
            } else {
                if(player != null) {
                    player.pause();
                }
            }
        }

        /**
         * Called from onViewDetachedFromWindow. It uses getYouTubePlayerWhenReady instead of the
         * stored player field, so it can pause even when no autoplay bind has stored a player.
         */
        public void stop() {
            vYoutubeView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                @Override
                public void onYouTubePlayer(@NotNull YouTubePlayer youTubePlayer) {
                    youTubePlayer.pause();
                }
            });
        }
    }
    
    /**
     * Plays a cached audio file through the shared SimpleExoPlayer, and shows the file name in the
     * text colour passed to bind.
     */
    static class AudioViewHolder extends RecyclerView.ViewHolder {

        PlayerView vPlayer;
        ProgressBar pbLoading;
        TextView tvTitle;

        public AudioViewHolder (@NonNull View itemView) {
            super(itemView);

            vPlayer = itemView.findViewById(R.id.layout_paging_item_audio);
            pbLoading = itemView.findViewById(R.id.progress);
            tvTitle = itemView.findViewById(R.id.layout_paging_item_title);
        }

        public void bind(Context context, ChatMsgDB db, OnPagerAdapterListener listener, boolean autoPlay, SimpleExoPlayer player, int textColor) {
            FileMsg fileMsg = FileMsg.from(db.getMsg());
            File file = cacheFileFor(fileMsg);
            // The cached file counts as ready only when it exists and its size equals the length
            // stated in the FileMsg. A partial file fails this test and triggers the download
            // branch again.
            if(file.exists() && file.length() == fileMsg.getLength()) {
                // Only STATUS_NORMAL and STATUS_LOADING are handled. Any other status leaves the
                // views as they were.
                switch (db.getStatus()) {
                    case ChatMsgDB.STATUS_NORMAL:
                        pbLoading.setVisibility(View.GONE);
                        vPlayer.setPlayer(player);
                        // The controller is enabled but never shown on its own. A timeout of 0
                        // means that once the user brings it up, ExoPlayer does not hide it again.
                        vPlayer.setUseController(true);
                        vPlayer.setControllerAutoShow(false);
                        vPlayer.setControllerShowTimeoutMs(0);
                        vPlayer.hideController();
                        // Without autoplay the player is attached but not prepared, so nothing
                        // plays until a later bind with autoplay.
                        if(autoPlay) {
                            prepareAndPlay(context, player, file, listener);
                        }
                        tvTitle.setText(fileMsg.getName());
                        tvTitle.setTextColor(textColor);
                        break;
                    case ChatMsgDB.STATUS_LOADING:
                        pbLoading.setVisibility(View.VISIBLE);
                        db.getProgress();
                        break;
                }
            } else {
                // When the cached file is missing or incomplete, a download is requested to the
                // same cache path that the check above reads.
                FileBundle fileBundle = new FileBundle.Builder()
                        .addServerUrl((String) Prefs.PREF_FILE_SERVER.get())
                        .addRoomId(db.getRoom())
                        .addChatId(db.getChatId())
                        .addFileMsg(fileMsg)
                        .addSourcePath(file.getPath())
                        .addType(20).build();

                FileDService.getInstance().download(fileBundle);
            }
        }

        void prepareAndPlay(Context context, SimpleExoPlayer player, File file, OnPagerAdapterListener listener) {
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, context.getPackageName()));
            ProgressiveMediaSource audioSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.fromFile(file));

            // Setting play-when-ready before prepare makes playback start as soon as the source
            // has buffered.
            player.setPlayWhenReady(true);
            player.prepare(audioSource);
        }

    }
    
    /**
     * Plays a cached video file through the shared SimpleExoPlayer, in the same way as the audio
     * holder but without a title.
     */
    static class VideoViewHolder extends RecyclerView.ViewHolder {

        OnPagerAdapterListener listener;

        PlayerView vPlayer;
        ProgressBar pbLoading;

        public VideoViewHolder(@NonNull View itemView) {
            super(itemView);

            vPlayer = itemView.findViewById(R.id.layout_paging_item_video);
            pbLoading = itemView.findViewById(R.id.progress);
        }

        public void bind(Context context, ChatMsgDB db, OnPagerAdapterListener listener, boolean autoPlay, SimpleExoPlayer player) {
            // The listener from the latest bind is kept on the holder.
            this.listener = listener;
            FileMsg fileMsg = FileMsg.from(db.getMsg());
            File file = cacheFileFor(fileMsg);
            // The same readiness rule as for audio applies: the file must exist and match the
            // FileMsg length exactly.
            if(file.exists() && file.length() == fileMsg.getLength()) {
                switch (db.getStatus()) {
                    case ChatMsgDB.STATUS_NORMAL:
                        pbLoading.setVisibility(View.GONE);
                        vPlayer.setPlayer(player);
                        vPlayer.setUseController(true);
                        vPlayer.setControllerAutoShow(false);
                        vPlayer.setControllerShowTimeoutMs(0);
                        vPlayer.hideController();
                        if(autoPlay) {
                            // The player is prepared only on an autoplay bind. Otherwise the
                            // PlayerView shows the player without loading this file.
                            prepareAndPlay(context, player, file, listener);
                        }
                        break;
                    case ChatMsgDB.STATUS_LOADING:
                        pbLoading.setVisibility(View.VISIBLE);
                        db.getProgress();
                        break;
                }
            } else {
                // Requests the download to the cache path that the check above reads, so a later
                // bind finds the complete file.
                FileBundle fileBundle = new FileBundle.Builder()
                        .addServerUrl((String) Prefs.PREF_FILE_SERVER.get())
                        .addRoomId(db.getRoom())
                        .addChatId(db.getChatId())
                        .addFileMsg(fileMsg)
                        .addSourcePath(file.getPath())
                        .addType(20).build();

                FileDService.getInstance().download(fileBundle);
            }
        }

        void prepareAndPlay(Context context, SimpleExoPlayer player, File file, OnPagerAdapterListener listener) {
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, context.getPackageName()));

            ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.fromFile(file));

            // Logs under a separate tag, which makes source switches easy to find in logcat.
            Log.d("Video Player", "prepare source: " + file.getPath());
            player.setPlayWhenReady(true);
            player.prepare(videoSource);
        }

    }

    /**
     * Shows a cached image in a KenBurnsView, or a progress bar while the file is being fetched.
     */
    static class ImageViewHolder extends RecyclerView.ViewHolder {

        KenBurnsView ivImage;
        ProgressBar pbLoading;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);

            ivImage = itemView.findViewById(R.id.layout_paging_item_iv_image);
            pbLoading = itemView.findViewById(R.id.progress);
        }

        public void bind(Context context, ChatMsgDB db, OnPagerAdapterListener listener, int scaleType) {
            // Scale type 0 shows the whole image centred with the pan and zoom animation paused.
            // Scale type 1 uses a matrix and resumes the animation. Any other value keeps the
            // previous settings of the reused view.
            switch (scaleType) {
                case 0:
                    ivImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    ivImage.pause();
                    break;
                case 1:
                    ivImage.setScaleType(ImageView.ScaleType.MATRIX);
                    ivImage.resume();
                    break;
            }

            FileMsg fileMsg = FileMsg.from(db.getMsg());
            File file = cacheFileFor(fileMsg);
            if(file.exists() && file.length() == fileMsg.getLength()) {
                switch (db.getStatus()) {
                    case ChatMsgDB.STATUS_NORMAL:
                        ImageLoaderHelper.getInstance().displayFullImage(
                                ivImage,
                                "file://" + file.getAbsolutePath(),
                                new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        super.onLoadingComplete(imageUri, view, loadedImage);

                                        ivImage.setVisibility(View.VISIBLE);
                                        pbLoading.setVisibility(View.GONE);
                                        Log.d(TAG, "onLoadingComplete: " + imageUri);
                                    }
                                });
                        break;
                    // In the loading state nothing is made visible, so the view keeps whatever
                    // state it had from an earlier bind.
                    case ChatMsgDB.STATUS_LOADING:
                        db.getProgress();
                        break;
                }
            } else {
                // The image is hidden and the spinner shown before the download request, so a
                // missing file never leaves a reused image on screen.
                ivImage.setVisibility(View.GONE);
                pbLoading.setVisibility(View.VISIBLE);

                FileBundle fileBundle = new FileBundle.Builder()
                        .addServerUrl((String) Prefs.PREF_FILE_SERVER.get())
                        .addRoomId(db.getRoom())
                        .addChatId(db.getChatId())
                        .addFileMsg(fileMsg)
                        .addSourcePath(file.getPath())
                        .addType(20).build();

                FileDService.getInstance().download(fileBundle);
            }
        }
    }

    /**
     * Shows a plain text message using the adapter's text size and colour.
     */
    static class MessageViewHolder extends RecyclerView.ViewHolder {

        TextView tvMsg;

        public MessageViewHolder(@NonNull View itemView) {
            super(itemView);

            tvMsg = itemView.findViewById(R.id.layout_paging_item_tv_message);
        }

        public void bind(ChatMsgDB db, float textSize, int textColor) {
            // A leading "#" is dropped and the rest trimmed. For example, "#  Hello " becomes
            // "Hello", while text without the prefix is shown unchanged, spaces included.
            String msg = db.getMsg().startsWith("#") ? db.getMsg().substring(1, db.getMsg().length()).trim() : db.getMsg();
            tvMsg.setText(msg);
            // TextView.setTextSize with one argument reads the value as scaled pixels.
            tvMsg.setTextSize(textSize);
            tvMsg.setTextColor(textColor);
        }
    }
}
