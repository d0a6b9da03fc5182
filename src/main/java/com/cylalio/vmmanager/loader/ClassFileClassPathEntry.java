package com.cylalio.vmmanager.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Implementation of ClassPathEntry interface for java classes found in
 * class files (file system).
 *
 */
public class ClassFileClassPathEntry implements ClassPathEntry
{
    private File mDirectory;

    /**
     * Create a new ClassFileClassPathEntry representing class files in
     * the specified directory.
     *
     * @param path Directory containing the class files.
     *
     * @exception IOException If there is a problem with path.
     */
    public ClassFileClassPathEntry(String path) throws IOException
    {
        this(new File(path));
    }

    /**
     * Create a new ClassFileClassPathEntry representing class files in
     * the specified directory.
     *
     * @param directory Directory containing the class files.
     *
     * @exception IOException If there is a problem with directory.
     */
    public ClassFileClassPathEntry(File directory) throws IOException
    {
        // Checks are made once at construction; a directory removed later makes lookups return
        // null instead.
        if (!directory.exists())
            throw new IOException("File does not exist:  " + directory);

        if (!directory.isDirectory())
            throw new IOException("File is not a directory:  " + directory);

        mDirectory = directory;
    }

    /**
     * Get an input stream for a class file.
     *
     * @param className     Name of the class to find
     *
     * @return  A reference to an opened stream containing the class bits, or null
     * if not found.
     */
    public InputStream getClassFileInputStream(String className) throws IOException
    {
        // Builds the path as directory, "//", class name and ".class"; a class name with '/'
        // package separators therefore resolves into subdirectories.
        File file = new File(mDirectory.getAbsolutePath() + "//" + className + ".class");
        // A missing file means the class is not in this entry, so null is returned rather than an
        // exception.
        if (!file.exists())
        {
            return null;
        }

        return new FileInputStream(file);
    }

    /**
     * Get name of the ClassFileClassPathEntry.
     *
     * @return Pathname of the directory containing the class files
     */
    public String getPath()
    {
        // On failure the stack trace is printed and null is returned, so callers must allow for a
        // null path.
        try
        {
            return mDirectory.getCanonicalPath();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return null;
    }

}
