package app.device;

import kotlin.jvm.internal.Intrinsics;

/**
 * Value holder for one received SMS. Equality and hash cover sender, body and receivedAtMillis
 * together.
 */
public final class PendingSms {
   public final String sender;
   public final String body;
   public final long receivedAtMillis;

   public PendingSms(long receivedAtMillis, String sender, String body) {
      // Only body is checked, so sender may be null.
      Intrinsics.checkNotNullParameter(body, "body");
      this.sender = sender;
      this.body = body;
      this.receivedAtMillis = receivedAtMillis;
   }

   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof PendingSms)) {
         return false;
      } else {
         PendingSms other = (PendingSms)obj;
         if (!Intrinsics.areEqual(this.sender, other.sender)) {
            return false;
         } else if (!Intrinsics.areEqual(this.body, other.body)) {
            return false;
         } else {
            return this.receivedAtMillis == other.receivedAtMillis;
         }
      }
   }

   public int hashCode() {
      String sender = this.sender;
      int hash;
      // A null sender hashes as 0, which is consistent with equals treating two null senders as
      // equal.
      if (sender == null) {
         hash = 0;
      } else {
         hash = sender.hashCode();
      }

      // The result is ((sender * 31 + body) * 31) + time hash.
      hash = (hash * 31 + this.body.hashCode()) * 31;
      return hash + Long.hashCode(this.receivedAtMillis);
   }

   public String toString() {
      String sender = this.sender;
      String body = this.body;
      long receivedAtMillis = this.receivedAtMillis;
      return "PendingSms(sender=" + sender + ", body=" + body + ", receivedAtMillis=" + receivedAtMillis + ")";
   }
}
