/*
 * Empties the automation log table when Room's coroutine runner calls it for
 * AutomationLogDao.deleteAll, and returns Unit as the suspend result.
 */
package app.automation.log;

import com.zenterex.automation.data.AppDatabase;

import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import kotlin.Unit;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;


public final class DeleteAllCallable implements Callable {

    public final AutomationLogDao dao;

    public DeleteAllCallable(AutomationLogDao automationLogDao) {
        this.dao = automationLogDao;
    }

    @Override
    public final Object call() {
        Unit unit = Unit.INSTANCE;
        AutomationLogDao automationLogDao = this.dao;
        SharedSQLiteStatement deleteStatement = automationLogDao.deleteStatement;
        AppDatabase appDatabase = automationLogDao.database;
        // The shared statement is acquired before the transaction starts and released in the outer
        // finally, after endTransaction, so it is returned whether the delete succeeds or throws.
        SupportSQLiteStatement statement = deleteStatement.acquire();
        try {
            appDatabase.beginTransaction();
            try {
                statement.executeUpdateDelete();
                // Marking success before endTransaction is what commits the delete.
                appDatabase.getOpenHelper().getWritableDatabase().setTransactionSuccessful();
                return unit;
            } finally {
                appDatabase.endTransaction();
            }
        } finally {
            deleteStatement.release(statement);
        }
    }
}
