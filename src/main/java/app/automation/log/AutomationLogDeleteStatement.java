/*
 * Shared DELETE statement that empties the automation log table; Room compiles it once and hands
 * it out through acquire and release.
 */
package app.automation.log;

import com.zenterex.automation.data.AppDatabase;

import androidx.room.SharedSQLiteStatement;

public final class AutomationLogDeleteStatement extends SharedSQLiteStatement {
    @Override
    public final String createQuery() {
        return "DELETE FROM automation_logs";
    }

    public AutomationLogDeleteStatement(AppDatabase appDatabase) {
        super(appDatabase);
    }
}
