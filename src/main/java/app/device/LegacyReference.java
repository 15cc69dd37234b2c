package app.device;

import kotlin.jvm.internal.Intrinsics;

/**
 * Result for a message that matched neither transfer form but carried both a $ amount and a
 * reference number.
 */
public final class LegacyReference extends ParseResult {
   public final ParsedSms parsed;

   public LegacyReference(ParsedSms parsed) {
      this.parsed = parsed;
   }

   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof LegacyReference)) {
         return false;
      } else {
         LegacyReference other = (LegacyReference)obj;
         return Intrinsics.areEqual(this.parsed, other.parsed);
      }
   }

   public int hashCode() {
      return this.parsed.hashCode();
   }

   public String toString() {
      String prefix = "LegacyReference(parsed=";
      return prefix + this.parsed + ")";
   }
}
