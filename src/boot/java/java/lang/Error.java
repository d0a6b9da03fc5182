package java.lang;

/**
 * Boot class library: lets user code throw and catch.
 */
public class Error extends Throwable {
    /**
     * Only a no-argument constructor exists, so a thrown Error carries no message.
     */
    public Error() {
    }
}
