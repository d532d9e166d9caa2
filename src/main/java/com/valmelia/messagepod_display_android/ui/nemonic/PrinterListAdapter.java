/*
 * Adapter for the list of discovered printers. Rows are added through addItem, which drops any MAC
 * address already listed. Each row shows "name(mac)" and a selection mark. The selected printer is
 * matched by MAC address, and row taps go to the listener.
 */
package com.valmelia.messagepod_display_android.ui.nemonic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valmelia.messagepod_display_android.R;

import java.util.ArrayList;

public class PrinterListAdapter extends RecyclerView.Adapter<PrinterListAdapter.ViewHolder> {

    private ArrayList<PrinterListItem> mItems = new ArrayList<>();
    private Context mContext;
    private OnPrinterListAdapterListener mListener;
    
    private PrinterListItem mSelectedPrinter;

    public PrinterListAdapter(Context context) {
        mContext = context;
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The inflated row is not attached here, since RecyclerView adds it to the parent itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_printer_list, parent, false);
        
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        PrinterListItem item = mItems.get(position);
        String macAddr = item.getMacAddr();
        viewHolder.bind(item);        
        // The listener is set again on every bind, so a recycled row always reports the item at
        // its current position.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickItem(item);
                }
            }
        });
        
        // Selection compares MAC strings, not objects. A printer restored from preferences is a
        // separate instance, but it still highlights the found row with the same address.
        if (macAddr != null && mSelectedPrinter != null && macAddr.equals(mSelectedPrinter.getMacAddr())) {
            viewHolder.setSelected(true);
        } else {
            viewHolder.setSelected(false);            
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
    
    public void addItem(PrinterListItem item) {
        // A duplicate is not added, but the list is still refreshed.
        if (!checkDuplicationMac(item.getMacAddr())) {
            mItems.add(item);
        }
        notifyDataSetChanged();
    }
    
    public void reset() {
        // Does not notify, so rows stay on screen until the next notify call.
        mItems.clear();
    }
    
    public void setListener(OnPrinterListAdapterListener listener) {
        mListener = listener;
    }
    
    public void setSelectedPrinter(PrinterListItem printer) {
        mSelectedPrinter = printer;
        notifyDataSetChanged();
    }

    public boolean checkDuplicationMac(String mac) {
        // Linear scan over the list. A null mac throws NullPointerException before any comparison.
        for (int i = 0; i < mItems.size(); i++) {
            if (mac.equals(mItems.get(i).getMacAddr())) {
                return true;
            }
        }

        return false;
    }
    
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvName;
        ImageView ivSelection;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_name);
            ivSelection = itemView.findViewById(R.id.iv_selection);
        }
        
        public void bind(PrinterListItem item) {
            tvName.setText(String.format("%s(%s)", item.getName(), item.getMacAddr()));
        }
        
        public void setSelected(boolean selected) {
            // GONE rather than INVISIBLE, so unselected rows take up no space for the icon.
            ivSelection.setVisibility(selected ? View.VISIBLE : View.GONE);
        }
    }
    
    public interface OnPrinterListAdapterListener {
        public void onClickItem(PrinterListItem item);
    }
}
