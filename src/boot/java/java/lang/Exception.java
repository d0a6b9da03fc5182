package java.lang;

/**
 * Boot class library: lets user code throw and catch.
 */
public class Exception extends Throwable {
    /**
     * Only a no-argument constructor exists, so a thrown Exception carries no message.
     */
    public Exception() {
    }
}
