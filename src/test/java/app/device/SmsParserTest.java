/*
 * Pins down how SmsParser sorts message bodies into OriginalTransfer, PartialExchange or
 * LegacyReference, or null when none applies. It also covers the helpers parseAmount,
 * extractReference and cleanBody, and AmountValidator.validateAmount. Amounts come back as strings
 * with a dot and the digits as written, so "12.50" stays "12.50" and "20" stays "20".
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The SMS rules the automation rests on: which bodies give an amount and a reference, and which give none. */
public class SmsParserTest {

    @Test
    public void originalTransferGivesItsAmountInTheDollarAndBareForms() {
        // parseSms keeps only the amount here. The reference is read separately by
        // extractReference, from the digits after "Tix:".
        String body = "Waxaad $12.50 u sariftay 634123456. Tix: 98765432, 12/05/24 10:31";
        assertEquals(new OriginalTransfer("12.50"), SmsParser.parseSms(body));
        assertEquals("12.50", SmsParser.parseAmount(body));
        assertEquals("98765432", SmsParser.extractReference(body));

        // The bare form puts "USD" after the figure instead of a "$" before it.
        assertEquals(new OriginalTransfer("20"), SmsParser.parseSms("Waxaad 20 USD u wareejisey 634555666"));
        // A comma decimal comes back with a dot.
        assertEquals(new OriginalTransfer("15.5"), SmsParser.parseSms("WAXAAD 15,5 Dollar u dirtay 634777888"));
    }

    @Test
    public void partialExchangeGivesTheDollarFigureAfterTheWords() {
        // The SLSH figure, with its thousands separator, is not the result; the "$" figure after
        // the verb is.
        assertEquals(new PartialExchange("10"), SmsParser.parseSms("Waxaad SLSH 85,000 u sariftay $10 Tix: 4411"));
        assertEquals(new PartialExchange("9.75"), SmsParser.parseSms("Waxaad 85.000 SLSH u wareejisay $ 9,75"));
        // "100 USD u sariftay" also fits the bare original form, but a partial exchange rules it out.
        assertEquals(new PartialExchange("99.50"), SmsParser.parseSms("Waxaad 100 USD u sariftay $99.50"));
    }

    @Test
    public void legacyMessageNeedsADollarAmountAndATixReference() {
        String body = "Waxaad $5 ka heshay 634222333, Tix: 3344556, Haraaga";
        // The legacy result wraps both the amount and the reference in one ParsedSms.
        assertEquals(new LegacyReference(new ParsedSms("5", "3344556")), SmsParser.parseSms(body));
        assertEquals("5", SmsParser.parseAmount(body));
        // "tixraac -" is also taken as a reference marker, and "3,75" comes back as "3.75".
        assertEquals(new LegacyReference(new ParsedSms("3.75", "445566")),
                SmsParser.parseSms("Lacag dhan $3,75 ayaa lagu shubay. tixraac - 445566"));

        // No reference gives null.
        assertNull(SmsParser.parseSms("Waxaad $5 ka heshay 634222333"));
        // No "$" amount gives null.
        assertNull(SmsParser.parseSms("Lacag Tix: 3344556 ayaa timid"));
        // Only the first $ figure is tried: a refused one is not replaced by a later one.
        assertNull(SmsParser.parseSms("Waxaad $0 ka heshay, kadib $5. Tix: 3344556"));
    }

    @Test
    public void outgoingConfirmationsAreNeverParsed() {
        // A bracketed service header, the "ayaad u dirtay" wording and a balance line all give
        // null from both entry points.
        assertNull(SmsParser.parseSms("[-ZAAD SERVICES-] Waxaad $5 u dirtay 634111222. Tix: 123456"));
        assertNull(SmsParser.parseSms("$10 ayaad u dirtay 634111222, Tix: 555777"));
        assertNull(SmsParser.parseAmount("HADHAAGAAGA waa $40.00 Tix: 7788"));
    }

    @Test
    public void invisibleCharactersAndWhitespaceAreCleanedFirst() {
        // A byte-order mark, no-break spaces and zero-width characters are removed, whitespace
        // runs become one space, and the ends are trimmed.
        assertEquals("Waxaad $5 u sariftay",
                SmsParser.cleanBody("\ufeff Waxaad\u00a0$5\u200b \n\t u\r\nsariftay\u200c\u200d "));
        assertEquals("12", SmsParser.parseAmount("Waxaad\u00a0$1\u200b2\u00a0u\u200d  sariftay"));
        assertEquals("778899", SmsParser.extractReference("Tix\u00a0:\u200b 778899"));
        // A body of only invisible characters and whitespace cleans to nothing and gives null.
        assertNull(SmsParser.parseSms(" \ufeff\u200b\n\u00a0 "));
        assertNull(SmsParser.extractReference("Waxaad $5 u sariftay"));
    }

    @Test
    public void amountsAreRefusedUnlessPositiveWithAtMostTwoDecimals() {
        assertEquals("5", AmountValidator.validateAmount("5"));
        // Spaces and "$" are dropped and the comma becomes a dot: " $ 5,50 " gives "5.50".
        assertEquals("5.50", AmountValidator.validateAmount(" $ 5,50 "));
        // Zero, three decimals, a trailing dot, dots with no digits and an empty string are each
        // refused.
        assertNull(AmountValidator.validateAmount("0"));
        assertNull(AmountValidator.validateAmount("5.505"));
        assertNull(AmountValidator.validateAmount("5."));
        assertNull(AmountValidator.validateAmount(".."));
        assertNull(AmountValidator.validateAmount(""));

        // A zero transfer is not parsed at all.
        assertNull(SmsParser.parseAmount("Waxaad $0 u sariftay 634123456. Tix: 98765432"));
    }
}
