// Stand-in for the framework's StringUtils (the framework is not available).
package dtv.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {
    public static final String NEW_LINE = System.lineSeparator();

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

    private StringUtils() {
    }

    public static boolean isEmpty(String argText) {
        return argText == null || argText.isEmpty();
    }

    /** True for a non-empty text of decimal digits only. */
    public static boolean isDigit(String argText) {
        return !isEmpty(argText) && argText.chars().allMatch(Character::isDigit);
    }

    public static String nonNull(String argText) {
        return argText == null ? "" : argText;
    }

    /** Splits at every separator; empty parts are kept. */
    public static String[] split(String argText, char argSeparator) {
        return org.apache.commons.lang3.StringUtils.splitPreserveAllTokens(argText, argSeparator);
    }

    public static String fill(String argText, int argCount) {
        return argText.repeat(argCount);
    }

    public static void appendLine(StringBuilder argBuilder) {
        argBuilder.append(NEW_LINE);
    }

    public static void appendLine(StringBuilder argBuilder, String argLine) {
        argBuilder.append(argLine).append(NEW_LINE);
    }

    /** Replaces each ${name} that the map holds by its value; other variables stay as they are. */
    public static String replaceVariables(String argText, Map<String, String> argValues) {
        if (argText == null) {
            return null;
        }
        Matcher matcher = VARIABLE.matcher(argText);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String value = argValues.get(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
