package com.cylalio.intellibrain;

/**
 * Boot class library: the first thread the virtual machine runs; the linker points its call to
 * main at the user's main class.
 */
public class StartupThread extends Thread {
    public void run() {
        // The linker points this call at the user's main, so args there is always null.
        main(null);
    }

    public static void main(String[] args) {
    }
}
