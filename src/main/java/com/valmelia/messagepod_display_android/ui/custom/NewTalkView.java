/*
 * A floating list of newly arrived chat messages that clears itself one entry at a time. add
 * appends a message to the adapter and animates the list into view. A Timer started in init fires
 * every mLength ms on its own thread and posts a message, delayed by another mLength, to a
 * main-thread Handler. That Handler removes the oldest row and hides the list once it is empty.
 * Each row shows the sender's name from a map set by the caller, a message or file-type label, and
 * a cached profile image.
 */
package com.valmelia.messagepod_display_android.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.common.base.Strings;
import com.valmelia.messagepod_display_android.R;
import com.valmelia.messagepod_display_android.application.Defs;
import com.valmelia.messagepod_display_android.db.chat.ChatMsgDB;
import com.valmelia.messagepod_display_android.model.data.chat.ChatData;
import com.valmelia.messagepod_display_android.model.data.chat.FileMsg;
import com.valmelia.messagepod_display_android.storage.Caches;
import com.valmelia.messagepod_display_android.util.ChatUtil;
import com.valmelia.messagepod_display_android.util.ImageLoaderHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NewTalkView extends LinearLayout {

    @BindView(R.id.rcv_new_talk)
    public RecyclerView revNewTalk;
    public static final int HANDLE_HIDE = 0;
    /**
     * Milliseconds, used both as the timer period and as the handler delay; layout attributes can
     * override it in init.
     */
    private int mLength = LENGTH.SHORT.duration; //Show length
    private boolean mUseTransparent;
    private NewTalkAdapter mAdapter;
    private Timer mTimer;

    private Handler mHideHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Ticks that arrive with an empty list do nothing, so hide runs once, when the last
            // row leaves.
            if(mAdapter.getItemCount() > 0) {
                mAdapter.popFirstItem();

                if(mAdapter.getItemCount() == 0){
                    hide();
                }
            }
        }
    };
    private TimerTask mTimerTask = new TimerTask() {

        @Override
        public void run() {
            // The TimerTask runs on the Timer's thread; the Handler moves the removal onto the
            // main thread, where the adapter may be changed.
            mHideHandler.sendEmptyMessageDelayed(HANDLE_HIDE, mLength);
        }
    };

    public enum LENGTH {
        /**
         * Durations in milliseconds.
         */
        LONG(10000), SHORT(3000);
        int duration;
        LENGTH(int duration) {
            this.duration = duration;
        }
    }

    public NewTalkView(Context context) {
        super(context);
        init(null);
    }

    public NewTalkView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public NewTalkView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public NewTalkView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(@Nullable AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext()
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.layout_new_talk_view, this, false);

        addView(v);
        ButterKnife.bind(this, v);

        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.NewTalkView, 0, 0);

            try {
                // These are read before startRemoveItemTimer, so an attribute value also sets the
                // timer period.
                mLength = a.getInteger(0, LENGTH.SHORT.duration); //Default short interval.
                mUseTransparent = a.getBoolean(1, false);
            } finally {
                a.recycle();
            }
        }

        mAdapter = new NewTalkAdapter();

        // The list starts hidden; the first add makes it visible through show.
        revNewTalk.setVisibility(View.GONE);
        revNewTalk.setAdapter(mAdapter);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        revNewTalk.setLayoutManager(layoutManager);

        startRemoveItemTimer();
    }

    public void show() {
        revNewTalk.animate()
            .alpha(1.0f)
            .translationX(0)
            .setInterpolator(new AccelerateInterpolator())
            .withStartAction(new Runnable() {
                @Override
                public void run() {
                    // Visibility is set in the start action so the list is laid out before it
                    // fades in.
                    revNewTalk.setVisibility(View.VISIBLE);
                }
            }).start();
    }

    public void hide() {
        revNewTalk.animate()
            .alpha(0.0f)
            .translationX(revNewTalk.getWidth())
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .withEndAction(new Runnable() {
                @Override
                public void run() {
                    revNewTalk.setVisibility(View.GONE);
                }
            }).start();
    }

    public void add(ChatMsgDB chatMsg) {
        mAdapter.pushToLast(chatMsg);
        show();
    }

    private void startRemoveItemTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
        mTimer = new Timer();
        // The first tick comes after one period, and each row is removed one more period later;
        // with 3000 ms the first removal is about 6000 ms after start.
        mTimer.scheduleAtFixedRate(mTimerTask, mLength, mLength);
    }

    /**
     * The view leaves its window when its screen is destroyed; the timer thread ends with it.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mTimer.cancel();
        mTimer.purge();
    }

    public void setOnItemClickListener(OnNewTalkItemClickListener listener) {
        mAdapter.setListener(listener);
    }

    public class NewTalkAdapter extends RecyclerView.Adapter<NewTalkAdapter.ViewHolder> {

        private OnNewTalkItemClickListener mListener;

        private List<ChatMsgDB> mDataList;

        private HashMap<Long, String> mMemberNameHashMap;

        public NewTalkAdapter() {
            mDataList = new ArrayList<>();
            mMemberNameHashMap = new HashMap<>();
        }

        @NonNull @Override public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int position) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_new_talk_item, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int position) {
            final ChatMsgDB chatMsg = mDataList.get(position);

            viewHolder.bind(chatMsg, mMemberNameHashMap);
            // The click handler captures the message bound at this time, and the listener is
            // looked up only on click, so a listener set later still works.
            viewHolder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onClickItem(chatMsg);
                    }
                }
            });
        }

        @Override public int getItemCount() {
            return mDataList.size();
        }

        public void setListener(OnNewTalkItemClickListener listener) {
            mListener = listener;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvMessage;
            TextView tvName;
            ImageView ivProfile;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvMessage = itemView.findViewById(R.id.tv_talk_message);
                tvName = itemView.findViewById(R.id.tv_member_name);
                ivProfile = itemView.findViewById(R.id.iv_profile_img);
            }

            public void bind(ChatMsgDB chatMsg, HashMap<Long, String> memberNameHashMap) {
                final String msg;
                // Type 20 is a file message
                if(chatMsg.getType() == ChatData.TYPE_FILE){
                    FileMsg fileMsg = FileMsg.from(chatMsg.getMsg());
                    Defs.FILE_TYPE fileType = ChatUtil.getFileType(fileMsg.getName());
                    if(fileType == Defs.FILE_TYPE.IMAGE){
                        msg = getContext().getString(R.string.file_type_image);
                    } else if(fileType == Defs.FILE_TYPE.VIDEO){
                        msg = getContext().getString(R.string.file_type_video);
                    } else {
                        msg = chatMsg.getMsg();
                    }
                } else {
                    msg = chatMsg.getMsg();
                }

                // A sender missing from the map gives null, which TextView shows as empty text.
                String name = memberNameHashMap.get( chatMsg.getSender() );
                tvName.setText( name );
                tvMessage.setText(msg);

                String url = Caches.PROFILE_IMG.getProfileImagePath(chatMsg.getSender());

                if ( !Strings.isNullOrEmpty(url) ) {
                    // The cache returns a local path, so the file scheme is added for the image
                    // loader.
                    ImageLoaderHelper.getInstance()
                        .displayUserProfile( ivProfile, "file://" + url );
                } else {
                    // A recycled row must not keep the previous sender's picture.
                    ImageLoaderHelper.getInstance().displayUserProfile(ivProfile, null);
                }
            }
        }

        public void pushToLast(ChatMsgDB item) {
            mDataList.add(item);
            notifyItemInserted(mDataList.indexOf(item));
        }

        public void popFirstItem() {
            // Callers must ensure the list is not empty; the handler checks the count before
            // calling.
            mDataList.remove(0);
            notifyItemRemoved(0);
        }

        public void setMemberNameHashMap( HashMap<Long, String> memberNameHashMap ) {
            // The map reference is kept as passed, and every visible row is rebound so names
            // refresh.
            mMemberNameHashMap = memberNameHashMap;
            notifyDataSetChanged();
        }
    }

    public interface OnNewTalkItemClickListener {
        void onClickItem(ChatMsgDB message);
    }

    public NewTalkAdapter getAdapter() {
        return mAdapter;
    }
}
