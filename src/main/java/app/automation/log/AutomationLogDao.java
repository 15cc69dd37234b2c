/*
 * Gives coroutine callers access to the automation log table. Each method wraps its SQL work in a
 * callable and passes it to Room's coroutine runner, which suspends the caller until the work is
 * done. The insert and delete statements are built once and reached by the callables through the
 * public fields.
 */
package app.automation.log;

import com.zenterex.automation.data.AppDatabase;

import kotlin.coroutines.Continuation;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomSQLiteQuery;

import kotlinx.coroutines.flow.Flow;

public final class AutomationLogDao {
    public final AppDatabase database;
    public final AutomationLogInsertAdapter insertStatement;
    public final AutomationLogDeleteStatement deleteStatement;

    public AutomationLogDao(AppDatabase appDatabase) {
        this.database = appDatabase;
        this.insertStatement = new AutomationLogInsertAdapter(appDatabase, 0);
        this.deleteStatement = new AutomationLogDeleteStatement(appDatabase);
    }

    public final Object insert(AutomationLogEntity automationLogEntity, Continuation continuation) {
        DaoCallable callable = new DaoCallable(this, 0, automationLogEntity);
        final AppDatabase appDatabase = this.database;
        // The true flag runs the insert in a transaction, and the result is the new row id as a
        // Long.
        return CoroutinesRoom.execute(appDatabase, true, callable, continuation);
    }

    /** Every log, newest first; emits again after each change to automation_logs. */
    public final Flow observeAll() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM automation_logs ORDER BY created_at DESC, id DESC", 0);
        // Room reruns the read whenever a listed table changes, and the callable keeps the query
        // until it is finalized.
        return CoroutinesRoom.createFlow(this.database, false, new String[]{"automation_logs"}, new DaoCallable(this, 1, query));
    }

    public final Object deleteAll(Continuation continuation) {
        return CoroutinesRoom.execute(this.database, true, new DeleteAllCallable(this), continuation);
    }
}
