package java.lang;

/**
 * Boot class library: the virtual machine keeps its per-thread data in mThreadData and starts a
 * thread through run().
 */
public class Thread {
    /**
     * The virtual machine fills this; no Java code in the library reads it.
     */
    private Object mThreadData;

    public void run() {
    }
}
