/*
 * Holds one row of the automation log: when an SMS was handled, its text, the sender, reference,
 * amount and USSD values, plus a status and a detail. It is an immutable value type whose
 * equality, hash and text form cover every field, so two rows compare equal only if all nine
 * columns match.
 */
package app.automation.log;

import kotlin.jvm.internal.Intrinsics;

public final class AutomationLogEntity {
    public final long id;
    public final long createdAt;
    public final String smsBody;
    public final String sender;
    public final String reference;
    public final String amount;
    public final String ussd;
    public final String status;
    public final String detail;

    /**
     * smsBody and status must be non-null, as they are checked here; the other strings may be null
     * and are stored and compared as such.
     */
    public AutomationLogEntity(long id, long createdAt, String smsBody, String sender, String reference, String amount, String ussd, String status, String detail) {
        Intrinsics.checkNotNullParameter(smsBody, "smsBody");
        Intrinsics.checkNotNullParameter(status, "status");
        this.id = id;
        this.createdAt = createdAt;
        this.smsBody = smsBody;
        this.sender = sender;
        this.reference = reference;
        this.amount = amount;
        this.ussd = ussd;
        this.status = status;
        this.detail = detail;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AutomationLogEntity)) {
            return false;
        }
        AutomationLogEntity automationLogEntity = (AutomationLogEntity) obj;
        return this.id == automationLogEntity.id && this.createdAt == automationLogEntity.createdAt && Intrinsics.areEqual(this.smsBody, automationLogEntity.smsBody) && Intrinsics.areEqual(this.sender, automationLogEntity.sender) && Intrinsics.areEqual(this.reference, automationLogEntity.reference) && Intrinsics.areEqual(this.amount, automationLogEntity.amount) && Intrinsics.areEqual(this.ussd, automationLogEntity.ussd) && Intrinsics.areEqual(this.status, automationLogEntity.status) && Intrinsics.areEqual(this.detail, automationLogEntity.detail);
    }

    public final int hashCode() {
        // Each step multiplies the running total by 31 and adds the next field's hash in field
        // order. A null field adds 0, while smsBody and status call hashCode directly because the
        // constructor rejects null for them.
        int withSmsBody = (this.smsBody.hashCode() + ((Long.hashCode(this.createdAt) + (Long.hashCode(this.id) * 31)) * 31)) * 31;
        String sender = this.sender;
        int withSender = (withSmsBody + (sender == null ? 0 : sender.hashCode())) * 31;
        String reference = this.reference;
        int withReference = (withSender + (reference == null ? 0 : reference.hashCode())) * 31;
        String amount = this.amount;
        int withAmount = (withReference + (amount == null ? 0 : amount.hashCode())) * 31;
        String ussd = this.ussd;
        // ussd and status are folded into one expression: the ussd term is added and multiplied by
        // 31 before the status hash is added.
        int withStatus = (this.status.hashCode() + ((withAmount + (ussd == null ? 0 : ussd.hashCode())) * 31)) * 31;
        String detail = this.detail;
        return withStatus + (detail != null ? detail.hashCode() : 0);
    }

    public final String toString() {
        StringBuilder builder = new StringBuilder("AutomationLogEntity(id=");
        builder.append(this.id);
        // The label reads createdAtMillis although the field is named createdAt.
        builder.append(", createdAtMillis=");
        builder.append(this.createdAt);
        builder.append(", smsBody=");
        builder.append(this.smsBody);
        builder.append(", sender=");
        builder.append(this.sender);
        builder.append(", reference=");
        builder.append(this.reference);
        builder.append(", amount=");
        builder.append(this.amount);
        builder.append(", ussd=");
        builder.append(this.ussd);
        builder.append(", status=");
        builder.append(this.status);
        builder.append(", detail=");
        builder.append(this.detail);
        builder.append(')');
        return builder.toString();
    }

    /**
     * Builds a row that is not yet stored: id is 0, which the insert's nullif(?, 0) turns into
     * NULL, and ussd starts as null.
     */
    public AutomationLogEntity(long createdAt, String smsBody, String sender, String reference, String amount, String status, String detail) {
        this(0L, createdAt, smsBody, sender, reference, amount, null, status, detail);
    }
}
