/*
 * Shows a list of FileItem entries in a RecyclerView, with one inflated item_file row per entry.
 * The adapter reads the list it was given directly, so the owner changes that list and then calls
 * a RecyclerView notify method. Each bind fills in the name, the size or a folder label, the time,
 * the icon and the favourite mark. Taps on the row and on the more button go to a single
 * OnItemClickListener.
 */
package com.aldenia.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.aldenia.app.R;
import com.aldenia.app.model.FileItem;
import com.aldenia.app.utils.FormatUtils;

import java.util.List;

public class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> {

    /**
     * Caller-owned list, not copied. Positions index straight into it, and getItemCount reports
     * its current size.
     */
    private List<FileItem> list;
    private OnItemClickListener listener;

    /**
     * Both callbacks receive the FileItem captured when the row was last bound, not an adapter
     * position.
     */
    public interface OnItemClickListener {
        void onItemClick(FileItem item);
        void onMoreClick(FileItem item);
    }

    public FileAdapter(List<FileItem> list, OnItemClickListener listener) {
        this.list = list;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FileItem item = list.get(position);

        holder.tvName.setText(item.getName());

        // Folders always get the folder icon and a fixed label, whatever their icon string or
        // size.
        if (item.isFolder()) {
            holder.tvSize.setText("文件夹");
            holder.ivIcon.setImageResource(R.drawable.ic_folder);
        } else {
            // A non-null precomputed size text is used even if it is empty. Only when it is null
            // is the byte count from getSize() formatted.
            holder.tvSize.setText(item.getSizeText() != null ? item.getSizeText() : FormatUtils.formatFileSize(item.getSize()));
            holder.ivIcon.setImageResource(getIconRes(item.getIcon()));
        }

        holder.tvTime.setText(FormatUtils.formatTime(item.getCreateTime()));
        // Only a favourite value of exactly 1 shows the mark. 0 or any other value hides it, which
        // also clears a mark left on a recycled row.
        holder.ivFavorite.setVisibility(item.getFavorite() == 1 ? View.VISIBLE : View.GONE);

        // Listeners are reattached on every bind because the lambdas capture this item. Without
        // this, a recycled row would report the previous item.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(item));
        holder.btnMore.setOnClickListener(v -> listener.onMoreClick(item));
    }

    /**
     * Maps the item's icon kind string to a drawable. Null and any unrecognised kind, e.g. "zip",
     * fall back to the generic file icon.
     */
    private int getIconRes(String icon) {
        if (icon == null) return R.drawable.ic_file;

        switch (icon) {
            case "folder": return R.drawable.ic_folder;
            case "image": return R.drawable.ic_image;
            case "video": return R.drawable.ic_video;
            case "audio": return R.drawable.ic_audio;
            case "pdf": return R.drawable.ic_pdf;
            case "word": return R.drawable.ic_doc;
            case "excel": return R.drawable.ic_excel;
            case "ppt": return R.drawable.ic_ppt;
            case "text": return R.drawable.ic_text;
            case "archive": return R.drawable.ic_archive;
            case "code": return R.drawable.ic_code;
            case "apk": return R.drawable.ic_apk;
            default: return R.drawable.ic_file;
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up the row's views once at creation so binds don't repeat findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        ImageView ivFavorite;
        ImageView btnMore;
        TextView tvName;
        TextView tvSize;
        TextView tvTime;

        ViewHolder(View itemView) {
            super(itemView);
            ivIcon = itemView.findViewById(R.id.ivIcon);
            ivFavorite = itemView.findViewById(R.id.ivFavorite);
            btnMore = itemView.findViewById(R.id.btnMore);
            tvName = itemView.findViewById(R.id.tvName);
            tvSize = itemView.findViewById(R.id.tvSize);
            tvTime = itemView.findViewById(R.id.tvTime);
        }
    }
}
