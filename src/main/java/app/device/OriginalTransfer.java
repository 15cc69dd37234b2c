package app.device;

import kotlin.jvm.internal.Intrinsics;

/**
 * Result when an original-transfer pattern matched; as built by SmsParser, amount has already
 * passed AmountValidator.validateAmount.
 */
public final class OriginalTransfer extends ParseResult {
   public final String amount;

   public OriginalTransfer(String amount) {
      this.amount = amount;
   }

   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof OriginalTransfer)) {
         return false;
      } else {
         OriginalTransfer other = (OriginalTransfer)obj;
         return Intrinsics.areEqual(this.amount, other.amount);
      }
   }

   public int hashCode() {
      return this.amount.hashCode();
   }

   public String toString() {
      return "OriginalTransfer(amount=" + this.amount + ")";
   }
}
