/*
 * Function of one argument that formats a byte as two lowercase hex digits; each invoke narrows
 * its argument to a byte and formats it with %02x.
 */
package app.license;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.Arrays;

public final class HexFormatter extends Lambda implements Function1 {

    public static final HexFormatter HEX_BYTE = new HexFormatter(1, 0);

    public static final HexFormatter HEX_BYTE_PADDED = new HexFormatter(1, 1);

    public final int variant;

    /**
     * The first argument is the arity passed to Lambda, which is 1 for both shared instances; the
     * second selects the switch branch.
     */
    public HexFormatter(int i, int i2) {
        super(i);
        this.variant = i2;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = this.variant;
        // Any Number is narrowed to a byte first. So 300 becomes 44 and prints 2c, and -1 prints
        // ff, because %x on a Byte uses the unsigned value.
        byte bByteValue = ((Number) obj).byteValue();
        switch (i) {
            case 0:
                Object[] objArr = {Byte.valueOf(bByteValue)};
                return String.format("%02x", Arrays.copyOf(objArr, objArr.length));
            default:
                Object[] objArr2 = {Byte.valueOf(bByteValue)};
                return String.format("%02x", Arrays.copyOf(objArr2, objArr2.length));
        }
    }
}
