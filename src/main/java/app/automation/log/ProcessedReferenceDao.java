/*
 * Lets coroutine callers record a handled reference and ask whether one was recorded before; each
 * call builds a DaoCallable for Room's coroutine runner.
 */
package app.automation.log;

import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;

import androidx.room.RoomSQLiteQuery;

import com.zenterex.automation.data.AppDatabase;

import kotlin.coroutines.Continuation;




public final class ProcessedReferenceDao {
    public final AppDatabase database;
    public final AutomationLogInsertAdapter insertStatement;

    public ProcessedReferenceDao(AppDatabase appDatabase) {
        this.database = appDatabase;
        this.insertStatement = new AutomationLogInsertAdapter(appDatabase, 1);
    }

    public final Object isReferenceProcessed(String reference, Continuation continuation) {
        // The query comes from Room's pool with one bind slot, and the callable releases it after
        // reading the single result.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT 1 FROM processed_references WHERE reference = ? LIMIT 1)", 1);
        query.bindString(1, reference);
        // The signal lets Room cancel the running query when the calling coroutine is cancelled.
        final CancellationSignal cancellationSignal = new CancellationSignal();
        // Kind 3 falls through to the callable's default branch, which yields a Boolean.
        DaoCallable callable = new DaoCallable(this, 3, query);
        AppDatabase appDatabase = this.database;
        Object returnedValue = CoroutinesRoom.execute(appDatabase, false, cancellationSignal, callable, continuation);
        return returnedValue;
    }

    /** Records a handled reference; a reference already stored is left as it is (OR IGNORE). */
    public final Object insert(ProcessedReferenceEntity entity, Continuation continuation) {
        DaoCallable callable = new DaoCallable(this, 2, entity);
        return CoroutinesRoom.execute(this.database, true, callable, continuation);
    }
}
