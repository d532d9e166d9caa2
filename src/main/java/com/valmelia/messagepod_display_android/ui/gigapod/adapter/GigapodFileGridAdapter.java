/*
 * Shows GigapodFile entries as grid cells in a RecyclerView and passes taps to one registered
 * listener. The adapter owns a single ArrayList. Both init and setDataList replace its contents
 * entirely and then call notifyDataSetChanged, so the whole grid redraws. Each cell is inflated
 * from one layout and filled by ViewHolder.bind. Folders get a folder icon; for other entries the
 * icon comes from the file type derived from the name.
 */
package com.valmelia.messagepod_display_android.ui.gigapod.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valmelia.messagepod_display_android.R;
import com.valmelia.messagepod_display_android.application.Defs;
import com.valmelia.messagepod_display_android.model.data.gigapod.GigapodFile;
import com.valmelia.messagepod_display_android.storage.Prefs;
import com.valmelia.messagepod_display_android.util.ChatUtil;
import com.valmelia.messagepod_display_android.util.ImageLoaderHelper;

import java.util.ArrayList;
import java.util.List;

public class GigapodFileGridAdapter extends RecyclerView.Adapter<GigapodFileGridAdapter.ViewHolder> {

    /**
     * Receives the entry whose cell was tapped. It is set through setListener, and taps are
     * ignored while it is null.
     */
    public interface OnGigapodFileGridAdapterListener {
        void onClickItem(GigapodFile item);
    }

    private Context mContext;
    /**
     * Backs every position. getDataList returns this same instance, so edits made through it
     * appear on screen only after a notify call.
     */
    private ArrayList<GigapodFile> mDataList = new ArrayList<>();
    private OnGigapodFileGridAdapterListener mListener;

    public GigapodFileGridAdapter(Context context) {
        mContext = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_gigapod_item_grid, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        holder.bind(mDataList.get(position));
        // A fresh listener is attached on every bind. This replaces the one left from the view's
        // previous position when the cell is recycled.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickItem(mDataList.get(position));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * Resets the grid to two fixed root folder entries and drops whatever was shown before.
     */
    public void init() {
        mDataList.clear();

        mDataList.add(new GigapodFile("1", "MyFolder"));
        mDataList.add(new GigapodFile("1{2", "ShareFolder"));

        notifyDataSetChanged();
    }

    /**
     * Copies the given entries into the owned list instead of keeping a reference to the caller's
     * list.
     */
    public void setDataList(List<GigapodFile> list) {
        mDataList.clear();
        mDataList.addAll(list);
        notifyDataSetChanged();
    }

    public void setListener(OnGigapodFileGridAdapterListener listener) {
        mListener = listener;
    }

    public ArrayList<GigapodFile> getDataList() {
        return mDataList;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivImage;
        TextView tvName;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            ivImage = itemView.findViewById(R.id.layout_gigapod_item_image);
            tvName = itemView.findViewById(R.id.layout_gigapod_item_name);
        }

        public void bind(GigapodFile data) {
            // Folders always get the folder icon and show their name. Other entries branch on
            // ChatUtil.getFileType(name).
            if (data.isFolder()) {
                ivImage.setImageResource(R.drawable.baseline_folder_white_48);
                tvName.setText(data.name);
            } else {
                Defs.FILE_TYPE fileType = ChatUtil.getFileType(data.name);
                switch (fileType) {
                    case IMAGE: {
                        if (data.thumbnail) {
                            // load thumbnail
                            String url = String.format("http://%s/%s/%s/300", Prefs.PREF_GIGAPOD_SERVER.get(), "app/item/image", data.id);
                            ImageLoaderHelper.getInstance().displayGigapodThumb(ivImage, url);
                        } else {
                            // load failed image
                            ivImage.setImageResource(R.drawable.baseline_broken_image_white_48);
                        }

                        break;
                    }
                    case VIDEO:
                        ivImage.setImageResource(R.drawable.baseline_movie_white_48);
                        break;
                    case AUDIO:
                        ivImage.setImageResource(R.drawable.baseline_music_video_white_48);
                        break;
                    default:
                        // No icon for other files, and none left from a recycled cell.
                        ivImage.setImageDrawable(null);
                        break;
                }

                // The name is set after the switch, so every file type shows its name whatever
                // icon it gets.
                tvName.setText(data.name);
            }
        }
    }
}
