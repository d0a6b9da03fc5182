/*
 * Callbacks a task uses to report progress, messages, prompts and errors, and to ask whether it is
 * done or cancelled.
 */
package com.cylalio.vmmanager.util;

public interface ProgressTracker {
   void setProgress(int progress);
   void setMaximumProgress(int max);
   void setProgressMessage(String message);
   void promptUser(String title, String message, boolean abortable);
   void error(String message);
   void done();
   boolean isDone();
   boolean isCancelled();
}
