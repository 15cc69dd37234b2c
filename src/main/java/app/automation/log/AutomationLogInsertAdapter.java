package app.automation.log;

import checks.Checks;

import com.zenterex.automation.data.AppDatabase;

import dbsupport.SqlStatement;

import persistence.SharedStatement;

/** Insert statement for both tables: kind 0 writes automation logs, any other kind writes processed references. */
public final class AutomationLogInsertAdapter extends SharedStatement {
    public final int kind;

    @Override
    public final String createQuery() {
        // Kind has to select the same table here and in bind, or the parameters will not line up
        // with the columns.
        switch (kind) {
            case 0:
                // nullif turns an id of 0 into NULL, so entities built with id 0 get an id from
                // the database. Duplicates abort the insert.
                return "INSERT OR ABORT INTO `automation_logs` (`id`,`created_at`,`sms_body`,`sender`,`reference`,`amount`,`ussd`,`status`,`detail`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            default:
                // A reference that is already present is skipped quietly and does not raise an
                // error.
                return "INSERT OR IGNORE INTO `processed_references` (`reference`,`processed_at`) VALUES (?,?)";
        }
    }

    /**
     * The bind calls take the value first and the 1-based index second. The indexes follow the
     * column order in createQuery.
     */
    public final void bind(SqlStatement statement, Object entity) {
        switch (this.kind) {
            case 0: {
                AutomationLogEntity automationLogEntity = (AutomationLogEntity) entity;
                statement.bindLong(automationLogEntity.id, 1);
                statement.bindLong(automationLogEntity.createdAt, 2);
                // smsBody and status need no null branch, because the entity constructor rejects
                // null for both.
                statement.bindString(automationLogEntity.smsBody, 3);
                String sender = automationLogEntity.sender;
                if (sender == null) { statement.bindNull(4); } else { statement.bindString(sender, 4); }
                String reference = automationLogEntity.reference;
                if (reference == null) { statement.bindNull(5); } else { statement.bindString(reference, 5); }
                String amount = automationLogEntity.amount;
                if (amount == null) { statement.bindNull(6); } else { statement.bindString(amount, 6); }
                String ussd = automationLogEntity.ussd;
                if (ussd == null) { statement.bindNull(7); } else { statement.bindString(ussd, 7); }
                statement.bindString(automationLogEntity.status, 8);
                String detail = automationLogEntity.detail;
                if (detail == null) { statement.bindNull(9); } else { statement.bindString(detail, 9); }
                return;
            }
            default: {
                ProcessedReferenceEntity processedReferenceEntity = (ProcessedReferenceEntity) entity;
                statement.bindString(processedReferenceEntity.reference, 1);
                statement.bindLong(processedReferenceEntity.processedAt, 2);
                return;
            }
        }
    }

    public AutomationLogInsertAdapter(AppDatabase appDatabase, int kind) {
        super(appDatabase);
        Checks.checkParameterNotNull(appDatabase, "database");
        this.kind = kind;
    }
}
