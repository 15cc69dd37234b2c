package com.zenterex.automation.data;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.automation.log.AutomationLogDao;
import app.automation.log.ProcessedReferenceDao;

/**
 * The app's Room database (version 1): automation_logs and processed_references. One instance per
 * process, opened on the application context. AppDatabase_Impl creates the tables.
 */
public abstract class AppDatabase extends RoomDatabase {
    public static final String NAME = "zaad_automation.db";

    private static volatile AppDatabase instance;

    private volatile AutomationLogDao logDao;
    private volatile ProcessedReferenceDao processedReferenceDao;

    public static AppDatabase getInstance(Context context) {
        AppDatabase db = instance;
        if (db == null) {
            synchronized (AppDatabase.class) {
                db = instance;
                if (db == null) {
                    db = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, NAME).build();
                    instance = db;
                }
            }
        }
        return db;
    }

    public AutomationLogDao getLogDao() {
        if (logDao == null) {
            synchronized (this) {
                if (logDao == null) {
                    logDao = new AutomationLogDao(this);
                }
            }
        }
        return logDao;
    }

    public ProcessedReferenceDao getProcessedReferenceDao() {
        if (processedReferenceDao == null) {
            synchronized (this) {
                if (processedReferenceDao == null) {
                    processedReferenceDao = new ProcessedReferenceDao(this);
                }
            }
        }
        return processedReferenceDao;
    }
}
