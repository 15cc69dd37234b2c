package app.activation;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import app.core.UnitValue;
import app.flow.ValueCollector;
import app.list.DiffRunnable;
import app.list.ItemDiffer;
import app.list.ListUpdateTarget;
import app.suspend.SuspendCallback;

public final class ListCollector implements ValueCollector {
    public final LogFragment fragment;

    public ListCollector(LogFragment owner) {
        this.fragment = owner;
    }

    /**
     * Every emission bumps the generation, which is passed to DiffRunnable. The same list instance
     * causes no update. Null clears all rows, and a first list is inserted without diffing. Any
     * other list is diffed on the config executor.
     */
    @Override
    public final Object emit(Object o, SuspendCallback continuation) {
        List list = (List) o;
        ItemDiffer differ = this.fragment.adapter.differ;
        int i = differ.generation + 1;
        differ.generation = i;
        List list2 = differ.currentList;
        if (list != list2) {
            ListUpdateTarget updateCallback = differ.updateCallback;
            if (list == null) {
                int size = list2.size();
                differ.currentList = null;
                differ.readOnlyList = Collections.emptyList();
                updateCallback.onRemoved(0, size);
                differ.onCurrentListChanged(null);
            } else {
                if (list2 == null) {
                    differ.currentList = list;
                    differ.readOnlyList = Collections.unmodifiableList(list);
                    updateCallback.onInserted(0, list.size());
                    differ.onCurrentListChanged(null);
                } else {
                    ((Executor) differ.config.addButton).execute(new DiffRunnable(differ, list2, list, i));
                }
            }
        }
        return UnitValue.INSTANCE;
    }
}
