package app.device;

import kotlin.jvm.internal.Intrinsics;

/**
 * Result when a partial-exchange pattern matched; exchangedAmount is the $ figure at the end of
 * the match, not the SLSH or USD figure before it.
 */
public final class PartialExchange extends ParseResult {
   public final String exchangedAmount;

   public PartialExchange(String exchangedAmount) {
      this.exchangedAmount = exchangedAmount;
   }

   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof PartialExchange)) {
         return false;
      } else {
         PartialExchange other = (PartialExchange)obj;
         return Intrinsics.areEqual(this.exchangedAmount, other.exchangedAmount);
      }
   }

   public int hashCode() {
      return this.exchangedAmount.hashCode();
   }

   public String toString() {
      return "PartialExchange(exchangedAmount=" + this.exchangedAmount + ")";
   }
}
