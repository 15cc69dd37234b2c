/*
 * Serves as Room's insertion adapter for two tables, choosing the SQL text and the binding code by
 * the kind set at construction. Callers acquire a compiled statement, call bind with a matching
 * entity, execute it and then release it. bind must get an AutomationLogEntity for kind 0 and a
 * ProcessedReferenceEntity for any other kind, or the cast fails.
 */
package app.automation.log;

import androidx.room.EntityInsertionAdapter;

import com.zenterex.automation.data.AppDatabase;

import androidx.sqlite.db.SupportSQLiteStatement;

import kotlin.jvm.internal.Intrinsics;

/** Insert statement for both tables: kind 0 writes automation logs, any other kind writes processed references. */
public final class AutomationLogInsertAdapter extends EntityInsertionAdapter<Object> {
    public final int kind;

    @Override
    public final String createQuery() {
        switch (kind) {
            case 0:
                // nullif turns a bound id of 0 into NULL, and OR ABORT makes a conflicting row
                // fail the statement instead of replacing the stored one.
                return "INSERT OR ABORT INTO `automation_logs` (`id`,`created_at`,`sms_body`,`sender`,`reference`,`amount`,`ussd`,`status`,`detail`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            default:
                // OR IGNORE skips a row whose insert would break a constraint, without raising an
                // error.
                return "INSERT OR IGNORE INTO `processed_references` (`reference`,`processed_at`) VALUES (?,?)";
        }
    }

    /**
     * The bind calls take the 1-based index first and the value second. The indexes follow the
     * column order in createQuery.
     */
    public final void bind(SupportSQLiteStatement statement, Object entity) {
        switch (this.kind) {
            case 0: {
                AutomationLogEntity automationLogEntity = (AutomationLogEntity) entity;
                statement.bindLong(1, automationLogEntity.id);
                statement.bindLong(2, automationLogEntity.createdAt);
                statement.bindString(3, automationLogEntity.smsBody);
                String sender = automationLogEntity.sender;
                // Nullable columns take bindNull when the field is null; smsBody and status are
                // bound without a check because the entity constructor rules out null for them.
                if (sender == null) { statement.bindNull(4); } else { statement.bindString(4, sender); }
                String reference = automationLogEntity.reference;
                if (reference == null) { statement.bindNull(5); } else { statement.bindString(5, reference); }
                String amount = automationLogEntity.amount;
                if (amount == null) { statement.bindNull(6); } else { statement.bindString(6, amount); }
                String ussd = automationLogEntity.ussd;
                if (ussd == null) { statement.bindNull(7); } else { statement.bindString(7, ussd); }
                statement.bindString(8, automationLogEntity.status);
                String detail = automationLogEntity.detail;
                if (detail == null) { statement.bindNull(9); } else { statement.bindString(9, detail); }
                return;
            }
            default: {
                ProcessedReferenceEntity processedReferenceEntity = (ProcessedReferenceEntity) entity;
                statement.bindString(1, processedReferenceEntity.reference);
                statement.bindLong(2, processedReferenceEntity.processedAt);
                return;
            }
        }
    }

    /**
     * The kind stays fixed for the adapter's life; AutomationLogDao passes 0 and
     * ProcessedReferenceDao passes 1.
     */
    public AutomationLogInsertAdapter(AppDatabase appDatabase, int kind) {
        super(appDatabase);
        Intrinsics.checkNotNullParameter(appDatabase, "database");
        this.kind = kind;
    }
}
