/*
 * Maps program outcomes to numeric exit codes with fixed messages, logs them, and then either ends
 * the JVM or records the code and carries on. handleAny turns a caught Throwable into one of these
 * codes by its type and passes it to a closure: EXIT_CLOSURE calls exitWithCode, CONTINUE_CLOSURE
 * calls continueWithCode. The shared errCodInc holds the code last recorded while continuing, and
 * a later exit with SUCCESS uses it as the process status.
 */
package de.cyvaren.inv.flow;

import de.cyvaren.inv.tool.Fix;
import de.cyvaren.inv.tool.Str;
import de.cyvaren.inv.tool.Throw;
import de.cyvaren.inv.tool.log.Log;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import java.io.IOException;
import java.sql.SQLException;

import org.xml.sax.SAXException;

public class Err {

	/**
	 * Immutable pairing of an exit code with its message; the constructor requires a non-null
	 * message through Fix.require.
	 */
	public static class CM {
		public final int cod;
		public final String msg;

		public CM(int cod, String msg) {
			Fix.require(msg != null);
			this.cod = cod;
			this.msg = msg;
		}
	}

	public static final CM SUCCESS = new CM(0, "Program executed successfully.");
	public static final CM GENERAL_ERROR = new CM(1, "General error. Program has finished execution before successful exit.");
	public static final CM USAGE_ERROR = new CM(2, "Improper usage of a program. Proper instructions has been printed.");
	public static final CM TIMEOUT_ERROR = new CM(3, "Timeout error. Some task has exceeded maximum execution time for it.");
	public static final CM GENERAL_IO_ERROR = new CM(100, "Input-output error. Couldn't read or write something, or connection problem.");
	public static final CM XML_IO_ERROR = new CM(101, "XML input-output error. Couldn't convert to or from XML, see more output or logs for more info.");
	public static final CM GENERAL_DB_ERROR = new CM(1000, "Database error. Could not read or write to database, please consult logs for error code.");

	/**
	 * Last code stored by continueWithCode or setErrorCode, starting at 0, and read by
	 * exitWithCode on SUCCESS; atomic so several threads can record codes.
	 */
	private static final AtomicInteger errCodInc = new AtomicInteger();

	public static int getErrorCodeInc() {
		return errCodInc.get();
	}

	/**
	 * Builds a new array on each call, so a caller that changes its slots does not alter the
	 * lookup used by getMessage and getCode.
	 */
	public static CM[] getCodeMessagePairs() {
		return new CM[] { SUCCESS, GENERAL_ERROR, USAGE_ERROR, TIMEOUT_ERROR, GENERAL_IO_ERROR, XML_IO_ERROR, GENERAL_DB_ERROR };
	}

	/**
	 * Linear search of the known pairs; an unknown code such as 42 yields the GENERAL_ERROR
	 * message.
	 */
	public static String getMessage(int code) {
		String msg = null;
		final CM[] pairs = getCodeMessagePairs();
		for (int i = 0, len = pairs.length; i < len; i++) {
			final CM pair = pairs[i];
			if (code == pair.cod) {
				msg = pair.msg;
				break;
			}
		}
		if (msg == null) {
			msg = GENERAL_ERROR.msg;
		}
		return msg;
	}

	/**
	 * A known code comes back unchanged; any other, e.g. 42 or -1, becomes GENERAL_ERROR's 1.
	 */
	public static int getCode(int code) {
		final CM[] pairs = getCodeMessagePairs();
		for (int i = 0, len = pairs.length; i < len; i++) {
			final CM pair = pairs[i];
			if (code == pair.cod) {
				return pair.cod;
			}
		}
		return GENERAL_ERROR.cod;
	}

	/**
	 * The code is normalized first, so the logged message and the exit status both use a known
	 * value; System.exit sits in finally so the process ends even if logging throws.
	 */
	public static int exitWithCode(int code) {
		try {
			code = getCode(code);
			Log.log("Exit" + (code == SUCCESS.cod ? "." : ": " + getErrorTag() + currentThreadTag() +
							" " + getMessage(code)));
		}
		finally {
			// on success, exit with the last code recorded by continueWithCode
			System.exit(code == SUCCESS.cod ? errCodInc.get() : code);
		}
		return code;
	}

	public static int continueWithCode(int code) {
		code = getCode(code);
		Log.log(getErrorTag() + currentThreadTag() + " " + getMessage(code));
		// Retries until the compare-and-set replaces the value it just read, so under contention
		// the last caller's code is what remains.
		while (true) {
			boolean succ = errCodInc.compareAndSet(errCodInc.get(), code);
			if (succ) {
				break;
			}
		}
		return code;
	}

	public static void setErrorCode(int code) {
		errCodInc.set(code);
	}

	private static interface HandleClosure {
		public int exec(int code);
	}

	public static final HandleClosure CONTINUE_CLOSURE = new HandleClosure() {
		@Override
		public int exec(int code) {
			return continueWithCode(code);
		}
	};

	public static final HandleClosure EXIT_CLOSURE = new HandleClosure() {
		@Override
		public int exec(int code) {
			return exitWithCode(code);
		}
	};

	/**
	 * Timeouts, XML parse failures, SQL errors and I/O errors are logged silently and mapped to
	 * their codes; an SQLException whose message contains "Io exception" counts as I/O, not
	 * database. Any other Throwable is rethrown through Throw.it and records no code.
	 */
	static int handleAny(HandleClosure closure, Throwable t) {
		if (t instanceof TimeoutException) {
			Log.logSilent(t);
			return closure.exec(TIMEOUT_ERROR.cod);
		}
		else if (t instanceof SAXException) {
			Log.logSilent(t);
			return closure.exec(XML_IO_ERROR.cod);
		}
		else if (t instanceof SQLException) {
			Log.logSilent(t);
			String str = Str.str(t.getMessage());
			if (str.indexOf("Io exception") >= 0) {
				return closure.exec(GENERAL_IO_ERROR.cod);
			}
			return closure.exec(GENERAL_DB_ERROR.cod);
		}
		else if (t instanceof IOException) {
			Log.logSilent(t);
			return closure.exec(GENERAL_IO_ERROR.cod);
		}
		else {
			throw Throw.it(t);
		}
	}

	public static String getErrorTag() {
		return "[error]";
	}

	/**
	 * Tags a log line with the text after the thread name's last hyphen, e.g. a name ending in -3
	 * gives [t3]; a name without a hyphen, such as main, gives an empty tag.
	 */
	public static String currentThreadTag() {
		String name = Thread.currentThread().getName();
		String tag = "";
		int pos;
		if ((pos = name.lastIndexOf("-")) >= 0) {
			name = Str.nil(Str.safeSubString(name, pos + 1, name.length()));
			if (name != null) {
				tag += "[t" + name + "]";
			}
		}
		return tag;
	}

}
