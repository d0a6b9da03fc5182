/*
 * Writes keyword=value lines to a file in the format KeywordFileReader parses, one line per write
 * call or per array element. The constructor opens the file and overwrites anything already there,
 * and close() releases it.
 */
package com.cylalio.vmmanager.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class KeywordFileWriter {
   public static final String DELIMITER = "=";
   private PrintStream mPrintStream;
   public KeywordFileWriter(File keywordFile) throws Exception  {
      mPrintStream = new PrintStream(new FileOutputStream(keywordFile));
   }
   public void close() {
      mPrintStream.close();
   }
   public void write(String keyword, String value) {
      // A null value writes no line, so the reader returns null for this keyword unless another
      // line supplies it.
      if (value == null) {
         return;
      }
      // String.valueOf turns a null keyword into the text "null" rather than throwing.
      StringBuilder line = new StringBuilder(String.valueOf(keyword));
      line.append(DELIMITER);
      line.append(value);
      mPrintStream.println(line);
   }
   public void write(String keyword, int value) {
         StringBuilder line = new StringBuilder(String.valueOf(keyword));
         line.append(DELIMITER);
         line.append(value);
         mPrintStream.println(line);
   }
   public void write(String keyword, long value) {
      StringBuilder line = new StringBuilder(String.valueOf(keyword));
      line.append(DELIMITER);
      line.append(value);
      mPrintStream.println(line);
   }
   public void write(String keyword, boolean value) {
      String v;
      if (value) {
         v = "true";
      }
      else {
         v = "false";
      }
      StringBuilder line = new StringBuilder(String.valueOf(keyword));
      line.append(DELIMITER);
      line.append(v);
      mPrintStream.println(line);
   }
   /**
    * Each element becomes its own line under the same keyword, and the reader gathers these back
    * into one list for getValueArray. An empty array writes nothing.
    */
   public void write(String keyword, String[] values) {
      if (values == null) {
         return;
      }
      StringBuilder line;
      for (int i = 0; i < values.length; ++i) {
         line = new StringBuilder(String.valueOf(keyword));
         line.append(DELIMITER);
         line.append(values[i]);
         mPrintStream.println(line);
      }
   }
}
