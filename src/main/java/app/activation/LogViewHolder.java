package app.activation;

import android.widget.LinearLayout;

import app.binding.LogItemBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds the row binding so binding a row needs no view lookups.
 */
public final class LogViewHolder extends RecyclerView.ViewHolder {
    public final LogItemBinding binding;

    public LogViewHolder(LogItemBinding itemBinding) {
        super((LinearLayout) itemBinding.root);
        this.binding = itemBinding;
    }
}
