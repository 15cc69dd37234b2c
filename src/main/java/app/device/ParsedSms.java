package app.device;

import kotlin.jvm.internal.Intrinsics;

/**
 * Amount and reference from a legacy message; SmsParser builds it only with both fields non-null.
 */
public final class ParsedSms {
   public final String amount;
   public final String reference;

   public ParsedSms(String amount, String reference) {
      this.amount = amount;
      this.reference = reference;
   }

   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof ParsedSms)) {
         return false;
      } else {
         ParsedSms other = (ParsedSms)obj;
         if (!Intrinsics.areEqual(this.amount, other.amount)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.reference, other.reference);
         }
      }
   }

   public int hashCode() {
      // Hash is amount * 31 + reference, in the same field order that equals compares.
      return this.amount.hashCode() * 31 + this.reference.hashCode();
   }

   public String toString() {
      String amount = this.amount;
      String reference = this.reference;
      return "ParsedSms(amount=" + amount + ", reference=" + reference + ")";
   }
}
