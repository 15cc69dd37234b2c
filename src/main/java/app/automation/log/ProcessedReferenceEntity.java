/*
 * Immutable record of a handled reference and the processedAt value stored with it in the
 * processed references table.
 */
package app.automation.log;

import kotlin.jvm.internal.Intrinsics;

public final class ProcessedReferenceEntity {
    public final String reference;
    public final long processedAt;

    public ProcessedReferenceEntity(String reference, long processedAt) {
        this.reference = reference;
        this.processedAt = processedAt;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProcessedReferenceEntity)) {
            return false;
        }
        ProcessedReferenceEntity processedReferenceEntity = (ProcessedReferenceEntity) obj;
        // Two records are equal only when both the reference and processedAt match.
        return Intrinsics.areEqual(this.reference, processedReferenceEntity.reference) && this.processedAt == processedReferenceEntity.processedAt;
    }

    public final int hashCode() {
        // Combines the fields in the order equals checks them: the reference's hash times 31, plus
        // the hash of processedAt.
        return Long.hashCode(this.processedAt) + (this.reference.hashCode() * 31);
    }

    public final String toString() {
        StringBuilder builder = new StringBuilder("ProcessedReferenceEntity(reference=");
        builder.append(this.reference);
        builder.append(", processedAtMillis=");
        builder.append(this.processedAt);
        builder.append(')');
        return builder.toString();
    }
}
