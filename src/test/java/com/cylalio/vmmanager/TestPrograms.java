package com.cylalio.vmmanager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Compiles small user programs against the boot class library in the install directory (target/),
 * as a user does with javac -source 8 -target 8.
 */
public class TestPrograms {
    /**
     * The trailing separator lets callers append names directly, for example INSTALL_DIR +
     * "classes".
     */
    public static final String INSTALL_DIR = new File("target").getAbsolutePath() + File.separator;
    public static final String BOOT_JAR = INSTALL_DIR + "RoboJDE.jar";

    /** Takes pairs of file name and source; returns the folder holding the class files. */
    public static File compile(File dir, String... namesAndSources) throws Exception {
        File classes = new File(dir, "classes");
        classes.mkdirs();
        // -bootclasspath compiles against the boot class library instead of the JDK's classes.
        // -nowarn hides the warnings that -source 8 brings.
        List<String> args = new ArrayList<String>(List.of("-nowarn", "-source", "8", "-target", "8",
                "-bootclasspath", BOOT_JAR, "-d", classes.getPath()));
        // Arguments come in pairs, so an odd count throws on the missing source.
        for (int i = 0; i < namesAndSources.length; i += 2) {
            File source = new File(dir, namesAndSources[i]);
            Files.writeString(source.toPath(), namesAndSources[i + 1]);
            args.add(source.getPath());
        }
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // Null streams send the compiler's messages to the standard streams. Any nonzero result
        // means errors.
        if (compiler.run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("compile failed");
        }
        return classes;
    }

    /** A program with static and instance fields, a loop, a switch, arrays, a String constant,
     * a try/catch and an interface call. */
    public static final String[] MAIN = {
        "Counter.java", "public interface Counter { void count(); }",
        "Main.java",
        "public class Main implements Counter {\n"
        + "  static int sTotal;\n"
        + "  int mValue;\n"
        + "  public void count() { mValue++; }\n"
        + "  public static void main(String[] args) {\n"
        + "    String name = \"robot\";\n"
        + "    int[] data = new int[4];\n"
        + "    Counter counter = new Main();\n"
        + "    for (int i = 0; i < data.length; i++) {\n"
        + "      switch (i) { case 0: data[i] = 5; break; case 1: data[i] = 7; break; default: data[i] = i; }\n"
        + "      counter.count();\n"
        + "    }\n"
        + "    try { if (data[0] > 3) throw new RuntimeException(); } catch (RuntimeException e) { sTotal++; }\n"
        + "  }\n"
        + "}\n"
    };
}
