package app.device;

/**
 * Common supertype of the three result kinds; parseAmount handles only those three.
 */
public abstract class ParseResult {
    public static final Object sentinel = new Object();
}
