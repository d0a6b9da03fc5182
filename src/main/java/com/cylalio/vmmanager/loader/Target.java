/*
 * Describes a device target: its byte order, address size, baud rates, native methods, startup
 * class and application banks. It also owns the one communication link to its VM. getVmComm builds
 * that link lazily and reuses it until closeVmComm drops it. loadImage streams an image through
 * that link into target memory, one record at a time.
 */
package com.cylalio.vmmanager.loader;

import com.cylalio.vmmanager.bytecode.DecodeInfo;
import com.cylalio.vmmanager.util.ProgressTracker;
import com.cylalio.vmmanager.vm.AppOutputStream;
import com.cylalio.vmmanager.vm.VmComm;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public abstract class Target {
	private String mTypeName;
	private boolean mIsBigEndian;
	private int mAddressSize;
	private Integer[] mSupportedBaudRates;
	private String[] mInternalNativeMethods;
	private String mStartupClass;
	private ApplicationBank[] mApplicationBanks;

	/**
	 * Zero until setBaudRate accepts a value; getVmComm uses whatever rate is here when it creates
	 * the link.
	 */
	private int mBaudRate;
	private VmComm mVmComm;
	private AppOutputStream mAppOutputStream = new AppOutputStream(System.out);

	private boolean mShowCommErrors;

	private File mVmFile;

	public Target(String typeName, boolean bigEndian, int addressSize, Integer[] supportedBaudRates,
			String[] internalNativeMethods, String startupClass, ApplicationBank[] applicationBanks, File vmFile) {
		mTypeName = typeName;
		mIsBigEndian = bigEndian;
		mAddressSize = addressSize;
		mSupportedBaudRates = supportedBaudRates;
		mInternalNativeMethods = internalNativeMethods;
		mStartupClass = startupClass;
		mApplicationBanks = applicationBanks;
		mVmFile = vmFile;
	}

	public void setAppOutputStream(OutputStream out) {
		mAppOutputStream.setOutputStream(out);
	}

	public String getTypeName() {
		return mTypeName;
	}

	public ApplicationBank[] getApplicationBanks() {
		return mApplicationBanks;
	}

	public String[] getInternalNativeMethods() {
		return mInternalNativeMethods;
	}

	public String getStartupClass() {
		return mStartupClass;
	}

	public boolean isBigEndian() {
		return mIsBigEndian;
	}

	public int getBaudRate() {
		return mBaudRate;
	}

	public void setBaudRate(int baudRate) throws IllegalArgumentException {
		// Only a value in the supported list is stored. An unsupported value throws and keeps the
		// previous rate.
		for (int supportedBaudRate : mSupportedBaudRates) {
			if (baudRate == supportedBaudRate) {
				mBaudRate = baudRate;
				return;
			}
		}
		throw new IllegalArgumentException("Unsupported baud rate: " + baudRate);
	}

	public Integer[] getSupportedBaudRates() {
		return mSupportedBaudRates;
	}

	public int getAddressSize() {
		return mAddressSize;
	}

	public void setVmFile(File vmFile) {
		mVmFile = vmFile;
	}

	public File getVmFile() {
		return mVmFile;
	}

	public File createNativeFile(File imageFile) throws IOException {
		throw new UnsupportedOperationException();
	}

	public int loadImage(IniData iniData, ApplicationBank bank, ImageRecordReader reader,
			ProgressTracker progressTracker, boolean isAppLoad, boolean lastToLoad) throws Exception {
		VmComm commLink = getVmComm(iniData);
		// The VM is stopped before any memory is written, and the load state is entered only for
		// application loads.
		commLink.stopVm();
		if (isAppLoad) {
			commLink.enterLoadState();
		}
		int totalBytesRead = 0;
		int baseAddress = 0;

		ImageRecord record = reader.nextRecord();
		// Each data record is written at baseAddress plus its own address. An address record sets
		// the base for the data records after it, and the base starts at zero. Other record types
		// are skipped.
		while (record != null) {
			if (record instanceof ImageDataRecord) {
				ImageDataRecord dataRecord = (ImageDataRecord) record;
				int address = dataRecord.getAddress();
				byte[] rawData = dataRecord.getData();
				totalBytesRead += rawData.length;
				commLink.writeMemory(baseAddress + address, rawData, 0, rawData.length);
			} else if (record instanceof ImageAddressRecord) {
				ImageAddressRecord addressRecord = (ImageAddressRecord) record;
				baseAddress = addressRecord.getBaseAddress();
			}

			record = reader.nextRecord();

			// Progress is the reader's raw byte count, taken after the next record is fetched.
			// Cancelling throws, which skips writeMemoryFlush and loadDone.
			if (progressTracker != null) {
				progressTracker.setProgress(reader.getBytesRead());
				if (progressTracker.isCancelled()) {
					throw new IOException("Download canceled.");
				}
			}
		}

		commLink.writeMemoryFlush();

		// loadDone is sent only for the last image, so several images can be loaded first. The
		// return value counts payload bytes only.
		if (lastToLoad) {
			commLink.loadDone();
		}

		return totalBytesRead;
	}

	public boolean supportsNativeMethods() {
		return false;
	}
	
	public abstract void loadVirtualMachine(IniData iniData, ProgressTracker progressTracker) throws Exception;

	public abstract boolean isSupported(DecodeInfo decodeInfo);

	public synchronized VmComm getVmComm(IniData iniData) throws Exception {
		// Later calls return the cached link even if the port or baud rate has changed. New
		// settings take effect only after closeVmComm.
		if (mVmComm == null) {
			mVmComm = new VmComm(iniData.getComPort(), mBaudRate, iniData.getAppName(), mAppOutputStream, mAddressSize,
					mIsBigEndian, mShowCommErrors);
		}
		return mVmComm;
	}

	public synchronized void closeVmComm() {
		try {
			if (mVmComm != null) {
				// If close throws, mVmComm is not cleared, so getVmComm keeps returning that link.
				mVmComm.close();
				mVmComm = null;
			}
		} catch (Throwable t) {
			System.out.println("Exception closing VM communications port.");
			t.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return mTypeName;
	}

	public void setAppData(int startAddress, int length, List<CodeMapEntry> codeMap) {
		mAppOutputStream.setAppData(startAddress, length, codeMap);
	}
}
