package app.device;

import Q1.l_2;

public abstract class NonDigitPattern {
   /**
    * The \\D expression matches any single character that is not a digit.
    */
   public static final l_2 nonDigitPattern = new l_2("\\D");
}
