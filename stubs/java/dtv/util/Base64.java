// Stand-in for the framework's Base64 (the framework is not available): hands on to java.util.Base64.
package dtv.util;

public final class Base64 {
    private Base64() {
    }

    public static byte[] base64ToByteArray(String argText) {
        return java.util.Base64.getDecoder().decode(argText);
    }

    public static String byteArrayToBase64(byte[] argBytes) {
        return java.util.Base64.getEncoder().encodeToString(argBytes);
    }
}
