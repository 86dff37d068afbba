// Stand-in for the framework's ArrayUtils (the framework is not available): hands on to commons-lang3.
package dtv.util;

public final class ArrayUtils {
    private ArrayUtils() {
    }

    /** The elements of both arrays in one array of the first array's runtime type. */
    public static Object[] combine(Object[] argFirst, Object[] argSecond) {
        return org.apache.commons.lang3.ArrayUtils.addAll(argFirst, argSecond);
    }
}
