/*
 * Logs a message and hands an exit code to Err.exitWithCode; the String-returning overloads give
 * their message back so callers such as ensureNonEmpty can use a call as their return value.
 */
package de.cyvaren.inv.flow;

import de.cyvaren.inv.Args;
import de.cyvaren.inv.tool.Str;
import de.cyvaren.inv.tool.exception.NoopException;
import de.cyvaren.inv.tool.log.Log;

public class Flow {

	private Flow() {
		throw new NoopException();
	}

	public static void exit(int exitCode) {
		Err.exitWithCode(exitCode);
	}

	public static String exit(String message, int exitCode) {
		Log.log(message);
		exit(exitCode);
		return message;//for compiler checks
	}

	public static void usage() {
		Log.log(Args.USAGE);
		exit(-1);
	}

	public static String usage(String message) {
		Log.log(message);
		usage();
		return message;
	}

	public static String ensureNonEmpty(String val, String valName) {
		String result;
		// A non-null result from Str.nil is returned as is; null leads to exit with code -1.
		if ((result = Str.nil(val)) != null) {
			return result;
		}
		else {
			return exit("Empty " + valName + "!", -1);
		}
	}

}
