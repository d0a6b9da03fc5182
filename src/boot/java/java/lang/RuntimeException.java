package java.lang;

/**
 * Boot class library: lets user code throw and catch.
 */
public class RuntimeException extends Exception {
    /**
     * Only a no-argument constructor exists, so it carries no message.
     */
    public RuntimeException() {
    }
}
