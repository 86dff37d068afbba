// Stand-in for the framework's EncString (the framework is not available): a secret kept as
// characters and never printed.
package dtv.util.crypto;

public final class EncString {
    private final char[] _chars;

    private EncString(char[] argChars) {
        _chars = argChars.clone();
    }

    public static EncString blank() {
        return new EncString(new char[0]);
    }

    public static EncString valueOf(char[] argChars) {
        return new EncString(argChars);
    }

    public char[] toCharArray() {
        return _chars.clone();
    }

    @Override
    public String toString() {
        return "EncString[****]";
    }
}
