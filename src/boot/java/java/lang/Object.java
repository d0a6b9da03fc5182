package java.lang;

/**
 * Boot class library: the root class, with only what the linker and the compilers need.
 */
public class Object {
    /**
     * Every constructor chain ends here, and it does nothing.
     */
    public Object() {
    }
}
