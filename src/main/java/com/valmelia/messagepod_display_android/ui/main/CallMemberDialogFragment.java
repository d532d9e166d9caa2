/*
 * Shows every member stored in the local database in a fast-scroll list with a letter index, and
 * lets the user send a call message to one of them. refreshMemberList loads the members off the
 * main thread and hands them to CallMemberAdapter, which diffs them into its own list and can
 * preselect the member passed to newInstance. Tapping a row makes it the selected, enlarged row
 * and scrolls the list. The row's call button first asks the chat service for a room holding the
 * current user and that member, creating one if none is found. It then sends the stored call
 * message to that room, and on success shows a toast and closes the dialog. onCreateDialog must
 * bind views and build the adapter before onResume refreshes the list; mSelectedPos and
 * mSectionPositions are state shared between the adapter's methods.
 */
package com.valmelia.messagepod_display_android.ui.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.gson.JsonElement;
import com.valmelia.messagepod_display_android.R;
import com.valmelia.messagepod_display_android.db.DatabaseHelper;
import com.valmelia.messagepod_display_android.db.chat.ChatRoomDB;
import com.valmelia.messagepod_display_android.db.memebr.MemberDB;
import com.valmelia.messagepod_display_android.io.tcp.ChatResponses;
import com.valmelia.messagepod_display_android.io.tcp.chat.ChatDService;
import com.valmelia.messagepod_display_android.io.tcp.chat.ChatRequestListener;
import com.valmelia.messagepod_display_android.model.data.chat.Invitee;
import com.valmelia.messagepod_display_android.model.data.chat.ReqTalk;
import com.valmelia.messagepod_display_android.model.data.chat.RoomCreate;
import com.valmelia.messagepod_display_android.model.data.chat.RoomExist;
import com.valmelia.messagepod_display_android.storage.Caches;
import com.valmelia.messagepod_display_android.storage.Prefs;
import com.valmelia.messagepod_display_android.util.ImageLoaderHelper;

import in.myinnos.alphabetsindexfastscrollrecycler.IndexFastScrollRecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

public class CallMemberDialogFragment extends DialogFragment {

    private static final String TAG = "CallMemberDialogFragment";

    /**
     * Argument key under which newInstance stores the member to preselect.
     */
    private static final String EXTRA_INITIAL_MEMBER_ID = "mInitialMemberId";

    @BindView(R.id.call_member_rcv) public IndexFastScrollRecyclerView rcvCallMember;
    @BindView(R.id.call_member_tv_title) public TextView tvTitle;

    private CallMemberAdapter mAdapter;

    /**
     * Read from the arguments in onCreate, defaulting to -1 when absent; only values above 0
     * trigger preselection after loading.
     */
    private long mInitialMemberId;

    /**
     * First list position of each letter section. getSections rebuilds it, and
     * getPositionForSection only reads it, so the index view must ask for sections before it asks
     * for positions.
     */
    private ArrayList<Integer> mSectionPositions = new ArrayList<>();

    public CallMemberDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Keeps the member id in the fragment arguments, which the framework restores when it
     * recreates the fragment, rather than in a field.
     */
    public static CallMemberDialogFragment newInstance(long memberId) {
        CallMemberDialogFragment fragment = new CallMemberDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(EXTRA_INITIAL_MEMBER_ID, memberId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the fragment to have been built through newInstance, since getArguments() is
        // dereferenced directly.
        mInitialMemberId = getArguments().getLong(EXTRA_INITIAL_MEMBER_ID, -1);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Inflated with no parent because the AlertDialog supplies the container via setView.
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_dialog_call_member, null);
        // Binding must come before init, which uses rcvCallMember and tvTitle right away.
        ButterKnife.bind(this, rootView);
        init();

        return new AlertDialog.Builder(getActivity())
                .setView(rootView)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so returning to the dialog picks up database changes; the
        // adapter's diff updates only the rows that changed.
        refreshMemberList();
    }

    /**
     * The database query runs in doInBackground; onPostExecute applies the result on the main
     * thread, where touching the adapter and views is allowed.
     */
    private void refreshMemberList() {
        new AsyncTask<Void, Void, List<MemberDB>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected List<MemberDB> doInBackground(Void... voids) {
                return DatabaseHelper.getDatabase().memberDao().getAllMembers();
            }

            @Override
            protected void onPostExecute(List<MemberDB> memberDBS) {
                // Replaces the adapter's rows by diff.
                mAdapter.setMemberDBList(memberDBS);

                // setInitialMemberId changes the selection without notifying, so
                // notifyDataSetChanged makes rows rebind with the enlarged layout. Example:
                // preselected id 42 found at index 7 makes row 7 big and scrolls to position 7.
                if(mInitialMemberId > 0) {
                    int initialPositoin = mAdapter.setInitialMemberId(mInitialMemberId);
                    mAdapter.notifyDataSetChanged();
                    rcvCallMember.scrollToPosition(initialPositoin);
                }

                // Replaces the loading title set in init once the list is filled.
                tvTitle.setText(R.string.group_member_call_title);
            }
        }.execute();
    }

    private void init() {
        // Shown until refreshMemberList delivers its result.
        tvTitle.setText(R.string.group_member_call_loading);

        mAdapter = new CallMemberAdapter();
        mAdapter.setListener(new OnCallMemberAdapterListener() {
            @Override
            public void onClickItem(MemberDB memberDB, int position) {

                // Scrolls relative to the visible window. Example: rows 10 to 20 visible gives
                // center 5; tapping row 16 (at or past 15) asks for row 21, moving the tapped row
                // upward, while tapping row 12 only asks for row 12 itself.
                int firstVisiblePosition = ((LinearLayoutManager)rcvCallMember.getLayoutManager()).findFirstVisibleItemPosition();
                int lastVisiblePosition = ((LinearLayoutManager)rcvCallMember.getLayoutManager()).findLastVisibleItemPosition();

                int center = Math.abs(lastVisiblePosition - firstVisiblePosition) / 2;

                if(position >= firstVisiblePosition + center) {
                    rcvCallMember.scrollToPosition(position + center);
                } else {
                    rcvCallMember.scrollToPosition(position);
                }
            }
        });
        // The adapter and a vertical, non-reversed linear layout manager are set here; the click
        // handler above casts the layout manager to LinearLayoutManager, so it must stay one.
        rcvCallMember.setAdapter(mAdapter);
        rcvCallMember.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        rcvCallMember.setPreviewVisibility(true);
    }

    /**
     * Wired to the close button by the generated binding class.
     */
    @OnClick(R.id.call_member_btn_close)
    public void onCloseDialog() {
        dismiss();
    }

    /**
     * Lets the adapter report row taps, with the member and its current position, back to the
     * fragment.
     */
    interface OnCallMemberAdapterListener {
        void onClickItem(MemberDB memberDB, int position);
    }

    /**
     * Besides the rows, supplies the letter sections that the fast-scroll index view shows.
     */
    class CallMemberAdapter extends RecyclerView.Adapter<CallMemberAdapter.ViewHolder>
            implements SectionIndexer {

        final String TAG = CallMemberAdapter.class.getSimpleName();

        /**
         * The adapter keeps its own list; setMemberDBList copies entries into it instead of
         * holding the caller's list.
         */
        private List<MemberDB> memberDBList = new ArrayList<>();

        private OnCallMemberAdapterListener mListener;

        /**
         * Position of the enlarged row, or -1 for none; written by row taps and
         * setInitialMemberId, read when binding.
         */
        private int mSelectedPos = -1;

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_member_call_item, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
            final MemberDB memberDB = memberDBList.get(position);
            // Whether this position is the selected one decides which constraint layout the row
            // gets.
            viewHolder.bind(memberDB, mSelectedPos == position, mListener);

            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(mListener != null) {
                        // The holder's current position: a diff may have moved the row since it
                        // was bound.
                        mListener.onClickItem(memberDB, viewHolder.getAdapterPosition());
                    }

                    // Every row is rebound so the previously selected row shrinks back and the
                    // tapped one grows.
                    mSelectedPos = viewHolder.getAdapterPosition();
                    notifyItemRangeChanged(0, getItemCount());
                }
            });
        }

        @Override
        public int getItemCount() {
            return memberDBList.size();
        }

        public void setMemberDBList(List<MemberDB> memberDBList) {
            // The diff must be calculated before the list is cleared, because DiffCallback holds a
            // reference to this same list as its old list; clearing first would compare the new
            // contents with themselves.
            final DiffUtil.DiffResult diffResult =
                    DiffUtil.calculateDiff(new DiffCallback(this.memberDBList, memberDBList));

            this.memberDBList.clear();
            this.memberDBList.addAll(memberDBList);

            // Dispatched after the swap so getItemCount already matches the new list when the
            // notifications arrive.
            diffResult.dispatchUpdatesTo(CallMemberAdapter.this);
        }

        public void setListener(OnCallMemberAdapterListener listener) {
            mListener = listener;
        }

        /**
         * Scans the whole list and keeps the index of the last match. If no member matches,
         * mSelectedPos keeps its previous value, -1 when nothing was selected. It sends no change
         * notification; the caller must.
         */
        public int setInitialMemberId(long memberId) {
            for(MemberDB db : memberDBList) {
                if(db.getMemberId() == memberId) {
                    mSelectedPos = memberDBList.indexOf(db);
                }
            }

            return mSelectedPos;
        }

        @Override
        public Object[] getSections() {
            // Sections are the uppercased first letters of the names, taken in list order, each
            // recorded once with its first position. Example: Amy, Ann, Bob gives sections A and B
            // at positions 0 and 2. Each name must be non-empty, since charAt(0) throws on an
            // empty string.
            List<String> sections = new ArrayList<>();
            mSectionPositions = new ArrayList<>();

            for(int i = 0, size = memberDBList.size(); i < size; i++) {
                String section = String.valueOf(memberDBList
                    .get(i).getName().charAt(0)).toUpperCase();
                if (!sections.contains(section)) {
                    sections.add(section);
                    mSectionPositions.add(i);
                }
            }
            return sections.toArray(new String[0]);
        }

        @Override
        public int getPositionForSection(int i) {
            // i must be below the section count returned by the latest getSections call.
            return mSectionPositions.get(i);
        }

        @Override
        public int getSectionForPosition(int i) {
            return 0;
        }

        /**
         * Row identity is the member id; row contents are compared with MemberDB.equals.
         */
        class DiffCallback extends DiffUtil.Callback {

            private final List<MemberDB> oldList;
            private final List<MemberDB> newList;

            public DiffCallback(
                    final List<MemberDB> oldList,
                    final List<MemberDB> newList
            ) {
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
                final MemberDB oldItem = oldList.get(oldItemPosition);
                final MemberDB newItem = newList.get(newItemPosition);
                // Matching on id means an edited member counts as a changed row, not a removal
                // plus an insertion.
                return oldItem.getMemberId() == newItem.getMemberId();
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                final MemberDB oldItem = oldList.get(oldItemPosition);
                final MemberDB newItem = newList.get(newItemPosition);
                return oldItem.equals(newItem);
            }
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            /**
             * The item layout's root must be a ConstraintLayout; the cast throws otherwise, and
             * updateConstraint applies its constraints to this view.
             */
            ConstraintLayout view;
            ImageView ivProfile;
            TextView tvName;
            TextView tvRank;
            CircularProgressButton btnCall;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                view = (ConstraintLayout)itemView;

                ivProfile = itemView.findViewById(R.id.layout_call_member_iv_profile);
                tvName = itemView.findViewById(R.id.layout_call_member_tv_name);
                tvRank = itemView.findViewById(R.id.layout_call_member_tv_rank);
                btnCall = itemView.findViewById(R.id.layout_call_member_btn_call);
            }

            /**
             * The call listener is set again on every bind, so the button always acts on the
             * member currently bound to this holder.
             */
            public void bind(MemberDB memberDB, boolean isSelected, OnCallMemberAdapterListener listener) {
                btnCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The progress animation runs until the delayed success step or callFailed
                        // stops it.
                        btnCall.startAnimation();

                        List<Invitee> inviteeList = new ArrayList<>();
                        // The invitees are the current user from preferences, then the chosen
                        // member; only their keys are sent to the room lookup.
                        final Invitee inviteSelf = new Invitee(Prefs.PREF_ENTERPRISE_KEY.get(), Prefs.PREF_USER_KEY.get(), Prefs.PREF_USER_ID.get());
                        inviteeList.add(inviteSelf);

                        // 초대 받는 구성원
                        final Invitee inviteTarget = new Invitee(Prefs.PREF_ENTERPRISE_KEY.get(), memberDB.getMemberId(), memberDB.getName());
                        inviteeList.add(inviteTarget);

                        // Collections2.transform returns a lazy view, so it is copied into an
                        // ArrayList before being passed to reqRoomExist.
                        final Collection<Long> inviteeKeyList = Collections2.transform(inviteeList, new Function<Invitee, Long>() {

                            @NullableDecl
                            @Override
                            public Long apply(@NullableDecl Invitee invitee) {
                                return invitee.key;
                            }
                        });

                        // 1. 룸 정보 찾기
                        ChatDService.getInstance().reqRoomExist(new ArrayList<>(inviteeKeyList), 1)
                                .setListener(new ChatRequestListener() {
                            // A resultCode of 0 with at least one room uses an existing room; any
                            // other code, or an empty room list, falls through to creating a room.
                            @Override
                            public void onResponse(int status, int resultCode, JsonElement resultJson) {

                                // 응답 파싱
                                RoomExist roomExist = resultCode == 0 ? ChatResponses.roomExist(resultJson.getAsJsonObject()) : null;

                                // 정상 처리 완료. An empty room list is no room: one is created below.
                                if(roomExist != null && !roomExist.lists.isEmpty()) {
                                    // With several matching rooms, the last one is used; three
                                    // rooms gives index 2.
                                    ChatRoomDB chatRoomDB = roomExist.lists.get(roomExist.lists.size() - 1);

                                    if(chatRoomDB != null) {

                                        // 2. 그 쪽으로 바로 초대 메시지를 보냄

                                        String timeStamp = String.valueOf(System.currentTimeMillis());

                                        // The message text comes from the stored call preference,
                                        // and the current time in milliseconds serves as the
                                        // client chat key.
                                        ReqTalk reqTalk = new ReqTalk.Builder(chatRoomDB.getRoom())
                                                .setMsg(Prefs.PREF_CALL_MESSAGE.get())
                                                .setUsrChatPK(timeStamp)
                                                .build();

                                        ChatDService.getInstance().reqTalk(reqTalk)
                                                .setListener(new ChatRequestListener() {
                                            @Override
                                            public void onResponse(int status, int resultCode, JsonElement resultJson) {
                                                // On success the button stays animated for 1000 ms;
                                                // posting to the button runs the remaining UI work
                                                // on the main thread.
                                                if(resultCode == 0) {
                                                    btnCall.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Stops the animation whether or not the dialog is
                                                            // still shown; the toast and dismiss need the
                                                            // fragment attached.
                                                            btnCall.stopAnimation();
                                                            // The dialog may have been closed meanwhile.
                                                            if (!isAdded()) {
                                                                return;
                                                            }

                                                            // 3. 메시지를 전송한 후에, 완료 메시지를 던지고, dialog를 종료한다.
                                                            Toast.makeText(getContext(), String.format(getString(R.string.chat_call_someone_complete), memberDB.getName()),
                                                                    Toast.LENGTH_SHORT)
                                                                    .show();
                                                            dismiss();
                                                        }
                                                    }, 1000);
                                                } else {
                                                    // Any nonzero result code re-enables the button and
                                                    // tells the user.
                                                    callFailed(memberDB.getName());
                                                }
                                            }
                                        }).execute();
                                    }
                                }

                                else {

                                    // 자유롭게 방 만들기.
                                    ChatDService.getInstance().reqCreateRoom(inviteeList, 1, null)
                                            .setListener(new ChatRequestListener() {
                                        // Room creation uses the same invitee list; on resultCode
                                        // 0 the response is parsed for the new room.
                                        @Override
                                        public void onResponse(int status, int resultCode, JsonElement resultJson) {
                                            if(resultCode == 0) {
                                                final RoomCreate roomCreate = ChatResponses.createRoom(resultJson.getAsJsonObject());
                                                if(roomCreate.lists.size() > 0) {

                                                    // 2. 그 쪽으로 바로 초대 메시지를 보냄

                                                    String timeStamp = String.valueOf(System.currentTimeMillis());

                                                    // The first room in the creation response receives
                                                    // the call message.
                                                    ReqTalk reqTalk = new ReqTalk.Builder(roomCreate.lists.get(0).getRoom())
                                                            .setMsg(Prefs.PREF_CALL_MESSAGE.get())
                                                            .setUsrChatPK(timeStamp)
                                                            .build();

                                                    ChatDService.getInstance().reqTalk(reqTalk)
                                                            .setListener(new ChatRequestListener() {
                                                        @Override
                                                        public void onResponse(int status, int resultCode, JsonElement resultJson) {
                                                            if(resultCode == 0) {
                                                                // Same delayed success handling as in the
                                                                // existing-room branch.
                                                                btnCall.postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        btnCall.stopAnimation();
                                                                        // The dialog may have been closed meanwhile.
                                                                        if (!isAdded()) {
                                                                            return;
                                                                        }

                                                                        // 3. 메시지를 전송한 후에, 완료 메시지를 던지고, dialog를 종료한다.
                                                                        Toast.makeText(getContext(), String.format(getString(R.string.chat_call_someone_complete), memberDB.getName()),
                                                                                Toast.LENGTH_SHORT)
                                                                                .show();
                                                                        dismiss();
                                                                    }
                                                                }, 1000);
                                                            } else {
                                                                callFailed(memberDB.getName());
                                                            }
                                                        }
                                                    }).execute();
                                                }
                                            } else {
                                                // Creation refused by the server is reported the
                                                // same way as a failed message.
                                                callFailed(memberDB.getName());
                                            }
                                        }
                                    }).execute();
                                }
                            }
                        }).execute();
                    }
                });

                tvName.setText(memberDB.getName());
                tvRank.setText(memberDB.getRankName());

                // The cache lookup is keyed by member id; a null or empty path means no image is
                // cached.
                String profilePath = Caches.PROFILE_IMG.getProfileImagePath(memberDB.getMemberId());
                // A profile image is loaded only when a cached file path exists. Otherwise the
                // row shows the placeholder, not the image a recycled row had.
                if(!Strings.isNullOrEmpty(profilePath)) {
                    // The local path is given the file scheme before being passed to the image
                    // loader.
                    ImageLoaderHelper.getInstance().displayUserProfile(ivProfile, "file://" + profilePath);
                } else {
                    ImageLoaderHelper.getInstance().displayUserProfile(ivProfile, null);
                }

                // Applied on every bind, so a recycled row never keeps the size of its previous
                // position.
                updateConstraint(view, isSelected);
            }

            /**
             * The server refused the room or the call message: the button can be used again, and
             * the user is told.
             */
            private void callFailed(final String name) {
                // Posting to the button puts the work on the main thread; the toast is skipped
                // once the fragment is detached, because getString and getContext need it
                // attached.
                btnCall.post(new Runnable() {
                    @Override
                    public void run() {
                        btnCall.stopAnimation();
                        if (isAdded()) {
                            Toast.makeText(getContext(), getString(R.string.chat_call_someone_failed, name), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }

            private void updateConstraint(ConstraintLayout layoutRoot, boolean isSelected) {

                // The selected and normal layouts supply the two sets of constraints; both must
                // define the same view ids for the clone to fit the row.
                ConstraintSet constraintSet = new ConstraintSet();

                if(isSelected) {
                    constraintSet.clone(getContext(), R.layout.layout_member_call_item_big);
                } else {
                    constraintSet.clone(getContext(), R.layout.layout_member_call_item);
                }

                // Constraints are applied to the existing root, so the row's child views keep
                // their identity and contents.
                constraintSet.applyTo(layoutRoot);

                TransitionManager.beginDelayedTransition(layoutRoot);

            }
        }
    }
}
