package java.lang;

/**
 * Boot class library: every array class implements this interface.
 */
public interface Cloneable {
}
