package de.cyvaren.inv.tool.log;

import de.cyvaren.inv.flow.Err;
import de.cyvaren.inv.tool.Fix;
import de.cyvaren.inv.tool.IO;
import de.cyvaren.inv.tool.Str;
import de.cyvaren.inv.tool.Throw;
import de.cyvaren.inv.tool.conf.Def;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Log
	{
	public static final String LOG_FILE_NAME = "oratrack" + ".log";

	public static final String LOG_FILE_EXTENSION = ".log";

	static
		{
		// The rotation code strips this extension from the name and adds it back after the time
		// suffix, so the name must end with it.
		Fix.require(LOG_FILE_NAME.endsWith(LOG_FILE_EXTENSION)
				, "Log file name must heve extension: " + LOG_FILE_EXTENSION
			);
		}

	public static final long LOG_FILE_MAX_SIZE = 100L * 1024L * 1024L;

	public static final String LOG_INDENT_STACKTRACE = ">>";

	public static String LOG_SYSTEM_OUT = "System.out";

	public static String LOG_SYSTEM_ERR = "System.err";

	public static String LOG_NULL = "NuLL";

	/** Max rows total count of stack trace printer.
	 */
	public static final int THROWABLE_MAX_ROWS = Integer.MAX_VALUE;

	public static final String DEBUG_PREFIX_TAG = "DEBUG";

	public static final String DEBUG_PREFIX_TAG_COMPOUND =
		"[" + DEBUG_PREFIX_TAG + "] ";

	public static final String WARNING_PREFIX_TAG = "WARNING";

	public static final String WARNING_PREFIX_TAG_COMPOUND =
		"[" + WARNING_PREFIX_TAG + "] ";

	/**
	 * This block must stay below LOG_SYSTEM_ERR and the prefix constants, because printlnErr uses
	 * them while the class is still initializing.
	 */
	static
		{
		try
			{
			// These calls force the helper classes to load now, so a missing one fails here rather
			// than during a later log call.
			Class.forName("java.io.File");
			Class.forName("java.io.IOException");
			Class.forName("java.util.Calendar");
			Class.forName("java.util.Date");
			Class.forName("java.util.GregorianCalendar");
			Class.forName("de.cyvaren.inv.tool.Fix");
			Class.forName("de.cyvaren.inv.tool.IO");
			Class.forName("de.cyvaren.inv.tool.Str");
			Class.forName("de.cyvaren.inv.tool.Throw");
			Class.forName("de.cyvaren.inv.tool.conf.Def");
			}
		catch (Throwable t)
			{
			try
				{
				printlnErr(t);
				}
			finally
				{
				// This is in finally, so the failure still reaches Throw.it even if printing it to
				// the error stream throws.
				Throw.it(t);
				}
			}
		}

	/** Prints the specified object to the standard output.
	 *
	 * @param obj any object.
	 * @return the printed string.
	 */
	public static final String print(Object obj)
		{
		return anyLog(LOG_SYSTEM_OUT, obj, null, false, false, false);
		}

	/** Prints the specified object to the standard output with a line break.
	 *
	 * @return the printed string.
	 * @see #print(Object)
	 */
	public static final String println(Object obj)
		{
		return anyLog(LOG_SYSTEM_OUT, obj, null, true, false, false);
		}

	/** Same as {@link #print(Object)}.
	 *
	 * @return the printed string.
	 */
	public static final String printOut(Object obj)
		{
		return print(obj);
		}

	/** Same as {@link #println(Object)}.
	 *
	 * @return the printed string.
	 */
	public static final String printlnOut(Object obj)
		{
		return println(obj);
		}

	/** Prints the specified object to the standard error stream.
	 *
	 * @return the printed string.
	 */
	public static final String printErr(Object obj)
		{
		return anyLog(LOG_SYSTEM_ERR, obj, null, false, false, false);
		}

	/** Prints the specified object to the standard error stream with a line break.
	 *
	 * @return the printed string.
	 * @see #printErr(Object)
	 */
	public static final String printlnErr(Object obj)
		{
		return anyLog(LOG_SYSTEM_ERR, obj, null, true, false, false);
		}

	/** Logs the specified object into application's log file.
	 *
	 * <p>Prefix is empty.</p>
	 *
	 * @return the logged string.
	 */
	public static final String log(Object obj)
		{
		return anyLog(LOG_FILE_NAME, obj, null, true, false, false);
		}

	/** Logs the specified object into application's log file
	 * without echoing it to the standard output.
	 *
	 * @return the logged string.
	 * @see #log(Object)
	 */
	public static final String logSilent(Object obj)
		{
		return anyLog(LOG_FILE_NAME, obj, null, true, true, false);
		}

	/** Logs the specified object into application's log file
	 * and always echoes it to the standard output.
	 *
	 * @return the logged string.
	 * @see #logSilent(Object)
	 */
	public static final String logVerbose(Object obj)
		{
		return anyLog(LOG_FILE_NAME, obj, null, true, true, true);
		}

	/** Logs the specified object into application's log file.
	 *
	 * <p>Prefix is empty.</p>
	 *
	 * @return the logged string.
	 * @see #log(Object)
	 */
	public static final String err(Object obj)
		{
		return anyLog(LOG_FILE_NAME, obj, null, true, false, false);
		}

	/** Logs the specified object into application's log file.
	 *
	 * <p>Prefix is {@link Log#WARNING_PREFIX_TAG_COMPOUND}.</p>
	 *
	 * @return the logged string.
	 * @see #err(Object)
	 */
	public static final String warn(Object obj)
		{
		return anyLog(LOG_FILE_NAME, obj, WARNING_PREFIX_TAG_COMPOUND, true, false, false);
		}

	/** Logs the specified object into application's log file
	 * when debugging is enabled.
	 *
	 * <p>Prefix is {@link Log#DEBUG_PREFIX_TAG_COMPOUND}.</p>
	 *
	 * @return the logged string, or the object as string when debugging is off.
	 * @see #warn(Object)
	 */
	public static final String debug(Object obj)
		{
		return Def.Single.INST.DEBUG
			? anyLog(LOG_FILE_NAME, obj, DEBUG_PREFIX_TAG_COMPOUND, true, false, false)
			: Str.str(obj);
		}

	/** Formats the object, a throwable with its stack trace and causes, and logs it.
	 *
	 * @return the logged string.
	 */
	static String anyLog(String logName, Object o
		, String prefix
		, boolean appendLn, boolean silent, boolean verbose
		)
		{
		final String thisClass = Log.class.getName();
		// A null object is logged as a new Throwable, so the output shows the stack of the place
		// that logged null.
		if (o == null) o = new Throwable(thisClass + ".anyLog(logName, (Object) null, prefix)");

		if (o instanceof Throwable)
			{
			Throwable t = (Throwable) o;
			// Throwables are always written with a trailing line break, even for print, and that
			// break is removed from the returned string.
			String msg = Str.str(prefix, "") + "throw! ";
			do
				{
				// The row budget starts again for each throwable in the cause chain. With
				// Integer.MAX_VALUE, no trace is ever cut short.
				int rows = THROWABLE_MAX_ROWS;

				String s = t.getMessage();
				if ((s == null) || (s.trim().length() == 0)) s = "\"\"";
				s = t.getClass().getName() + ": " + s;
				msg += s + Str.LN;
				rows--;

				StackTraceElement[] stackTrace = t.getStackTrace();
				String s1;
				if (stackTrace == null)
					{
					s1 = LOG_INDENT_STACKTRACE + " (no stack trace)";
					msg += s1 + Str.LN;
					rows--;
					}
				else
					for (int i = 0; (i < stackTrace.length) && (rows > 0); i++)
						{
						// Null frames are skipped and do not use up the row budget.
						if (stackTrace[i] != null)
							{
							s1 = LOG_INDENT_STACKTRACE + ' ' + stackTrace[i].toString();
							msg += s1 + Str.LN;
							rows--;
							}
						}
				Throwable cause = t.getCause();
				if (cause == null)
					{
					msg = strLog(logName, msg, true, silent, verbose);
					return Str.withoutTail(msg, Str.LN);
					}
				else
					{
					t = cause;
					msg += "cause: ";
					}
				}
			while (true);
			}
		else
			{
			String s = null;
			try
				{
				s = o.toString();
				}
			catch (Throwable t)
				{
				// If Throw.withLog returns, s stays null and is reported below as a toString()
				// that returned null.
				Throw.withLog(t);
				}
			if (s == null)
				s = o.getClass().getName() + ".toString()" + "==" + Str.NULL;
			else if (s.trim().length() <= 0)
				s = "\"\"";
			s = Str.str(prefix, "") + s;

			s = strLog(logName, s, appendLn, silent, verbose);
			return s;
			}
		}

	/** Writes the message to a standard stream or to the named log file.
	 */
	static String strLog(String logName, String msg
		, boolean appendLn, boolean silent, boolean verbose
		)
		{
		// console
		if (Str.eq(logName, LOG_SYSTEM_OUT))
			if (appendLn) System.out.println(msg);
			else System.out.print(msg);
		else if (Str.eq(logName, LOG_SYSTEM_ERR))
			if (appendLn) System.err.println(msg);
			else System.err.print(msg);
		else if (!Str.eq(logName, LOG_NULL))
			{
			boolean succ = false;
			// file, falls back to the error stream on failure
			try
				{
				// With verbose set, the message is always echoed. With silent set alone, it is
				// never echoed. Otherwise the echo follows the configured VERBOSE flag. The echo
				// happens before the file write.
				if ((!silent && !verbose && Def.Single.INST.VERBOSE) || verbose)
					strLog(LOG_SYSTEM_OUT, msg, true, silent, verbose);
				strLogToFile(logName, msg);
				succ = true;
				}
			catch (RuntimeException e)
				{
				// the message goes to the error stream instead
				}
			finally
				{
				// A RuntimeException from the file write, which includes a wrapped IOException,
				// sends the message to the error stream. An Error still propagates, but the
				// message is printed first.
				if (!succ)
					strLog(LOG_SYSTEM_ERR, msg, true, silent, verbose);
				}
			}
		return msg;
		}

	/** Appends the message to the log file and rotates the file when it gets too large.
	 *
	 * @return the message.
	 */
	static String strLogToFile(String fileName, String msg)
		{
		File	f = new File(fileName)
			;
		String[] segment = new String[3];
		segment[0] = logToFileStamp();
		segment[1] = msg;
		segment[2] = Str.LN;
		try
			{
			IO.writeStrings(f, segment);
			}
		catch (IOException ioe)
			{
			throw new RuntimeException(ioe);
			}

		// The size is checked after the write, so the rotated file can be larger than 100 MiB
		// (104857600 bytes) by up to one message.
		if (f.length() >= LOG_FILE_MAX_SIZE)
			{
			Calendar	c = new GregorianCalendar()
				;
			String		suffix = null;
			String		oldLogsName = null;

			c.setTimeInMillis(System.currentTimeMillis());
			// The suffix has the form "-YYMMDD-HHMMSS-mmm". One is added to the month because
			// Calendar.MONTH counts from zero.
			suffix =
				  "-"
				+ (c.get(Calendar.YEAR) % 100)
				+ Str.padLeft(c.get(Calendar.MONTH) + 1 + "", 2, "0")
				+ Str.padLeft(c.get(Calendar.DATE) + "", 2, "0")
						// same as Calendar.DAY_OF_MONTH
				+ '-'
				+ Str.padLeft(c.get(Calendar.HOUR_OF_DAY) + "", 2, "0")
				+ Str.padLeft(c.get(Calendar.MINUTE) + "", 2, "0")
				+ Str.padLeft(c.get(Calendar.SECOND) + "", 2, "0")
				+ '-'
				+ Str.padLeft(c.get(Calendar.MILLISECOND) + "", 3, "0")
				;
			oldLogsName =
				Str.withoutTail(fileName, LOG_FILE_EXTENSION)
					+ suffix + LOG_FILE_EXTENSION;
			try
				{
				IO.copyFile(f, new File(oldLogsName));
				}
			catch (IOException ioe)
				{
				throw new RuntimeException(ioe);
				}
			// After the copy, the full file is deleted, so the next write starts a new file under
			// the same name.
			f.delete();
			}

		return msg;
		}

	static String logToFileStamp()
		{
		StackTraceElement st = null;
		String	className = null
			, methodName = null
			, fileName = null
			, lineNumber = null
			;

		// Index 4 depends on the exact call depth. Adding or removing a call level between the
		// public methods and here changes which frame is read. A stack with fewer than five frames
		// throws ArrayIndexOutOfBoundsException.
		st =
			(new Throwable())
				.getStackTrace()
				[
					4	// logToFileStamp, strLogToFile, strLog, anyLog, then the calling log method
				];
		className = st.getClassName();
		methodName = st.getMethodName();
		fileName = st.getFileName();
		{
		int ln = st.getLineNumber();
		if (ln >= 0) lineNumber = ln + "";
		}
		className = Str.shortName(Str.nil(className, "?"));
		methodName = Str.nil(methodName, "?");
		fileName = Str.nil(fileName, "?");
		lineNumber = Str.nil(lineNumber, "?");

		long	millis = System.currentTimeMillis()
			;

		return
			(new Date(millis))
				+ " " + className + "." + methodName
				+ " " + (Err.currentThreadTag())
				+ " "
			;
		}
	}
