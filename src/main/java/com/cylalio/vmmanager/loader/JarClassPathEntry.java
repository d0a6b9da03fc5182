/*
 * Class-path source backed by a jar opened once in the constructor. A class name gets ".class"
 * appended and is looked up as a jar entry, yielding a stream or null when absent.
 */
package com.cylalio.vmmanager.loader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarClassPathEntry implements ClassPathEntry
{
	private File mFile;
	private JarFile mJar;
	
	public JarClassPathEntry(String jarFileName) throws IOException
	{
		mFile = new File(jarFileName);
		mJar = new JarFile(jarFileName);
	}
	
	public JarClassPathEntry(File file) throws IOException
	{
		mFile = file;
		mJar = new JarFile(file);
	}
	
	public InputStream getClassFileInputStream(String className) throws IOException
	{
		JarEntry entry = mJar.getJarEntry(className + ".class");
		if (entry == null)
			return null;
		else
			return mJar.getInputStream(entry);
	}
	
	public String getPath()
	{
		try
		{
			// On failure the stack trace is printed and null is returned.
			return mFile.getCanonicalPath();
		}
		catch (Exception e)
		{
            e.printStackTrace();
			return null;
		}
	}        
}
