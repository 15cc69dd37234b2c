package app.activation;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

public final class ListCollector implements FlowCollector {
    public final LogFragment fragment;

    public ListCollector(LogFragment owner) {
        this.fragment = owner;
    }

    /**
     * Every emission goes to submitList, which bumps the differ's generation. The same list instance
     * causes no update. Null clears all rows, and a first list is inserted without diffing. Any
     * other list is diffed on the config executor.
     */
    @Override
    public final Object emit(Object o, Continuation continuation) {
        List list = (List) o;
        this.fragment.adapter.differ.submitList(list);
        return Unit.INSTANCE;
    }
}
