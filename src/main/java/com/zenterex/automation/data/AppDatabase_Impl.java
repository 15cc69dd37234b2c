package com.zenterex.automation.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

/** Written by hand in place of room-compiler's output for AppDatabase (no room-compiler here). */
public final class AppDatabase_Impl extends AppDatabase {
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        SupportSQLiteOpenHelper.Callback callback = new SupportSQLiteOpenHelper.Callback(1) {
            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `automation_logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `created_at` INTEGER NOT NULL, `sms_body` TEXT NOT NULL, `sender` TEXT, `reference` TEXT, `amount` TEXT, `ussd` TEXT, `status` TEXT NOT NULL, `detail` TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `processed_references` (`reference` TEXT NOT NULL, `processed_at` INTEGER NOT NULL, PRIMARY KEY(`reference`))");
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Marks the database open and lets the invalidation tracker watch both tables, so
                // Flows re-query after writes.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return config.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(callback).build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, new HashMap<>(), new HashMap<>(), "automation_logs", "processed_references");
    }

    @Override
    public void clearAllTables() {
        assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        beginTransaction();
        try {
            db.execSQL("DELETE FROM `automation_logs`");
            db.execSQL("DELETE FROM `processed_references`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }
}
