/*
 * A suspend block, written as a Function2, that keeps the log list in step with the log table.
 */
package app.activation;

import app.automation.log.AutomationLogDao;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine block launched by LogFragment for each view: collects the DAO's all-logs Flow into the
 * list until the view's lifecycle scope is cancelled.
 */
public final class ObserveLogs implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final LogFragment fragment;
    public final AutomationLogDao dao;

    public ObserveLogs(LogFragment fragment, Continuation<?> completion, AutomationLogDao dao) {
        this.fragment = fragment;
        this.dao = dao;
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        // collect does not return while the Flow stays open. Each emitted value goes to a
        // ListCollector for the fragment, and collect's result, which may be the suspension
        // marker, is passed straight back as this block's result.
        return this.dao.observeAll().collect(new ListCollector(this.fragment), continuation);
    }
}
