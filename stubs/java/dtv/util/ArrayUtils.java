// Stand-in for the framework's ArrayUtils (the framework is not available).
package dtv.util;

import java.util.Arrays;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    /** The elements of both arrays in one array of the first array's runtime type. */
    public static Object[] combine(Object[] argFirst, Object[] argSecond) {
        Object[] result = Arrays.copyOf(argFirst, argFirst.length + argSecond.length);
        System.arraycopy(argSecond, 0, result, argFirst.length, argSecond.length);
        return result;
    }
}
