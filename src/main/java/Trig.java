/**
 * Trigonometric helper functions with integer only support.
 *
 * Used for quick calculations of sine and cosine. Also provides a table of values
 * of sine to interpolate between.
 */
final class Trig {
    // Used for trigonometeric operations.
    private static int[] sineTable = {0, 87, 174, 259, 342, 423, 500, 574, 643, 707, 766, 819, 866, 906, 940, 966, 985, 996, 1000};

    /**
     * Does cosine with an integer angle.
     *
     * @param theta An angle.
     * @return The cosine of the given angle.
     */
    public static int cos(int theta) {
        int subtheta = theta % 360;
        if (subtheta < 0) {
            subtheta = -subtheta;
        }
        if (subtheta <= 90) {
            return tableLookup(90 - subtheta);
        } else if (subtheta <= 180) {
            return -tableLookup(subtheta - 90);
        } else if (subtheta <= 270) {
            return -tableLookup(270 - subtheta);
        } else {
            return tableLookup(subtheta - 270);
        }
    }

    /**
     * Does sine with an integer angle.
     * <p>
     * sin(x + 2*PI) = sin(x)
     * sin(-x) = -sin(x)
     * sin(x + PI) = sin(-x)
     * sin(x + PI) = -sin(x)
     * sin(x + PI + PI) = -sin(x + PI)
     * sin(x + 2*PI) = -(-sin(x))
     *
     * @param theta An angle.
     * @return The sine of the given angle.
     */
    public static int sin(int theta) {
        int multVal = 1;
        int subtheta = theta % 360;
        if (subtheta < 0) {
            subtheta = -subtheta;
            multVal = -1;
        }
        if (subtheta <= 90) {
            return multVal * tableLookup(subtheta);
        } else if (subtheta <= 180) {
            return multVal * tableLookup(180 - subtheta);
        } else if (subtheta <= 270) {
            return -multVal * tableLookup(subtheta - 180);
        } else {
            return -multVal * tableLookup(360 - subtheta);
        }
    }

    /**
     * Looks in the sine table values and returns the desired value.
     * <p>
     * Will interpolate between values if needed.
     *
     * @param theta An angle.
     * @return The interpolated table value.
     */
    private static int tableLookup(int theta) {
        if (theta % 5 == 0) {
            return sineTable[theta / 5];
        } else {
            return ((sineTable[(theta / 5) + 1] - sineTable[theta / 5]) * (theta % 5)) / 5 + sineTable[theta / 5];
        }
    }
}
