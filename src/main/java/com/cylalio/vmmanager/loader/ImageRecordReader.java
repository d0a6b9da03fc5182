/*
 * Source of image records read one at a time, reporting how many bytes it has consumed.
 */
package com.cylalio.vmmanager.loader;

import java.io.IOException;

public interface ImageRecordReader
{
	int getBytesRead();
	ImageRecord nextRecord() throws IOException;
}
