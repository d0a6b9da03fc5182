/*
 * Keeps persisted settings: serial port, compiler path, current project, output flags, agreement
 * id, creation time, a five-value encoded cookie, and two board targets with the one selected. The
 * file-loading constructor parses a keyword file, keeps field defaults for anything missing or
 * unreadable, and then searches for a compiler if none was stored. write saves the same keywords
 * back. setTarget closes the old target's VM link before switching.
 */
package com.cylalio.vmmanager.loader;

import com.cylalio.vmmanager.handyboard.HandyBoardTarget;
import com.cylalio.vmmanager.intellibrain.IntelliBrainTarget;
import com.cylalio.vmmanager.util.Hex;
import com.cylalio.vmmanager.util.KeywordFileReader;
import com.cylalio.vmmanager.util.KeywordFileWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.StringTokenizer;

public class IniData
{
	/**
	 * Sentinel port name meaning no serial port is chosen; getComPort turns it into null.
	 */
	public static final String NO_PORT = "<None>";

	private static final String KW_COOKIE = "Cookie";
	private static final String KW_VERSION = "Version";
	private static final String KW_COM_PORT = "ComPort";
	private static final String KW_COMPILER = "Compiler";
	private static final String KW_LOADER = "HandyLoader";
	private static final String KW_HANDY_VM = "HandyVM";
	private static final String KW_INTELLIBRAIN_VM = "IntelliBrainVM";
	private static final String KW_INTELLIBRAIN_BAUD = "IntelliBrainBaud";
	private static final String KW_CURRENT_PROJECT = "CurrentProjectFile";
	private static final String KW_ASM_OUTPUT = "AsmOutput";
	private static final String KW_LOG_OUTPUT = "LogOutput";
	private static final String KW_AGREEMENT = "Agreement";
	private static final String KW_BOARD_TYPE = "BoardType";
	private static final String KW_DEBUG_WINDOW = "DebugWindow";
	private static final String KW_CREATED_TIME = "CreatedTime";
	private static final String KW_COOKIE2 = "Cookie2";
	
	private static final String COOKIE = "JDEINI";
	private static final String VERSION = "1";
	
	private final HandyBoardTarget mHandyBoardTarget;
	private final IntelliBrainTarget mIntelliBrainTarget;
	private final Target[] mSupportedTargets;
	
	private String mComPort = NO_PORT;
	private File mCurrentProjectFile = null;
	private String mCompilerPath = null;
	private boolean mAsmOutput = false;
	private boolean mLogOutput = false;
	private boolean mDebugWindow = false;
	private long mAgreementId = 0;
	/**
	 * Defaults to the construction time in milliseconds. A stored CreatedTime replaces it, and its
	 * low 16 bits key the Cookie2 encoding.
	 */
	private long mCreatedTime = Calendar.getInstance().getTime().getTime();
	private Target mTarget;
	private String mAppName;
	/**
	 * Used when the file has no Cookie2 entry or the entry fails to parse.
	 */
	private short[] mCookie2 = { (short)0x9C19, 0x5678, (short)0xD026, (short)0x8ECB, 0x7890 };

	/**
	 * Builds settings without a file, so the board targets and the supported-target list stay
	 * null.
	 */
	public IniData(String appName, Target target, String comPort)
	{
		mHandyBoardTarget = null;
		mIntelliBrainTarget = null;
		mSupportedTargets = null;
		mAppName = appName;
		mTarget = target;
		mComPort = comPort;
	}

	/**
	 * Any exception after the file opens, including a cookie or version mismatch, jumps to the
	 * outer catch. Fields read before the failure keep their new values, and the rest keep their
	 * defaults. A missing file only prints its message.
	 */
	public IniData(String loadPath, String appName, File iniFile)
	{
		mHandyBoardTarget = new HandyBoardTarget(loadPath);
		mIntelliBrainTarget = new IntelliBrainTarget(loadPath);
		mTarget = mIntelliBrainTarget;
		mSupportedTargets = new Target[] { mHandyBoardTarget, mIntelliBrainTarget };
		mAppName = appName;
		try
		{
			KeywordFileReader in = new KeywordFileReader(iniFile);
			// A differing cookie or version raises a bare exception, which the outer catch reports
			// as an INI error.
			if (!in.getValue(KW_COOKIE).equals(COOKIE) ||
						!in.getValue(KW_VERSION).equals(VERSION))
				throw new Exception();
			try
			{
				// Must run before Cookie2 is decoded, since the decoding key comes from this time.
				// An unreadable value leaves the construction time in place.
				mCreatedTime = in.getLongValue(KW_CREATED_TIME);
			}
			catch (Exception e)
			{
			}
			try
			{
				String cookie2 = in.getValue(KW_COOKIE2);
				if (cookie2 != null)
				{
					short[] newCookie2 = new short[5];
					// Each stored number is the cookie value XORed with the low 16 bits of the
					// creation time. For example, with timeLo 0x00FF, stored FE decodes to 0xFE ^
					// 0xFF = 0x0001. The delimiters skip the P to S separators that write puts
					// between values. A short or bad list throws before mCookie2 is replaced, so
					// the defaults remain.
					short timeLo = (short)mCreatedTime;
					StringTokenizer tok = new StringTokenizer(cookie2, " RQSP");
					for (int i = 0; i < 5; i++)
						newCookie2[i] = (short)(Integer.parseInt(tok.nextToken(), 16) ^ timeLo);
					mCookie2 = newCookie2;
				}
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
			String value = in.getValue(KW_COM_PORT);
			if (value != null) mComPort = value;
			mCompilerPath = in.getValue(KW_COMPILER);
			value = in.getValue(KW_CURRENT_PROJECT);
			if (value != null) mCurrentProjectFile = new File(value);
			value = in.getValue(KW_LOADER);
			if (value != null) mHandyBoardTarget.setLoaderFile(new File(value));
			value = in.getValue(KW_HANDY_VM);
			if (value != null) mHandyBoardTarget.setVmFile(new File(value));
			value = in.getValue(KW_INTELLIBRAIN_VM);
			if (value != null) mIntelliBrainTarget.setVmFile(new File(value));
			value = in.getValue(KW_INTELLIBRAIN_BAUD);
			// Presence is checked as text first, then the same key is read again as an integer.
			if (value != null)
				mIntelliBrainTarget.setBaudRate(in.getIntValue(KW_INTELLIBRAIN_BAUD));
			mAsmOutput = in.getBooleanValue(KW_ASM_OUTPUT);
			mLogOutput = in.getBooleanValue(KW_LOG_OUTPUT);
			mDebugWindow = in.getBooleanValue(KW_DEBUG_WINDOW);
			try
			{
				mAgreementId = in.getLongValue(KW_AGREEMENT);
            }
            catch (Exception e)
            {
            }
			value = in.getValue(KW_BOARD_TYPE);
			// Only this board name, ignoring case, selects the Handy Board target; any other value
			// or a missing entry selects IntelliBrain.
			if (value != null && value.equalsIgnoreCase("Handy Board/Sumo11"))
				mTarget = mHandyBoardTarget;
			else
				mTarget = mIntelliBrainTarget;
			in.close();
        }
        catch (FileNotFoundException e)
        {
			System.err.println(e.getMessage());
        }
        catch (Exception e)
        {
			System.out.println("Error openning INI file");
            e.printStackTrace();
        }

		// Runs even when the file could not be read. It first tries a compiler executable below
		// the INI file's folder, then /usr/bin/javac, and leaves the path null if neither exists.
		if (mCompilerPath == null)
		{
			// If the INI file has no parent folder, the child path is resolved against the working
			// directory.
			File compilerFile = new File(iniFile.getParent(), "jikes\\bin\\jikes.exe");
			if (compilerFile.exists())
			{
				try
				{
					mCompilerPath = compilerFile.getCanonicalPath();
				}
                catch (Exception e)
                {
                }
			}

			if (mCompilerPath == null)
			{
				String fileName = "/usr/bin/javac";
				compilerFile = new File(fileName);
				if (compilerFile.exists())
				{
					try
					{
						mCompilerPath = fileName;
					}
                    catch (Exception e)
                    {
                    }
				}
			}
		}
	}

	/**
	 * Cookie and Version go first so the reader's check passes. The agreement id, compiler path,
	 * project file and the three flags are written only when set, and when absent the reader
	 * treats them as defaults. Requires the board targets built by the file-loading constructor.
	 */
	public void write(File file) throws Exception
	{
		KeywordFileWriter out = new KeywordFileWriter(file);
		out.write(KW_COOKIE, COOKIE);
		out.write(KW_VERSION, VERSION);
		out.write(KW_CREATED_TIME, mCreatedTime);
		if (mAgreementId != 0)
			out.write(KW_AGREEMENT, mAgreementId);
		out.write(KW_COM_PORT, mComPort);
		if (mCompilerPath != null && mCompilerPath.length() != 0)
			out.write(KW_COMPILER, mCompilerPath);
		if (mCurrentProjectFile != null)
			out.write(KW_CURRENT_PROJECT, mCurrentProjectFile.getCanonicalPath());
		short[] cookie2 = mCookie2;
		if (cookie2 != null)
		{
			short timeLo = (short)mCreatedTime;
			String cookie2Str = new String();
			// Separators are 'O' + i, so the values are joined by P, Q, R and S. Each value is
			// XORed with the creation time's low 16 bits, which is the inverse of the decoding in
			// the constructor.
			for (int i = 0; i < 5; i++)
			{
				if (i != 0) cookie2Str += (char)('O' + i);
				cookie2Str += Hex.toHexString((short)(cookie2[i] ^ timeLo));
			}
			out.write(KW_COOKIE2, cookie2Str);
		}
		out.write(KW_LOADER, mHandyBoardTarget.getLoaderFile().getCanonicalPath());
		out.write(KW_HANDY_VM, mHandyBoardTarget.getVmFile().getCanonicalPath());
		out.write(KW_INTELLIBRAIN_VM, mIntelliBrainTarget.getVmFile().getCanonicalPath());
		out.write(KW_INTELLIBRAIN_BAUD, mIntelliBrainTarget.getBaudRate());
		// The reader compares this text against the Handy Board name, so any other text reloads as
		// IntelliBrain.
		out.write(KW_BOARD_TYPE, mTarget.getTypeName());
		if (mAsmOutput)
			out.write(KW_ASM_OUTPUT, mAsmOutput);
		if (mLogOutput)
			out.write(KW_LOG_OUTPUT, mLogOutput);
		if (mDebugWindow)
			out.write(KW_DEBUG_WINDOW, mDebugWindow);
		out.close();
	}

	public String getComPort()
	{
		if (mComPort.equals(NO_PORT))
			return null;
		else
			return mComPort;
	}

	public void setComPort(String comPort)
	{
		mComPort = comPort;
	}
	
	public File getCurrentProjectFile()
	{
		return mCurrentProjectFile;
	}
	
	public void setCurrentProjectFile(File file)
	{
		mCurrentProjectFile = file;
	}

	public boolean asmOutputEnabled()
	{
		return mAsmOutput;
	}

	public boolean logOutputEnabled()
	{
		return mLogOutput;
	}

	public boolean debugWindowEnabled()
	{
		return mDebugWindow;
	}

	public String getCompilerPath()
	{
		return mCompilerPath;
	}

	public void setCompilerPath(String path)
	{
		mCompilerPath = path;
	}
	
	/**
	 * Returns the stored array itself, so changes made by the caller affect what write saves.
	 */
	public short[] getCookie2()
	{
		return mCookie2;
	}
	
	public void setCookie2(short[] cookie2)
	{
		mCookie2 = cookie2;
	}

	public Target getTarget()
	{
		return mTarget;
	}

	public Target[] getSupportedTargets()
	{
		return mSupportedTargets;
	}

	public void setTarget(Target target)
	{
		// Passing the same target does nothing; otherwise the old target's VM communication is
		// closed before the switch.
		if (target != mTarget)
		{
			mTarget.closeVmComm();
			mTarget = target;
		}
	}

	public void setBaudRate(int baudRate)
	{
		// Applies only to the currently selected target.
		mTarget.setBaudRate(baudRate);
	}

	public String getAppName()
	{
		return mAppName;
	}

	public void setAppName(String name)
	{
		mAppName = name;
	}
}
