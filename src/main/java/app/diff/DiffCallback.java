/*
 * Lets DiffUtil match log rows between list updates. A row that keeps its id but has changed
 * fields counts as the same item with new contents, so it is rebound in place rather than removed
 * and inserted.
 */
package app.diff;

import androidx.recyclerview.widget.DiffUtil;

import app.automation.log.AutomationLogEntity;

/**
 * Item callback for the log list (kind 1): rows with the same id are the same item, and equal
 * entities have the same contents.
 */
public final class DiffCallback extends DiffUtil.ItemCallback<AutomationLogEntity> {
    public final int kind;

    public DiffCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean areItemsTheSame(AutomationLogEntity oldItem, AutomationLogEntity newItem) {
        return oldItem.id == newItem.id;
    }

    @Override
    public boolean areContentsTheSame(AutomationLogEntity oldItem, AutomationLogEntity newItem) {
        // Relies on AutomationLogEntity's equals; any field that equals compares counts as a
        // content change.
        return oldItem.equals(newItem);
    }
}
