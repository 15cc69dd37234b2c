package app.automation.log;

import com.zenterex.automation.data.AppDatabase;

import core.LazyValue;
import core.UnitValue;

import dbsupport.SqlStatement;
import dbsupport.WritableDatabase;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import persistence.SharedStatement;

public final class DeleteAllCallable implements Callable {

    public final AutomationLogDao dao;

    public DeleteAllCallable(AutomationLogDao automationLogDao) {
        this.dao = automationLogDao;
    }

    @Override
    public final Object call() {
        UnitValue unit = UnitValue.INSTANCE;
        AutomationLogDao automationLogDao = this.dao;
        // The statement is claimed before the transaction starts and handed back only after
        // endTransaction, so it stays reserved for the whole delete.
        SharedStatement deleteStatement = automationLogDao.deleteStatement;
        AppDatabase appDatabase = automationLogDao.database;
        ((AppDatabase) deleteStatement.database).assertNotMainThread();
        SqlStatement statement = ((AtomicBoolean) deleteStatement.inUse).compareAndSet(false, true) ? (SqlStatement) ((LazyValue) deleteStatement.cachedStatement).get() : deleteStatement.createStatement();
        try {
            appDatabase.assertNotMainThread();
            appDatabase.assertNotMainThread();
            WritableDatabase writableDatabase = appDatabase.getOpenHelper().getWritableDatabase();
            appDatabase.invalidationTracker.syncTriggers(writableDatabase);
            if (writableDatabase.isWriteAheadLoggingEnabled()) {
                writableDatabase.beginTransactionNonExclusive();
            } else {
                writableDatabase.beginTransaction();
            }
            try {
                statement.executeUpdateDelete();
                // If the delete throws, the transaction is not marked successful and no rows are
                // removed.
                appDatabase.getOpenHelper().getWritableDatabase().setTransactionSuccessful();
                // The value returned is the unit instance, not a row count.
                return unit;
            } finally {
                appDatabase.endTransaction();
            }
        } finally {
            deleteStatement.release(statement);
        }
    }
}
