package app.automation.log;

import com.zenterex.automation.data.AppDatabase;

import continuations.ContinuationFrame;

import querying.DatabaseCoroutines;

public final class AutomationLogDao {
    public final AppDatabase database;
    public final AutomationLogInsertAdapter insertStatement;
    public final AutomationLogDeleteStatement deleteStatement;

    public AutomationLogDao(AppDatabase appDatabase) {
        this.database = appDatabase;
        // Kind 0 makes the adapter write to automation_logs.
        this.insertStatement = new AutomationLogInsertAdapter(appDatabase, 0);
        this.deleteStatement = new AutomationLogDeleteStatement(appDatabase);
    }

    /**
     * The returned Object is either the inserted row id as a Long or a suspension marker, with the
     * result going to continuation.
     */
    public final Object insert(AutomationLogEntity automationLogEntity, ContinuationFrame continuation) {
        DaoCallable callable = new DaoCallable(this, 0, automationLogEntity);
        final AppDatabase appDatabase = this.database;
        return DatabaseCoroutines.execute(appDatabase, callable, continuation);
    }
}
