/*
 * Rounds amounts to a chosen number of decimals, two by default.
 */
package util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DisplayFormat {
    /** Number of decimals kept for amounts. */
    private static final int DEFAULT_DECIMAL_POINT = 2;

    /**
     * Rounds half up, so 2.345 with 2 decimals gives 2.35.
     */
    public static double getRoundedDecimal(double value, int decimalPoint) {
        // BigDecimal.valueOf works from the double's shortest decimal string, so 2.345 is rounded
        // as written rather than as its slightly smaller binary value.
        return BigDecimal.valueOf(value).setScale(decimalPoint, RoundingMode.HALF_UP).doubleValue();
    }

    public static int getDefaultDecimalPoint() {
        return DEFAULT_DECIMAL_POINT;
    }
}
