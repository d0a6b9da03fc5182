/*
 * Sink for an image written as addressed bytes and 2-, 4- and 8-byte values, each with an optional
 * comment, plus standalone comments; flush and close finish the output.
 */
package com.cylalio.vmmanager.loader;

import java.io.IOException;

public interface ImageWriter
{
	void writeComment(String comment) throws IOException;
	void setAddress(int address) throws IOException;
	void writeByte(byte value, String comment) throws IOException;
	void write2Byte(short value, String comment) throws IOException;
	void write4Byte(int value, String comment) throws IOException;
	void write8Byte(long value, String comment) throws IOException;
	void flush() throws IOException;
	void close() throws IOException;
}
