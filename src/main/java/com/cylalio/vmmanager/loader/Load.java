/*
 * Command-line entry point that parses options, optionally links a main class against a user class
 * path and a boot class path, then works with the controller over a communications port. Over that
 * port it can load the virtual machine, download the linked image, or start the program and poll
 * its state. Each option object is registered in one keyword map, parses its own arguments, and is
 * later read back by main. Ordinary output goes to a discarded buffer unless -verbose is given,
 * and is restored once the port is open. Failures end with exit status 1, and command-line
 * mistakes also print usage text.
 */
package com.cylalio.vmmanager.loader;

import com.cylalio.vmmanager.handyboard.HandyBoardTarget;
import com.cylalio.vmmanager.intellibrain.IntelliBrainTarget;
import com.cylalio.vmmanager.util.CliProgressTracker;
import com.cylalio.vmmanager.util.ProgressTracker;
import com.cylalio.vmmanager.vm.VmComm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Load {
  /**
   * Printed in the banner and also handed to the IniData built for the port.
   */
  private static final String NAME = "Northwind Robotics Loader";

  private static final String VERSION = "2.0.0";

  //The MINIMUM_VM_VERSION is the minimum virtual machine version that this loader supports
  private static final String MINIMUM_VM_VERSION = "2.0";

  private static final String COPYRIGHT = "(c) Copyright 2009 Northwind Robotics. All rights reserved.";
  /**
   * The default boot class path is this file name appended to the derived load path.
   */
  private static final String DEFAULT_BOOTJAR = "RoboJDE.jar";

  /**
   * Only the URL of this resource is used, to work out the load path; its contents are not read
   * here.
   */
  private static final String LOGO_RESOURCE = "com/cylalio/vmmanager/images/CylaLioLogoSmall.gif";

  /**
   * Signals a command-line mistake: the top-level handler prints the message, adds the option list
   * when mPrintUsage is true, and exits with status 1.
   */
  private static class UsageException extends Exception {
    private boolean mPrintUsage;

    private UsageException(String message, boolean printUsage) {
      super(message);
      mPrintUsage = printUsage;
    }
  }

  /**
   * Base for one command-line option: main finds it by keyword in the options map, calls parse
   * with the index just past the keyword, and advances by the count it returns. compareTo orders
   * the usage listing by keyword, case-sensitively.
   */
  private static abstract class CommandOption implements Comparable<CommandOption>{
    private final String mKeyword;
    private final String mArgsString;
    private final String mHelpString;
    private final boolean mIsHidden;

    private CommandOption(String keyword, String argsString, String helpString, boolean isHidden) {
      mKeyword = keyword;
      mArgsString = argsString;
      mHelpString = helpString;
      mIsHidden = isHidden;
    }

    /**
     * Reads any option arguments starting at argPosition and returns how many it consumed. Reading
     * past the end of args throws, which main reports as an error on this option.
     */
    public abstract int parse(String[] args, int argPosition) throws Exception;

    public String getKeyword() {return mKeyword;}
    public String getArgsString() {return mArgsString;}
    public String getHelpString() {return mHelpString;}
    public boolean isHidden() {return mIsHidden;}

    public int hashCode() {return mKeyword.toLowerCase().hashCode();}
    public boolean equals(Object obj) {return mKeyword.equalsIgnoreCase((String)obj);}

    public int compareTo(CommandOption command) {
      return mKeyword.compareTo(command.mKeyword);
    }
  }

  /**
   * A flag with no argument: parse consumes nothing and only records that the flag appeared.
   */
  private static class BasicOption extends CommandOption {
    private boolean mIsSet = false;

    private BasicOption(String keyword, String helpString, boolean isHidden) {
      super(keyword, "", helpString, isHidden);
    }

    public int parse(String[] args, int argPosition) {
      mIsSet = true;
      return 0;
    }

    public boolean isSet() {return mIsSet;}
  }

  private static class StringArgOption extends CommandOption {
    private String mValue;

    private StringArgOption(String keyword, String argsString, String helpString, boolean isHidden, String defaultValue) {
      super(keyword, argsString, helpString, isHidden);
      mValue = defaultValue;
    }

    /**
     * Takes the next argument verbatim; if the option is repeated, the last value wins.
     */
    public int parse(String[] args, int argPosition) {
      mValue = args[argPosition];
      return 1;
    }

    public String getValue() {return mValue;}
  }

  private static class IntegerArgOption extends CommandOption {
    private int mValue;

    private IntegerArgOption(String keyword, String argsString, String helpString, boolean isHidden, int defaultValue) {
      super(keyword, argsString, helpString, isHidden);
      mValue = defaultValue;
    }

    /**
     * A non-numeric value throws NumberFormatException, which main turns into a usage error.
     */
    public int parse(String[] args, int argPosition) {
      mValue = Integer.parseInt(args[argPosition]);
      return 1;
    }

    public int getValue() {return mValue;}
  }

  private static class ClassPathOption extends CommandOption {
    private ClassPathEntry[] mClassPath;

    private ClassPathOption(String keyword, String helpString, boolean isHidden, String defaultClassPath) throws Exception {
      super(keyword, "<path>", helpString, isHidden);
      // The default is split the same way, so the option holds a parsed list even when it is never
      // given.
      parse(new String[]{defaultClassPath}, 0);
    }

    /**
     * Splits the argument on ';' and classifies each piece by its suffix, e.g. "lib/a.jar;out"
     * gives a jar entry for lib/a.jar and a class-file entry for out. Each call replaces the whole
     * list, and a trailing ';' adds no entry because the loop stops at the end of the string.
     */
    public int parse(String[] args, int argPosition) throws Exception {
      List<ClassPathEntry> list = new ArrayList<ClassPathEntry>();
      String arg = args[argPosition];
      int beginIndex = 0;
      while (beginIndex < arg.length()) {
        int endIndex = arg.indexOf(';', beginIndex);
        if (endIndex == -1)
          endIndex = arg.length();
        String path = arg.substring(beginIndex, endIndex);
        if (path.endsWith(".jar"))
          list.add(new JarClassPathEntry(path));
        else
          list.add(new ClassFileClassPathEntry(path));
        beginIndex = endIndex + 1;
      }
      mClassPath = list.toArray(new ClassPathEntry[0]);
      return 1;
    }

    public ClassPathEntry[] getClassPath() {return mClassPath;}
  }

  /**
   * Lists the non-hidden options sorted by keyword, with each keyword and its argument placeholder
   * left-aligned in a 25-character column ahead of the help text.
   */
  private static void printUsage(Map<String, CommandOption> optionsMap, PrintStream out) {
    List<CommandOption> optionsList = new ArrayList<CommandOption>(optionsMap.values());
    Collections.sort(optionsList);
    out.println("Usage:  rsload [options] [class]\nwhere options include:");
    for (CommandOption option: optionsList) {
      if (!option.isHidden())
        out.println(String.format("  -%-25s %s ", option.getKeyword() + " " + option.getArgsString(), option.getHelpString()));
    }
  }

  /**
   * Compares two virtual machine versions number by number, a missing number counting as 0, and
   * returns a negative, zero or positive value as version is below, equal to or above the other.
   */
  public static int compareVersions(String version, String otherVersion) {
    // Splitting on runs of non-digits accepts any separator, e.g. "2.0.1" against "2.0" compares 2
    // with 2, 0 with 0, then 1 with the missing 0, and returns 1.
    String[] numbers = version.split("\\D+");
    String[] otherNumbers = otherVersion.split("\\D+");
    for (int i = 0; i < numbers.length || i < otherNumbers.length; i++) {
      int number = (i < numbers.length) ? Integer.parseInt(numbers[i]) : 0;
      int otherNumber = (i < otherNumbers.length) ? Integer.parseInt(otherNumbers[i]) : 0;
      if (number != otherNumber)
        return (number < otherNumber) ? -1 : 1;
    }
    return 0;
  }

  public static void main(String[] args) {
    //Display heading
    System.out.println(NAME + " " + VERSION);
    System.out.println(COPYRIGHT);

    PrintStream originalSystemOut;
    Map<String, CommandOption> optionsMap;
    BasicOption verboseOption;
    BasicOption asmOption;
    BasicOption logOption;
    IntegerArgOption stackSizeOption;
    StringArgOption targetOption;
    StringArgOption bankOption;
    BasicOption autoRunOption;
    BasicOption helpOption;
    BasicOption runOption;
    IntegerArgOption baudRateOption;
    StringArgOption portOption;
    BasicOption loadVmOption;
    ClassPathOption bootClassPath;
    ClassPathOption classPath;

    boolean verbose = false;

    // -verbose is found by a raw scan before parsing, so output suppression is decided before
    // anything below prints; the two banner lines above always show.
    for (String argValue : args)
      if (argValue.equals("-verbose")) {
        verbose = true;
        break;
      }

    originalSystemOut = System.out;
    // Without -verbose, everything printed to System.out until the port opens goes into an
    // in-memory buffer that nothing reads.
    if (!verbose)
      System.setOut(new PrintStream(new ByteArrayOutputStream()));

    optionsMap = new HashMap<String, CommandOption>();

    try {
      String urlString = "";
      String loadPath = "";
      try {
        // Derive the installation directory from the location of a bundled resource
        URL url = Load.class.getClassLoader().getResource(LOGO_RESOURCE);
        urlString = url.getPath();
        loadPath = urlString;
        int index = loadPath.indexOf(".jar!");
        if (index > 0) {
          loadPath = loadPath.substring(0, index);
          index = loadPath.lastIndexOf("/");
          if (index > 0 && index < loadPath.length())
            loadPath = loadPath.substring(0, index+1);
        }
        index = loadPath.lastIndexOf("classes/");
        if (index > 0)
          loadPath = loadPath.substring(0, index);

        index = loadPath.indexOf("/");
        if (index > 0)
          loadPath = loadPath.substring(index);
        loadPath = loadPath.replaceAll("%20", " ");
      } catch (Exception ex) {
          System.err.println("Error determining load path");
          System.err.println("URL:  " + urlString);
          System.err.println("Load path:  " + loadPath);
          throw ex;
      }
      System.out.println("\nLoad path:         " + loadPath);

      verboseOption = new BasicOption("verbose", "Verbose output", false);
      optionsMap.put(verboseOption.getKeyword(), verboseOption);

      helpOption = new BasicOption("help", "Print usage help", false);
      optionsMap.put(helpOption.getKeyword(), helpOption);

      asmOption = new BasicOption("asm", "Generate assembly output", true);
      optionsMap.put(asmOption.getKeyword(), asmOption);

      logOption = new BasicOption("log", "Generate log output", true);
      optionsMap.put(logOption.getKeyword(), logOption);

      targetOption = new StringArgOption("target", "<name>", "Target controller type. Default: IntelliBrain", false, "IntelliBrain");
      optionsMap.put(targetOption.getKeyword(), targetOption);

      // The default port follows the operating system: COM1 on Windows, /dev/ttyS0 everywhere
      // else.
      String defaultPort = "COM1";
      String osName = System.getProperty("os.name").toLowerCase();
      if (osName.contains("windows") == false)
        defaultPort = "/dev/ttyS0";

      portOption = new StringArgOption("port", "<name>", "Communications port name. Default: " + defaultPort, false, defaultPort);
      optionsMap.put(portOption.getKeyword(), portOption);

      baudRateOption = new IntegerArgOption("baud", "<rate>", "Baud rate. Default: 115200", false, 115200);
      optionsMap.put(baudRateOption.getKeyword(), baudRateOption);

      loadVmOption = new BasicOption("loadvm", "Load virtual machine", false);
      optionsMap.put(loadVmOption.getKeyword(), loadVmOption);

      bankOption = new StringArgOption("bank", "<bank>", "Memory bank to load. Default: RAM", false, "RAM");
      optionsMap.put(bankOption.getKeyword(), bankOption);

      autoRunOption = new BasicOption("autorun", "Run the program automatically after reset", false);
      optionsMap.put(autoRunOption.getKeyword(), autoRunOption);

      runOption = new BasicOption("run", "Run the program", false);
      optionsMap.put(runOption.getKeyword(), runOption);

      stackSizeOption = new IntegerArgOption("stacksize", "<size>", "Default thread stack size. Default: 200", false, 200);
      optionsMap.put(stackSizeOption.getKeyword(), stackSizeOption);

      bootClassPath = new ClassPathOption("bootclasspath", "Override the location of bootstrap class files", false, loadPath + DEFAULT_BOOTJAR);
      optionsMap.put(bootClassPath.getKeyword(), bootClassPath);

      String currentWorkingDirectory = System.getProperty("user.dir");
      System.out.println("Working directory: " + currentWorkingDirectory);

      // The user class path defaults to the working directory, with its classes subdirectory added
      // after it when that subdirectory exists.
      String defaultClassPath = currentWorkingDirectory;
      if (new File(currentWorkingDirectory + File.separator + "classes").exists())
        defaultClassPath += ';' + currentWorkingDirectory + File.separator + "classes";

      classPath = new ClassPathOption("classpath", "Specify where to find user class files. Default: current directory", false, defaultClassPath);
      optionsMap.put(classPath.getKeyword(), classPath);

      String mainClass = null;

      CommandOption option = null;
      try {
        int argIndex = 0;
        // Arguments are consumed left to right while they start with '-', and keywords must match
        // the map exactly, so case matters. The first argument that is not an option is the main
        // class, and any arguments after it are ignored.
        while (argIndex < args.length && args[argIndex].charAt(0) == '-') {
          String keyword = args[argIndex].substring(1);
          ++argIndex;
          option = optionsMap.get(keyword);
          if (option == null)
            throw new Exception("Option not supported: -" + keyword);
          argIndex += option.parse(args, argIndex);
        }
        // A main class may be left out only when -run or -loadvm is set; linking and image
        // download are then skipped.
        if (argIndex < args.length)
          mainClass = args[argIndex++];
        else if (!runOption.isSet() && !loadVmOption.isSet())
          throw new UsageException("Error, main class must be specified", true);
      } catch (Exception ex) {
        if (verbose)
          ex.printStackTrace();
        // Every parse failure, including an unknown keyword, becomes a usage error. It is prefixed
        // with the keyword of the last option that was found in the map.
        String message = new String();
        if (option != null)
          message = "Error processing option:  -" + option.getKeyword() + "\n";
        throw new UsageException(message + ex.getMessage(), true);
      }

      // Help is handled only after all arguments parse, and prints to the real standard output
      // even while output is suppressed.
      if (helpOption.isSet()) {
        printUsage(optionsMap, originalSystemOut);
        System.exit(0);
      }

      // The default target is built first and replaced only when the given name matches the other
      // supported type, ignoring case. Any other name is rejected without usage text.
      Target target = new IntelliBrainTarget(loadPath);
      if (targetOption.getValue().equalsIgnoreCase("IntelliBrain") == false) {
        if (targetOption.getValue().equalsIgnoreCase("Handyboard") == false)
          throw new UsageException("Unsupported target: " + targetOption.getValue() + ", supported targets are: IntelliBrain, HandyBoard", false);

        HandyBoardTarget hbTarget = new HandyBoardTarget(loadPath);
        hbTarget.setLoaderFile(new File(loadPath + hbTarget.getLoaderFile().getName()));
        target = hbTarget;
      }

      target.setVmFile(new File(loadPath + target.getVmFile().getName()));
      target.setBaudRate(baudRateOption.getValue());

      IniData iniData = new IniData(NAME, target, portOption.getValue());

      File imageFile = null;
      ApplicationBank[] banks = target.getApplicationBanks();
      ApplicationBank bank = null;
      // Banks match on their toString, ignoring case; an unknown name produces an error listing
      // every bank the target offers.
      for (ApplicationBank b: banks)
        if (b.toString().equalsIgnoreCase(bankOption.getValue())) {
          bank = b;
          break;
        }
      if (bank == null) {
        String message = "Unsupported memory bank: " + bankOption.getValue() + ", support banks are: ";
        for (int bankIdx = 0; bankIdx < banks.length; ++bankIdx) {
          if (bankIdx != 0)
            message += ", ";
          message += banks[bankIdx];
        }
        throw new UsageException(message, false);
      }

      LinkResults linkResults = null;
      if (mainClass != null) {
        ClassPathEntry[] bootEntries = bootClassPath.getClassPath();
        ClassPathEntry[] projectEntries = classPath.getClassPath();

        // Project entries come before boot entries in the combined class path that is printed and
        // passed to Loader.link.
        ClassPathEntry[] classPathEntries = new ClassPathEntry[bootEntries.length + projectEntries.length];
        int entryIndex = 0;
        for (ClassPathEntry cpe: projectEntries)
          classPathEntries[entryIndex++] = cpe;
        for (ClassPathEntry cpe: bootEntries)
          classPathEntries[entryIndex++] = cpe;

        System.out.println("Main class:        " + mainClass);
        System.out.print("Class path:        ");
        boolean firstTime = true;
        for (ClassPathEntry cpe: classPathEntries) {
          if (firstTime)
            firstTime = false;
          else
            System.out.print("                   ");
          System.out.println(cpe.getPath());
        }

        System.out.println("Stack size:        " + stackSizeOption.getValue());
        System.out.println("Autorun:           " + autoRunOption.isSet());

        System.out.println("Target:            " + target.getTypeName());
        System.out.println("Bank:              " + bank);

        // Outputs are named after the main class plus "$" in the working directory, e.g. Foo gives
        // Foo$.hex and Foo$.map, and Foo$.asm or Foo$.log only when those options are set.
        imageFile = new File(currentWorkingDirectory, mainClass + "$.hex");

        File asmFile = null;
        if (asmOption.isSet())
          asmFile = new File(currentWorkingDirectory, mainClass + "$.asm");

        File logFile = null;
        if (logOption.isSet())
          logFile = new File(currentWorkingDirectory, mainClass + "$.log");

        // linkResults stays null when no main class was given, so the run step below then skips
        // setting application data.
        linkResults = Loader.link(target, bank, classPathEntries, mainClass, stackSizeOption.getValue(), new File(currentWorkingDirectory, mainClass + "$.map"), imageFile, asmFile, logFile, System.out, autoRunOption.isSet());
      }

      VmComm vmComm = null;
      try {
        String port = iniData.getComPort();
        System.out.println("Opening port: " + port);

        vmComm = target.getVmComm(iniData);
        // The program on the controller is stopped before any loading, and standard output is
        // restored right after, so every later message shows even without -verbose.
        vmComm.stopVm();

        System.out.println();
        System.setOut(originalSystemOut);

        if (loadVmOption.isSet()) {
          System.out.println("Loading virtual machine");
          ProgressTracker progressTracker = new CliProgressTracker(System.out, 1);
          try {
            System.out.println("Place controller into bootstrap mode, then press Enter to continue");
            // Blocks until input arrives; a single byte is read.
            System.in.read();
            target.loadVirtualMachine(iniData, progressTracker);
            progressTracker.done();
            System.out.println("Virtual machine loaded");
            System.out.println("Please reset the controller by switching the power off then back on.");
          } catch (IOException ex) {
            progressTracker.done();
            if (verbose)
              ex.printStackTrace();
            System.err.println("The attempt to download the virtual machine failed.");
            System.err.println("Please ensure the controller has been placed into bootstrap mode prior to issuing the load command.");
            if (target instanceof IntelliBrainTarget)
              System.err.println("To place the IntelliBrain controller into bootstrap mode, switch the power off and back on, then press the STOP button.");
            else if (target instanceof HandyBoardTarget)
              System.err.println("To place the Handy Board into bootstrap mode switch the power off, then press the STOP button while switching power back on.");
          }
        } else if (mainClass != null && imageFile != null) {
          String vmVersion = vmComm.getVmVersion();
          // Versions are compared number by number, so "10.0" is above "2.0". A null version skips
          // the check.
          if (vmVersion != null && compareVersions(vmVersion, MINIMUM_VM_VERSION) < 0) {
            throw new Exception("The virtual machine version (" + vmVersion + ") is not up to date.\n" +
                                "Please download the virtual machine before loading a new program.");
          }

          ProgressTracker progressTracker = new CliProgressTracker(System.out, 1024);
          FileInputStream imageStream = null;
          try {
            imageStream = new FileInputStream(imageFile);
            ImageRecordReader imageReader;
            if (imageFile.getName().endsWith("19"))
              imageReader = new S19RecordReader(imageStream);
            else
              imageReader = new HexRecordReader(imageStream);

            progressTracker.setProgressMessage("Loading " + mainClass);
            target.loadImage(iniData, bank, imageReader, progressTracker, true, true);
          } catch (FileNotFoundException ex) {
            // A missing image becomes an error giving the full path; the finally block still ends
            // the progress output and closes the stream.
            throw new Exception("Image file not found:  " + imageFile.getCanonicalPath());
          } finally {
            progressTracker.done();
            if (imageStream != null)
              imageStream.close();
          }
          System.out.println("Download complete");
        }

        // -run has no effect when -loadvm is also given.
        if (runOption.mIsSet && !loadVmOption.isSet()) {
          target.setAppOutputStream(System.out);
          // Application data is supplied only when this invocation linked a main class.
          if (linkResults != null)
            target.setAppData(bank.getStartAddress(), linkResults.mApplicationSize, linkResults.mCodeMap);

          System.out.println("Starting program");
          try {
            vmComm.startVm();
            int state;
            while (true) {
              // Status is polled once a second, with no time limit while the program stays running
              // or paused.
              Thread.sleep(1000);
              state = vmComm.getVmStatus().mState;

              // Keep polling while the program is running or paused
              if (state != VmComm.VM_STATE_RUNNING && state != VmComm.VM_STATE_BREAK)
                break;
            }
            // Ready means the program stopped; any other state that ended polling is reported as
            // not responding.
            switch (state) {
            case VmComm.VM_STATE_READY:
              System.out.println("\nProgram stopped");
              break;
            default:
              System.err.println("\nTarget not responding");
            }
          } catch (Throwable ex) {
            System.err.println("Error starting program");
            throw ex;
          }
        }
      } finally {
        // The port is closed on every path out of the block once it has been opened.
        if (vmComm != null)
          vmComm.close();
      }
    } catch (UsageException ue) {
      // Usage errors go to standard error, followed by the option list when the exception asks for
      // it.
      System.err.println(ue.getMessage());
      if (ue.mPrintUsage)
        printUsage(optionsMap, System.err);
      System.exit(1);
    } catch (Throwable ex) {
      if (verbose)
        ex.printStackTrace();
      else
        System.err.println(ex.getMessage());
      System.exit(1);
    }

    // Reached after successful work, and also after a failed VM download that was handled above.
    System.exit(0);
  }
}
