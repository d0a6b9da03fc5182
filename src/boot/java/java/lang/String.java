package java.lang;

/**
 * Boot class library: the virtual machine builds string constants through createString.
 */
public final class String {
    private byte[] mChars;

    private String(byte[] chars) {
        // The string holds the given array itself; createString passes it straight in.
        mChars = chars;
    }

    /**
     * This is private, yet the virtual machine calls it to build each string constant.
     */
    private static String createString(byte[] chars) {
        return new String(chars);
    }
}
