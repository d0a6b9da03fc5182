package java.lang;

/**
 * Boot class library: the virtual machine raises its own errors through vmThrow, passing a code.
 */
public class Throwable {
    private int mCode;

    public Throwable() {
    }

    private void vmThrow(int code) throws Throwable {
        // The code is stored before throwing so a handler can find it in mCode.
        mCode = code;
        throw this;
    }
}
