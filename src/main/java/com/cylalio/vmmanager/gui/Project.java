/*
 * Holds a project's settings: its directory, class path, main class, stack size, autorun and build
 * flags, and open files. It reads them from a keyword file and writes them back. A modified flag
 * is raised by each setter only when the value actually changes, and write clears it, so callers
 * can tell when saving is needed. getClassPathEntries turns the settings into loader entries.
 * getFile derives output file names from the main class's simple name.
 */
package com.cylalio.vmmanager.gui;

import com.cylalio.vmmanager.loader.ClassFileClassPathEntry;
import com.cylalio.vmmanager.loader.ClassPathEntry;
import com.cylalio.vmmanager.loader.JarClassPathEntry;
import com.cylalio.vmmanager.util.KeywordFileReader;
import com.cylalio.vmmanager.util.KeywordFileWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Project
{
	/**
	 * Range limits for the stack size; this class does not enforce them itself.
	 */
	public static final int MIN_STACK_SIZE = 50;
	public static final int DEFAULT_STACK_SIZE = 200;
	public static final int MAX_STACK_SIZE = 2000;

	// Project file keywords
	private static final String KW_COOKIE = "Cookie";
	private static final String KW_VERSION = "Version";
	private static final String KW_PROJECT_PATH = "ProjectPath";
	private static final String KW_CLASS_PATH = "ClassPath";
	private static final String KW_MAIN_CLASS = "MainClass";
	private static final String KW_STACK_SIZE = "StackSize";
	private static final String KW_AUTORUN = "Autorun";
	private static final String KW_BUILD_BEFORE_LOAD = "BuildBeforeLoad";
	private static final String KW_OPEN_FILE = "OpenFile";

	private static final String COOKIE = "hbp";

	private static final String VM_JAR_FILE = "RoboJDE.jar";


	/**
	 * Starts false for the default and file-loaded projects and true for the explicit constructor,
	 * whose values have not been saved yet.
	 */
	private boolean mModified;
	private boolean mIsValid;

	private String mProjectPath;
	private String[] mClassPath;
	private String mMainClass;
	private int mStackSize;
	private boolean mCompileBeforeLoad;
	private boolean mAutorun;

	private List<File> mOpenFileList;

	public Project()
	{
		// Builds an empty project with the default jar class path, then marks it unmodified and
		// invalid until a caller uses setValid.
		this(null, null, null, DEFAULT_STACK_SIZE, false, true, new ArrayList<File>());
		mModified = false;
		mIsValid = false;
	}

	public Project(String projectDirectory, String[] classPath, String mainClass, int stackSize, boolean autorun, boolean buildBeforeLoad, List<File> openFileList)
	{
		mModified = true;
		mIsValid = true;

		mProjectPath = projectDirectory;
		mClassPath = classPath;
		// A null class path falls back to a single entry naming the VM jar.
		if(mClassPath == null)
		{
			mClassPath = new String[1];
			mClassPath[0] = VM_JAR_FILE;
		}

		mMainClass = mainClass;
		mStackSize = stackSize;
		mAutorun = autorun;
		mCompileBeforeLoad = buildBeforeLoad;
		mOpenFileList = openFileList;
	}

	public Project(File projectFile)
	throws Exception
	{
		try
		{
			mModified = false;
			mIsValid = true;

			System.out.println("Opening project file:  " + projectFile.getCanonicalPath());
			// Made canonical so that getParent, the fallback project path, works even when a bare
			// file name was given.
			projectFile = new File(projectFile.getCanonicalPath());

			KeywordFileReader kfr = new KeywordFileReader(projectFile);

			// A wrong cookie or version throws, and the catch below reports it as a read error for
			// this file.
			if(!kfr.getValue(KW_COOKIE).equals(COOKIE) ||
					!kfr.getValue(KW_VERSION).equals("1"))
				throw new Exception();

			mProjectPath = kfr.getValue(KW_PROJECT_PATH);
			if(mProjectPath == null)
				mProjectPath = projectFile.getParent();

			mMainClass = kfr.getValue(KW_MAIN_CLASS);

			// StackSize and Autorun fall back to defaults if reading them throws; BuildBeforeLoad
			// has no fallback, so a failure there fails the whole load.
			try
			{
				mStackSize = kfr.getIntValue(KW_STACK_SIZE);
			}
			catch(Exception ex)
			{
				mStackSize = DEFAULT_STACK_SIZE;
			}

			try
			{
				mAutorun = kfr.getBooleanValue(KW_AUTORUN);
			}
			catch(Exception ex)
			{
				mAutorun = false;
			}

			mCompileBeforeLoad = kfr.getBooleanValue(KW_BUILD_BEFORE_LOAD);

			mClassPath = kfr.getValueArray(KW_CLASS_PATH);
			if(mClassPath == null)
			{
				mClassPath = new String[1];
				mClassPath[0] = VM_JAR_FILE;
			}

			String openFiles[] = kfr.getValueArray(KW_OPEN_FILE);
			mOpenFileList = new ArrayList<File>();

			if(openFiles != null)
			{
				for(int i = 0; i < openFiles.length; i++)
				{
					String path = openFiles[i];
					File file;
					// A path containing a separator is used as it stands; a bare name is resolved
					// against the project path, matching how write stores files that sit in the
					// project directory.
					if(path.indexOf(File.separatorChar) >= 0)
						file = new File(path);
					else
						file = new File(mProjectPath, path);

					mOpenFileList.add(file);
				}
			}

			kfr.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			throw new Exception("Error reading project file:  " + projectFile);
		}
	}

	public boolean modified()
	{
		return mModified;
	}

	public void write(File projectFile)
	throws Exception
	{
		KeywordFileWriter kfw = new KeywordFileWriter(projectFile);

		kfw.write(KW_COOKIE, COOKIE);
		kfw.write(KW_VERSION, "1");

		// ProjectPath is saved only when it differs from the file's own directory, since reading
		// falls back to that directory.
		if(!new File(mProjectPath).equals(projectFile.getParentFile()))
			kfw.write(KW_PROJECT_PATH, mProjectPath);

		// The class path is omitted when it is a single entry ending in the VM jar name, because
		// reading then restores that default.
		if((mClassPath.length != 1) || !mClassPath[0].endsWith(VM_JAR_FILE))
			kfw.write(KW_CLASS_PATH, mClassPath);

		kfw.write(KW_MAIN_CLASS, mMainClass);
		kfw.write(KW_STACK_SIZE, mStackSize);
		kfw.write(KW_AUTORUN, mAutorun);
		kfw.write(KW_BUILD_BEFORE_LOAD, mCompileBeforeLoad);

		int count = mOpenFileList.size();
		if(count > 0)
		{
			String[] openFiles = new String[count];

			for(int i = 0; i < count; i++)
			{
				File file = mOpenFileList.get(i);
				File parentFile = file.getCanonicalFile().getParentFile();
				// Files directly inside the project directory are stored by name only; all others
				// are stored by canonical path.
				if((parentFile != null) && parentFile.equals(new File(mProjectPath)))
					openFiles[i] = file.getName();
				else
					openFiles[i] = file.getCanonicalPath();
			}

			kfw.write(KW_OPEN_FILE, openFiles);
		}

		kfw.close();
		mModified = false;
	}

	public String getProjectPath()
	{
		return mProjectPath;
	}

	public void setProjectPath(String projectDirectory)
	{
		if(projectDirectory.equals(mProjectPath))
			return;

		mProjectPath = projectDirectory;
		mModified = true;
	}

	public String[] getClassPath()
	{
		return mClassPath;
	}

	public void setClassPath(String[] classPath)
	{
		// The array is replaced, and the project marked modified, only if the length or some
		// element differs; the caller's array is kept by reference.
		if(classPath.length != mClassPath.length)
		{
			mClassPath = classPath;
			mModified = true;
			return;
		}

		for(int i = 0; i < classPath.length; i++)
		{
			if(!classPath[i].equals(mClassPath[i]))
			{
				mClassPath = classPath;
				mModified = true;
				return;
			}
		}
	}

	public ClassPathEntry[] getClassPathEntries(String utilityLibsPath)
	throws Exception
	{
		// One extra slot is made because index 0 holds the project's own compiled classes, ahead
		// of the configured entries.
		ClassPathEntry[] classPathEntries = new ClassPathEntry[mClassPath.length + 1];

		File projectDir;
		try
		{
			projectDir = new File(mProjectPath);
		}
		catch(Exception ex)
		{
			throw new Exception("Invalid project directory:  " + mProjectPath);
		}

		// Prefer a "classes" subdirectory when present, otherwise the project directory itself
		File classesDir = new File(projectDir, "classes");
		if(classesDir.exists())
			classPathEntries[0] = new ClassFileClassPathEntry(classesDir);
		else
			classPathEntries[0] = new ClassFileClassPathEntry(projectDir);

		for(int i = 0; i < mClassPath.length; i++)
		{
			try
			{
				File file = new File(mClassPath[i]);
				// An entry not found as given is tried under utilityLibsPath, when one is
				// supplied.
				if(!file.exists() && (utilityLibsPath != null))
				{
					File utilityClassFile = new File(utilityLibsPath, mClassPath[i]);
					if(utilityClassFile.exists())
						file = utilityClassFile;
				}
				// A regular file is treated as a jar; a directory or a missing path becomes a
				// loose class-file entry.
				if(file.isFile())
					classPathEntries[i + 1] = new JarClassPathEntry(file);
				else
					classPathEntries[i + 1] = new ClassFileClassPathEntry(file);
			}
			catch(Exception ex)
			{
				// Any failure is reported with the name of the entry that caused it.
				throw new Exception("Invalid class path entry:  " + mClassPath[i]);
			}
		}

		return classPathEntries;
	}

	public File getProjectDirectory()
	throws Exception
	{
		try
		{
			return new File(mProjectPath);
		}
		catch(Exception ex)
		{
			throw new Exception("Invalid project directory:  " + mProjectPath);
		}
	}

	public String getMainClass()
	{
		return mMainClass;
	}

	public void setMainClass(String mainClass)
	{
		if(mainClass.equals(mMainClass))
			return;

		mMainClass = mainClass;
		mModified = true;
	}

	public int getStackSize()
	{
		return mStackSize;
	}

	public void setStackSize(int stackSize)
	{
		if(stackSize == mStackSize)
			return;

		mStackSize = stackSize;
		mModified = true;
	}

	/*
	 * Returns true if project should be built before loading
	 */
	public boolean compileBeforeLoad()
	{
		return mCompileBeforeLoad;
	}

	public void setCompileBeforeLoad(boolean buildBeforeLoad)
	{
		if(buildBeforeLoad == mCompileBeforeLoad)
			return;

		mCompileBeforeLoad = buildBeforeLoad;
		mModified = true;
	}

	public boolean autorun()
	{
		return mAutorun;
	}

	public void setAutorun(boolean autorun)
	{
		if(autorun == mAutorun)
			return;

		mAutorun = autorun;
		mModified = true;
	}

	public String getMainClassName()
	throws Exception
	{
		try
		{
			String mainClassName;
			// Keeps the text after the last dot: "a.b.Main" gives "Main". A null main class
			// throws, which is turned into the message below.
			int index = mMainClass.lastIndexOf('.');
			if(index >= 0)
				mainClassName = mMainClass.substring(index + 1);
			else
				mainClassName = mMainClass;
			return mainClassName;
		}
		catch(Exception ex)
		{
			throw new Exception("Invalid main class name.  Check project properties.");
		}
	}

	public File getImageFile()
	throws Exception
	{
		return getFile("hex");
	}

	public File getMapFile()
	throws Exception
	{
		return getFile("map");
	}

	public File getFile(String extension)
	throws Exception
	{
		// For main class "a.b.Main" and extension "hex", this gives "Main$.hex" in the project
		// directory.
		return new File(mProjectPath, getMainClassName() + "$." + extension);
	}

	public void addOpenFile(File file)
	{
		// A file already in the list, by File equality, is ignored and does not mark the project
		// modified.
		if(mOpenFileList.contains(file))
			return;

		mOpenFileList.add(file);
		mModified = true;
	}

	public boolean removeOpenFile(File file)
	{
		// The project is marked modified only when an entry was actually removed.
		boolean removed = mOpenFileList.remove(file);
		if(removed)
			mModified = true;
		return removed;
	}

	public List<File> getOpenFileList()
	{
		// Returns the live list, so changes made through it do not set the modified flag.
		return mOpenFileList;
	}

	public boolean isValid()
	{
		return mIsValid;
	}

	/**
	 * The validity flag is separate from the modified flag and is not saved by write.
	 */
	public void setValid(boolean isValid)
	{
		mIsValid = isValid;
	}
}
