/*
 * Forwards macOS application events to the RoboJDE held by the given MacAdapter: an open-file
 * request opens that file as a project, and an About request marks the event handled and shows the
 * about dialog.
 */
package com.cylalio.vmmanager.gui;

import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

import java.io.File;

final class MacAdapterListener extends ApplicationAdapter
{
    final RoboJDE.MacAdapter mAdapter;

    MacAdapterListener(RoboJDE.MacAdapter adapter) {
        mAdapter = adapter;
    }

    public void handleOpenFile(ApplicationEvent ae) {

        String fileName = ae.getFilename();

        if (fileName != null) {
            // A false return from closeCurrentProject stops the open, so the current project stays
            // loaded.
            if (mAdapter.mRoboJDE.closeCurrentProject()) {
                mAdapter.mRoboJDE.openProject(new File(fileName));
            }
        }
    }
    public void handleAbout(ApplicationEvent ae)
    {
        ae.setHandled(true);
        mAdapter.mRoboJDE.showAboutDialog();
    }
}
