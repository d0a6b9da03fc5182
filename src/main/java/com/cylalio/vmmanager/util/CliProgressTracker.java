/*
 * Shows progress on a text stream as a row of dots, with messages on their own lines.
 * setMaximumProgress sizes the step per dot, setProgress prints only the dots still owed, and
 * mPrintNewLine makes the next message or done() end the current line first.
 */
package com.cylalio.vmmanager.util;

import java.io.PrintStream;

public class CliProgressTracker implements ProgressTracker {
   private PrintStream mStream;
   private int mPrintIncrement;
   private int mDotsPrinted;
   private boolean mDone;
   private boolean mPrintNewLine;

   public CliProgressTracker(PrintStream stream, int incrementCount) {
      mStream = stream;
      mPrintIncrement = incrementCount;
      mDotsPrinted = 0;
      mDone = false;
      mPrintNewLine = false;
   }

   public void setMaximumProgress(int amount) {
      // Aims at about fifty dots: a maximum of 1000 gives 20 per dot. Below 50 the quotient is 0,
      // so it is raised to 1 and setProgress never divides by zero.
      mPrintIncrement = amount/50;
      if (mPrintIncrement == 0) {
         mPrintIncrement = 1;
      }
      mDotsPrinted = 0;
      mDone = false;
   }
   public void setProgress(int value) {
      // Zero resets the count without printing, so later values draw dots again from the start.
      if (value == 0) {
         mDotsPrinted = 0;
         return;
      }

      int increments = value/mPrintIncrement;
      while (increments > mDotsPrinted) {
         mStream.print('.');
         ++mDotsPrinted;
         mPrintNewLine = true;
      }
   }

   public void setProgressMessage(String message) {
      if (mPrintNewLine) {
         mStream.println();
      }
      mStream.print(message);
      mPrintNewLine = true;
   }
   public void promptUser(String title, String message, boolean abortable) {
   }

   public void error(String message) {
   }
   public synchronized void done() {
      mDone = true;
      if (mPrintNewLine) {
         mStream.println();
      }
      mPrintNewLine = false;
   }
   public synchronized boolean isDone() {
      return mDone;
   }
   public boolean isCancelled() {
      return false;
   }

}
