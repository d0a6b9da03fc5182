package com.cylalio.vmmanager.loader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface to be implemented by classes representing entries on the class
 * path during the linking process.
 *
 */
public interface ClassPathEntry
{
    /**
     * Get an input stream for a class file.
     *
     * @param className     Name of the class to find
     *
     * @return  A reference to an opened stream containing the class bits, or null
     * if not found.
     *
     * @exception java.io.IOException Thrown if there is an IO exception.
     */
    public InputStream getClassFileInputStream(String className) throws IOException;

    /**
     * Returns a printable name for this entry, used to identify where classes are searched.
     */
    public String getPath();
}
