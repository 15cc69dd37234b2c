package app.automation.log;

import android.os.CancellationSignal;

import cancellation.CancelAction;

import checks.Guards;

import com.zenterex.automation.data.AppDatabase;

import continuations.ContinuationFrame;

import coroutines.CancellableSuspension;
import coroutines.DispatcherContext;
import coroutines.LaunchedJob;
import coroutines.Launcher;
import coroutines.Scopes;

import interception.Continuations;

import querying.BoundQuery;
import querying.CancellableQueryBlock;
import querying.DatabaseCoroutines;
import querying.TransactionContextElement;

public final class ProcessedReferenceDao {
    public final AppDatabase database;
    public final AutomationLogInsertAdapter insertStatement;

    public ProcessedReferenceDao(AppDatabase appDatabase) {
        this.database = appDatabase;
        // Any kind other than 0 makes the adapter write to processed_references.
        this.insertStatement = new AutomationLogInsertAdapter(appDatabase, 1);
    }

    public final Object isReferenceProcessed(String reference, ContinuationFrame continuation) {
        final BoundQuery query = BoundQuery.acquire("SELECT EXISTS(SELECT 1 FROM processed_references WHERE reference = ? LIMIT 1)", 1);
        query.bindString(reference, 1);
        final CancellationSignal cancellationSignal = new CancellationSignal();
        // Kind 3 releases the query after reading it, so each call builds a new query.
        DaoCallable callable = new DaoCallable(this, 3, query);
        AppDatabase appDatabase = this.database;
        Object returnedValue;
        // Inside an open transaction the query runs directly on the calling thread.
        if (appDatabase.isOpen() && appDatabase.getOpenHelper().getWritableDatabase().inTransaction()) {
            returnedValue = callable.call();
        } else {
            Guards.check(continuation.getContext().get(TransactionContextElement.KEY));
            DispatcherContext dispatcher = DatabaseCoroutines.dispatcherFor(appDatabase);
            CancellableSuspension suspension = new CancellableSuspension(Continuations.intercepted(continuation), 1);
            suspension.initCancellability();
            LaunchedJob job = Launcher.launch(Scopes.GLOBAL, dispatcher, new CancellableQueryBlock(callable, suspension, null), 2);
            // Cancelling the suspension cancels the signal and the launched job.
            suspension.onCancellation(new CancelAction(cancellationSignal, 1, job));
            returnedValue = suspension.result();
        }
        return returnedValue;
    }
}
