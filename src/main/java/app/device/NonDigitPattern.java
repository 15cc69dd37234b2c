package app.device;

import kotlin.text.Regex;

public abstract class NonDigitPattern {
   /**
    * The \\D expression matches any single character that is not a digit.
    */
   public static final Regex nonDigitPattern = new Regex("\\D");
}
