/*
 * Immutable snapshot of one VM status reply, filled by VmComm.getVmStatus.
 */
package com.cylalio.vmmanager.vm;

public class VmStatus
{
    /**
     * Holds either a board-reported VmComm.VM_STATE_* value from 0 to 255 or a negative host-side
     * one such as VM_STATE_NOT_RESPONDING.
     */
    public final int mState;
    public final int mFreeBytes;
    public final int mFreeFragments;
    public final int mThreads;
    public final int mObjects;
    public final int mCpuUtilization;
    public final int mMemoryUtilization;
    public VmStatus(int state,
                    int freeBytes,
                    int freeFragments,
                    int threads,
                    int objects,
                    int cpuUtilization,
                    int memoryUtilization)
    {
        mState = state;
        mFreeBytes = freeBytes;
        mFreeFragments = freeFragments;
        mThreads = threads;
        mObjects = objects;
        mCpuUtilization = cpuUtilization;
        mMemoryUtilization = memoryUtilization;
    }
}
