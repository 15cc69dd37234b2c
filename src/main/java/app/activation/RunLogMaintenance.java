/*
 * A suspend block, written as a Function2, that makes one DAO call.
 */
package app.activation;

import app.automation.log.AutomationLogDao;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

/** Coroutine block that deletes every log row (DeleteAllCallable through the DAO). */
public final class RunLogMaintenance implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {
    public final AutomationLogDao dao;

    public RunLogMaintenance(AutomationLogDao dao, Continuation<?> completion) {
        this.dao = dao;
    }

    @Override
    public Object invoke(CoroutineScope scope, Continuation<? super Unit> continuation) {
        // The continuation is passed through, so a suspended deleteAll returns the suspension
        // marker here and resumes the caller once the delete finishes.
        return this.dao.deleteAll(continuation);
    }
}
