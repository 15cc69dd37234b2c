/*
 * Does the database work behind both DAOs as a Callable that Room's coroutine runner calls on its
 * own thread. owner is the DAO that supplies the database and insert adapter, and argument is
 * either the entity to insert or the prepared RoomSQLiteQuery, so kind must match both types or
 * the casts throw. Writes run in an explicit transaction, and reads go through a cursor that is
 * closed before returning.
 */
package app.automation.log;

import android.database.Cursor;

import androidx.room.util.DBUtil;
import com.zenterex.automation.data.AppDatabase;

import androidx.room.RoomSQLiteQuery;

import androidx.room.util.CursorUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;


/**
 * Runs one DAO operation: kind 0 inserts a log, 1 reads all logs, 2 inserts a processed reference,
 * any other kind checks whether a reference was processed.
 */
public final class DaoCallable implements Callable {

    public final int kind;

    public final Object owner;
    public final Object argument;

    public DaoCallable(Object owner, int kind, Object argument) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final Object call() {
        Long insertedId;
        Boolean exists;
        switch (this.kind) {
            case 0:
                AutomationLogDao automationLogDao = (AutomationLogDao) this.owner;
                AppDatabase appDatabase = automationLogDao.database;
                // The transaction commits only if setTransactionSuccessful runs before
                // endTransaction; if bind or the insert throws, endTransaction rolls it back.
                appDatabase.beginTransaction();
                try {
                    AutomationLogInsertAdapter automationLogInsertAdapter = automationLogDao.insertStatement;
                    AutomationLogEntity automationLogEntity = (AutomationLogEntity) this.argument;
                    // The compiled statement belongs to the adapter and is shared, so it is
                    // released in finally even when bind or executeInsert throws.
                    SupportSQLiteStatement statement = automationLogInsertAdapter.acquire();
                    long rowId;
                    try {
                        automationLogInsertAdapter.bind(statement, automationLogEntity);
                        rowId = statement.executeInsert();
                    } finally {
                        automationLogInsertAdapter.release(statement);
                    }
                    // The row id is boxed because call returns Object, and Room's runner passes it
                    // on as the suspend result.
                    insertedId = Long.valueOf(rowId);
                    appDatabase.getOpenHelper().getWritableDatabase().setTransactionSuccessful();
                } finally {
                    appDatabase.endTransaction();
                }
                return insertedId;
            case 1:
                AutomationLogDao automationLogDao2 = (AutomationLogDao) this.owner;
                RoomSQLiteQuery logsQuery = (RoomSQLiteQuery) this.argument;
                // The false flag keeps the read outside a transaction, and null means no
                // cancellation signal.
                Cursor cursor = DBUtil.query(automationLogDao2.database, logsQuery, false, null);
                try {
                    // Column positions are looked up by name once before the loop; a missing
                    // column throws instead of reading the wrong one.
                    int colIndexOrThrow = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int colIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(cursor, "created_at");
                    int colIndexOrThrow3 = CursorUtil.getColumnIndexOrThrow(cursor, "sms_body");
                    int colIndexOrThrow4 = CursorUtil.getColumnIndexOrThrow(cursor, "sender");
                    int colIndexOrThrow5 = CursorUtil.getColumnIndexOrThrow(cursor, "reference");
                    int colIndexOrThrow6 = CursorUtil.getColumnIndexOrThrow(cursor, "amount");
                    int colIndexOrThrow7 = CursorUtil.getColumnIndexOrThrow(cursor, "ussd");
                    int colIndexOrThrow8 = CursorUtil.getColumnIndexOrThrow(cursor, "status");
                    int colIndexOrThrow9 = CursorUtil.getColumnIndexOrThrow(cursor, "detail");
                    // getCount presizes the list so that adding every row needs no growth.
                    ArrayList<AutomationLogEntity> logs = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // The isNull checks cover the columns the entity allows to be null;
                        // sms_body and status are read directly, and a NULL there would fail the
                        // entity's null check.
                        logs.add(new AutomationLogEntity(
                                cursor.getLong(colIndexOrThrow),
                                cursor.getLong(colIndexOrThrow2),
                                cursor.getString(colIndexOrThrow3),
                                cursor.isNull(colIndexOrThrow4) ? null : cursor.getString(colIndexOrThrow4),
                                cursor.isNull(colIndexOrThrow5) ? null : cursor.getString(colIndexOrThrow5),
                                cursor.isNull(colIndexOrThrow6) ? null : cursor.getString(colIndexOrThrow6),
                                cursor.isNull(colIndexOrThrow7) ? null : cursor.getString(colIndexOrThrow7),
                                cursor.getString(colIndexOrThrow8),
                                cursor.isNull(colIndexOrThrow9) ? null : cursor.getString(colIndexOrThrow9)
                        ));
                    }
                    return logs;
                } finally {
                    // Only the cursor is closed here. The query stays open because a flow may run
                    // this same callable again after each table change, and finalize releases it.
                    cursor.close();
                }
            case 2:
                ProcessedReferenceDao processedReferenceDao = (ProcessedReferenceDao) this.owner;
                AppDatabase appDatabase2 = processedReferenceDao.database;
                // Uses the same transaction pattern as kind 0; when OR IGNORE skips a duplicate,
                // the empty transaction still commits.
                appDatabase2.beginTransaction();
                try {
                    AutomationLogInsertAdapter automationLogInsertAdapter2 = processedReferenceDao.insertStatement;
                    ProcessedReferenceEntity processedReferenceEntity = (ProcessedReferenceEntity) this.argument;
                    SupportSQLiteStatement statement2 = automationLogInsertAdapter2.acquire();
                    long rowId2;
                    try {
                        automationLogInsertAdapter2.bind(statement2, processedReferenceEntity);
                        rowId2 = statement2.executeInsert();
                    } finally {
                        automationLogInsertAdapter2.release(statement2);
                    }
                    insertedId = Long.valueOf(rowId2);
                    appDatabase2.getOpenHelper().getWritableDatabase().setTransactionSuccessful();
                } finally {
                    appDatabase2.endTransaction();
                }
                return insertedId;
            default:
                AppDatabase appDatabase3 = ((ProcessedReferenceDao) this.owner).database;
                RoomSQLiteQuery existsQuery = (RoomSQLiteQuery) this.argument;
                Cursor existsCursor = DBUtil.query(appDatabase3, existsQuery, false, null);
                try {
                    // SELECT EXISTS yields one row holding 0 or 1, so any non-zero value means the
                    // reference is stored; if no row comes back, the answer is false.
                    if (existsCursor.moveToFirst()) {
                        exists = Boolean.valueOf(existsCursor.getInt(0) != 0);
                    } else {
                        exists = Boolean.FALSE;
                    }
                    return exists;
                } finally {
                    existsCursor.close();
                    // This query serves a single call, so it goes back to Room's pool as soon as
                    // the cursor is closed.
                    existsQuery.release();
                }
        }
    }

    @Override
    public void finalize() throws Throwable {
        // Releases the query that case 1 kept open; the other kinds hold nothing to release and
        // defer to Object.finalize.
        switch (this.kind) {
            case 1:
                ((RoomSQLiteQuery) this.argument).release();
                break;
            default:
                super.finalize();
                break;
        }
    }
}
