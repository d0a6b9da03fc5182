package com.cylalio.vmmanager.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Streaming substring search; returns the stream offset of the first match or -1.
 */
public class Find {
   public static int findInStream(InputStream istream, char[] searchStringArray, boolean caseSensitive) throws IOException {
      if (!caseSensitive) {
         // Works on a copy so the caller's array is not upper-cased.
         searchStringArray = searchStringArray.clone();
         for (int i = 0; i < searchStringArray.length; ++i) {
            searchStringArray[i] = Character.toUpperCase(searchStringArray[i]);
         }
      }

      char[] buf = new char[512];
      int charsRead = 512;
      int stringPos = 0;
      int overlap = 0;
      // Starts one buffer back so the first read brings streamPos to zero.
      int streamPos = -buf.length;
      int arrayLen, arrayPos;
      // A short read means end of stream, so the loop runs a last time on that partial buffer and
      // stops.
      while (charsRead == buf.length) {
         // Before filling the buffer, slide the overlapping part at
         // the end of the current buffer to the beginning.
         if (overlap > 0) {
            // The last length-1 chars are kept so a match split across two reads is still found.
            int startPos = buf.length - overlap;
            for (int i = 0; i < overlap; ++i) {
               buf[i] = buf[startPos++];
            }
         }

         // Fill buffer from end of overlap (exclusive)
         // to its end (exclusive).  Read up-cased if case-insensitive.
         if (!caseSensitive) {
            charsRead = readStreamToUpper(istream, buf, overlap);
         }
         else {
            charsRead = readStream(istream, buf, overlap);
         }
         // streamPos is the stream offset of buf[0]; the kept overlap was already counted.
         streamPos += buf.length - overlap;

         // To save time subtract one because we don't
         // have to check the last spot.
         overlap = searchStringArray.length - 1;
         arrayLen = Math.min(charsRead, buf.length);
         stringPos = 0;
         arrayPos = 0;
         while (stringPos < searchStringArray.length && arrayPos < arrayLen) {
            while (buf[arrayPos] != searchStringArray[stringPos]) {
               // Backup it back since we don't know where
               // the substring engages
               // And then start from beginning of substring.
               arrayPos -= stringPos - 1;
               stringPos = 0;
               if (arrayPos >= arrayLen)
                  break;
            }
            ++stringPos;
            ++arrayPos;
         }

         // Check if we have not wrapped off the end of
         // the array and matched the whole string.
         if (arrayPos <= arrayLen && stringPos == searchStringArray.length)
            return arrayPos - searchStringArray.length + streamPos;
      }

      return -1;
   }

   /**
    * Returns the fill end index, which equals buf.length only when the stream did not end.
    */
   private static int readStream(InputStream istream, char[] buf, int overlap) throws IOException {
      for (int i = overlap; i < buf.length; ++i) {
         int c = istream.read();
         if (c < 0) {
            return i;
         }
         buf[i] = (char)c;
      }
      return buf.length;
   }

   private static int readStreamToUpper(InputStream istream, char[] buf, int overlap) throws IOException {
      for (int i = overlap; i < buf.length; ++i) {
         int c = istream.read();
         if (c < 0) {
            return i;
         }
         buf[i] = Character.toUpperCase((char)c);
      }
      return buf.length;
   }
}
