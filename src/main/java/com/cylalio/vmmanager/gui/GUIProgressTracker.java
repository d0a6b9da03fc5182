/*
 * Shows a worker thread's progress in a modal dialog without the worker touching Swing. The worker
 * calls the synchronized setters, which only record values, and a Swing timer ticking every 100 ms
 * copies them into the label and bar on the event thread. Prompts are passed the same way: the
 * worker stores the prompt and waits, and the next tick shows it and notifies. Once done(),
 * error() or Cancel sets a flag, the next tick stops the timer, shows any stored error and hides
 * the dialog. setThread must be called for Cancel to interrupt the worker.
 */
package com.cylalio.vmmanager.gui;

import com.cylalio.vmmanager.util.ProgressTracker;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.Timer;

public class GUIProgressTracker extends JDialog implements ActionListener, ProgressTracker
{
	private static final long serialVersionUID = 1L;

	private JProgressBar mProgressBar;
	private JLabel mMessageLabel;
	private JButton mCancelButton;
	/**
	 * Fires on the event dispatch thread and is set to null once the dialog has finished.
	 */
	private Timer mTimer;

	private int mProgress = 0;
	private int mMaximumProgress = 100;
	/**
	 * Lets the bar's maximum be reset only on the tick after setMaximumProgress, rather than on
	 * every tick.
	 */
	private boolean mUpdateMaximum = false;
	private String mProgressMessage = " ";

	private String mPromptDialogTitle = null;
	private String mPromptMessage = null;
	private boolean mAllowPromptCancel = true;

	private String mErrorMessage = null;

	private boolean mDone = false;
	private boolean mCancel = false;
	private Thread mThread = null;


	public GUIProgressTracker(Frame parent, String title)
	{
		// The true argument makes the dialog modal.
		super(parent, title, true);

		mMessageLabel = new JLabel(mProgressMessage);
		mProgressBar = new JProgressBar();

		mCancelButton = new JButton("Cancel");
		mCancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				// Interrupting the worker also ends any wait in promptUser or a blocking call, so
				// the cancel takes effect without waiting for the worker to poll isCancelled. The
				// flag is set under the lock that isCancelled reads it with.
				synchronized(GUIProgressTracker.this)
				{
					mCancel = true;
					if(mThread != null)
						mThread.interrupt();
				}
			}
		});
		mProgressBar.setPreferredSize(new Dimension(100, 15));

		Container cp = getContentPane();
		cp.setLayout(new GridBagLayout());
		cp.add(mMessageLabel, new GridBagConstraints(0, 0, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 0, 4), 0, 0));
		cp.add(mProgressBar, new GridBagConstraints(0, 1, 3, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 4, 0, 4), 0, 0));
		cp.add(mCancelButton, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(4, 4, 2, 4), 0, 0));

		setSize(300, 100);

		// Started here, so ticks begin even before the dialog is shown.
		mTimer = new Timer(100, this);
		mTimer.start();
	}
	public synchronized void setThread(Thread thread)
	{
		mThread = thread;
	}
	public synchronized void setProgress(int progress)
	{
		mProgress = progress;
	}
	public synchronized void setMaximumProgress(int maximumProgress)
	{
		mMaximumProgress = maximumProgress;
		mUpdateMaximum = true;
	}
	public synchronized void setProgressMessage(String progressMessage)
	{
		mProgressMessage = progressMessage;
	}
    public synchronized void promptUser(String title, String message, boolean allowCancel)
	{
		// Stored for the next tick; wait() below releases this monitor so the synchronized
		// actionPerformed can enter and show it.
		mPromptDialogTitle = title;
		mPromptMessage = message;
		mAllowPromptCancel = allowCancel;

		try
		{
			// Blocks the worker until the timer tick shows the prompt and calls notify; an
			// interrupt from Cancel also ends the wait, withdraws the prompt and stays set for the
			// worker's next blocking call.
			wait();
		}
		catch(InterruptedException ex)
		{
			mPromptMessage = null;
			Thread.currentThread().interrupt();
		}
	}
	public synchronized void error(String errorMessage)
	{
		mErrorMessage = errorMessage;
		// Setting the cancel flag makes the next tick close the dialog and show this message.
		mCancel = true;
	}
	public synchronized boolean isDone()
	{
		return mDone;
	}
	public synchronized void done()
	{
		mDone = true;
	}
    public synchronized boolean isCancelled()
	{
		return mCancel;
	}

	/**
	 * Runs on each timer tick under the same lock as the worker's setters, so it reads a
	 * consistent set of values.
	 */
	public synchronized void actionPerformed(ActionEvent evt)
	{
		if(mPromptMessage != null)
		{
			if(mPromptDialogTitle == null)
				mPromptDialogTitle = "Message";

			if(mAllowPromptCancel)
			{
				int retVal = JOptionPane.showConfirmDialog(this, mPromptMessage, mPromptDialogTitle, JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
				// Closing the box counts as not OK, the same as pressing Cancel, and so cancels
				// the task.
				if(retVal != JOptionPane.OK_OPTION)
					mCancel = true;
			}
			else
				JOptionPane.showMessageDialog(this, mPromptMessage, mPromptDialogTitle, JOptionPane.INFORMATION_MESSAGE);

			// Cleared before notify so the next tick does not show the same prompt again.
			mPromptMessage = null;
			notify();
		}
		// The prompt is handled first, so a cancel chosen in the prompt closes the tracker on this
		// same tick.
		if(mDone || mCancel)
		{
			// The timer is stopped before the modal error box, so no later tick reaches this block
			// while the box is open.
			mTimer.stop();
			mTimer.removeActionListener(this);
			mTimer = null;
			if(mErrorMessage != null)
				JOptionPane.showMessageDialog(this, mErrorMessage, "Error", JOptionPane.ERROR_MESSAGE);

			setVisible(false);
		}
		else
		{
			if(mUpdateMaximum)
			{
				mUpdateMaximum = false;
				mProgressBar.setMaximum(mMaximumProgress);
			}
			// The label and bar are refreshed only while the task is still running.
			mMessageLabel.setText(mProgressMessage);
			mProgressBar.setValue(mProgress);
		}
	}
}
