package app.device;

import kotlin.collections.CollectionsKt;

import kotlin.text.StringsKt;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

/**
 * Sorts an SMS body into one of three ParseResult kinds, or null for empty, outgoing or unmatched
 * text.
 */
public abstract class SmsParser {
   public static final List originalTransferPatterns;
   public static final List partialExchangePatterns;
   public static final Pattern amountPattern;
   public static final Pattern referencePattern;

   static {
      // Case-insensitive; group 1 holds the digits after the label, so "Tix:
      // 123" gives "123".
      referencePattern = Pattern.compile("(?:Tixraac|Tix)\\s*[:\\-]?\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
      // The $ form is tried before the bare-number form; group 1 is the amount, with up to two
      // decimals after a dot or comma.
      originalTransferPatterns = CollectionsKt.listOf(new Pattern[]{Pattern.compile("(?i)Waxaad\\s+\\$\\s*(\\d+(?:[.,]\\d{1,2})?)\\s+u\\s+(?:sariftay|wareejis(?:ay|ey)|dirtay)"), Pattern.compile("(?i)Waxaad\\s+(\\d+(?:[.,]\\d{1,2})?)\\s*(?:USD|Dollar)?\\s+u\\s+(?:sariftay|wareejis(?:ay|ey)|dirtay)")});
      // Both forms capture the $ amount that comes after the word group, never the leading SLSH or
      // USD figure.
      partialExchangePatterns = CollectionsKt.listOf(new Pattern[]{Pattern.compile("(?i)Waxaad\\s+(?:SLSH|USD)\\s*[\\d,.]+\\s+u\\s+(?:sariftay|wareejis(?:ay|ey)|dirtay)\\s+\\$\\s*(\\d+(?:[.,]\\d{1,2})?)"), Pattern.compile("(?i)Waxaad\\s+[\\d,.]+\\s*(?:SLSH|USD)\\s+u\\s+(?:sariftay|wareejis(?:ay|ey)|dirtay)\\s+\\$\\s*(\\d+(?:[.,]\\d{1,2})?)")});
      // Matches any $ figure anywhere in the text; only the legacy fallback uses it.
      amountPattern = Pattern.compile("\\$\\s*(\\d+(?:[.,]\\d{1,2})?)");
   }

   /**
    * Returns the amount from whichever kind parseSms produced, or null when parseSms returned
    * null.
    */
   public static String parseAmount(String body) {
      Intrinsics.checkNotNullParameter(body, "body");
      ParseResult result = parseSms(body);
      String amount;
      if (result instanceof OriginalTransfer) {
         amount = ((OriginalTransfer)result).amount;
      } else if (result instanceof PartialExchange) {
         amount = ((PartialExchange)result).exchangedAmount;
      } else if (result instanceof LegacyReference) {
         amount = ((LegacyReference)result).parsed.amount;
      } else {
         if (result != null) {
            // Reached only by a ParseResult subtype not handled above.
            throw new NoWhenBranchMatchedException();
         }

         amount = null;
      }

      return amount;
   }

   public static String extractReference(String body) {
      Intrinsics.checkNotNullParameter(body, "body");
      Matcher matcher = referencePattern.matcher(cleanBody(body));
      return matcher.find() ? matcher.group(1) : null;
   }

   public static String normalizeAmount(String raw) {
      // Null input gives null; otherwise the result is whatever AmountValidator.validateAmount
      // returns, which is null or a positive amount with at most two decimals.
      return raw == null ? null : AmountValidator.validateAmount(StringsKt.replace(StringsKt.trim(raw).toString(), ',', '.', false));
   }

   // Strips invisible characters and collapses whitespace
   public static String cleanBody(String body) {
      Intrinsics.checkNotNullParameter(body, "body");
      String text = StringsKt.replace(body, "\ufeff", "", false);
      text = StringsKt.replace(text, "\u200b", "", false);
      text = StringsKt.replace(text, "\u200c", "", false);
      text = StringsKt.replace(text, "\u200d", "", false);
      text = StringsKt.replace(text, "\u00a0", " ", false);
      Pattern whitespace = Pattern.compile("\\s+");
      Intrinsics.checkNotNullExpressionValue(whitespace, "compile(...)");
      Matcher matcher = whitespace.matcher(text);
      text = matcher.replaceAll(" ");
      Intrinsics.checkNotNullExpressionValue(text, "replaceAll(...)");
      return StringsKt.trim(text).toString();
   }

   public static ParseResult parseSms(String body) {
      Intrinsics.checkNotNullParameter(body, "body");
      String cleaned = cleanBody(body);

      // Nothing is left to parse once cleaning produces an empty string.
      if (cleaned.length() == 0) {
         return null;
      } else {
         String recleaned = cleanBody(cleaned);
         String outgoingKind;
         if (recleaned.length() == 0) {
            outgoingKind = null;
         } else if (StringsKt.contains(recleaned, "[-ZAAD SERVICES-]", true)) {
            outgoingKind = "outgoing_zaad_services";
         } else if (StringsKt.contains(recleaned, "ayaad u dirtay", true)) {
            outgoingKind = "outgoing_ayaad_u_dirtay";
         } else if (StringsKt.contains(recleaned, "Hadhaagaaga", true)) {
            outgoingKind = "outgoing_hadhaagaaga_balance";
         } else {
            outgoingKind = null;
         }

         // Outgoing messages are not parsed
         if (outgoingKind != null) {
            return null;
         } else {
            // Order is original transfer, then partial exchange, then legacy. findOriginalTransfer
            // returns null whenever a partial exchange matches, so such texts always reach the
            // second check.
            String amount = findOriginalTransfer(cleaned);
            LegacyReference legacy;
            if (amount != null) {
               return new OriginalTransfer(amount);
            } else {
               amount = findPartialExchange(cleaned);
               if (amount != null) {
                  return new PartialExchange(amount);
               } else {
                  legacy = null;
                  // Legacy needs both a valid $ amount and a reference, and a missing one gives
                  // null. Only the first $ figure in the text is tried.
                  Matcher matcher = amountPattern.matcher(cleaned);
                  if (matcher.find()) {
                     String legacyAmount = normalizeAmount(matcher.group(1));
                     if (legacyAmount != null) {
                        matcher = referencePattern.matcher(cleaned);
                        if (matcher.find()) {
                           String reference = matcher.group(1);
                           if (reference != null) {
                              legacy = new LegacyReference(new ParsedSms(legacyAmount, reference));
                           }
                        }
                     }
                  }

                  return legacy;
               }
            }
         }
      }
   }

   // A partial exchange match rules out an original transfer
   public static String findOriginalTransfer(String text) {
      Object partial = findPartialExchange(text);
      Iterator iterator;
      String result;
      if (partial != null) {
         result = null;
      } else {
         iterator = originalTransferPatterns.iterator();

         // The first pattern whose match yields a valid amount wins; an invalid amount falls
         // through to the next pattern.
         while (iterator.hasNext()) {
            Pattern pattern = (Pattern)iterator.next();
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
               String amount = normalizeAmount(matcher.group(1));
               if (amount != null) {
                  return amount;
               }
            }
         }

         result = null;
      }

      return result;
   }

   /**
    * Each pattern contributes only its first match, in list order; later matches in the same text
    * are never tried.
    */
   public static String findPartialExchange(String text) {
      Iterator iterator = partialExchangePatterns.iterator();

      Matcher matcher;
      String amount;
      do {
         do {
            if (!iterator.hasNext()) {
               return null;
            }

            Pattern pattern = (Pattern)iterator.next();
            matcher = pattern.matcher(text);
         } while(!matcher.find());

         // An invalid capture moves on to the next pattern instead of ending the search.
         amount = normalizeAmount(matcher.group(1));
      } while(amount == null);

      return amount;
   }
}
