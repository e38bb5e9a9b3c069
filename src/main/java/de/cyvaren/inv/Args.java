/*
 * Turns command-line arguments given as "-o key=value" pairs into a FormatArgs object by matching
 * each key to a field declared on that object and converting the value to the field's String,
 * Boolean or Integer type. params then checks that the mandatory connection keys are set, unless
 * every supplied key is non-mandatory or authPath was given. It also handles a trailing unpaired
 * argument and sets global verbosity from silent. When the connection keys were required, it
 * returns a one-element list holding a FormatAuthXml; otherwise it returns null.
 * paramsInteractively prompts for user and password on one shared console reader, and readPass
 * runs a masking thread while the password line is read.
 */
package de.cyvaren.inv;

import de.cyvaren.inv.flow.Flow;
import de.cyvaren.inv.format.FormatArgs;
import de.cyvaren.inv.format.FormatAuthXml;
import de.cyvaren.inv.tool.NamedThreadFactory;
import de.cyvaren.inv.tool.Static;
import de.cyvaren.inv.tool.Str;
import de.cyvaren.inv.tool.conf.Def;
import de.cyvaren.inv.tool.exception.NoopException;
import de.cyvaren.inv.tool.flow.Handle;
import de.cyvaren.inv.tool.log.Log;
import java.util.concurrent.atomic.AtomicInteger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Args extends Static {

	public static final String USAGE = "USAGE:\n" +
		"\tjava -jar oratrack.jar [-o <dbhost=name, sname=service, port=port>]\n" +
		"\t[-o [auth=false, csv=true, path=out_ndi_path, encryptquery=true, sysdba=false, silent=false]]\n" +
		"OR (considering auth.xml exists in a current folder):\n" +
		"\tjava -jar oratrack.jar";
	/**
	 * Keys whose fields must be non-null once any supplied key falls outside NON_MANDATORY_PARAMS.
	 */
	public static final List MANDATORY_PARAMS = Collections.unmodifiableList ( new ArrayList (  ) { {
			add ( "dbhost" ); add ( "sname" ); add ( "port" );
        }
        private static final long serialVersionUID = 1L;

	} );
	/**
	 * If every supplied key is in this list, params skips the mandatory check and returns null.
	 */
	public static final List NON_MANDATORY_PARAMS = Collections.unmodifiableList ( new ArrayList (  ) { {
			add ( "path" ); add ( "orahome" ); add ( "encryptquery" ); add ( "domain" ); add ( "authPath" ); add ( "csv" ); add ( "silent" );
        }
        private static final long serialVersionUID = 1L;

	} );
        public static final boolean REPEAT = false;

	// Assigns "key=value" to the same-named field of argsObj via reflection.
	private static String mapArgument ( String keyVal, FormatArgs argsObj )
	{
		// Splits at the first "=" only, so a value may contain "=": "path=a=b" gives key "path"
		// and value "a=b".
		int index = keyVal.indexOf ( "=" );
		String key = Flow.ensureNonEmpty ( Str.safeSubString ( keyVal, 0, index ), "-o parameter name" );
		String val = Flow.ensureNonEmpty ( Str.safeSubString ( keyVal, index + 1, keyVal.length (  ) ), new StringBuffer ( "value of parameter\"" ).append ( key ).append ( "\"" ).toString (  ) );

		// Only fields declared directly on argsObj's runtime class are matched; inherited fields
		// are not seen.
		Field[] fields = argsObj.getClass ( ).getDeclaredFields ( );
		boolean found = false;
                
                // The scan does not stop at a match, but field names are unique within one class,
                // so at most one field is set.
                for ( int i = 0, count = fields.length; i < count; ++i ) {
                    Field f = fields[ i ];
			if ( f != null && f.getName (  ).equals ( key ) )
			{
				found = true;
				try {
						Class fClass = f.getType ( );
						if ( String.class.equals ( fClass ) ) {
							f.set ( argsObj, val );
						}
						else if ( Boolean.class.equals ( fClass ) )
						{
							// Only the exact, case-sensitive text "true" gives TRUE; "TRUE" or
							// "yes" store FALSE.
							f.set ( argsObj, "true".equals ( val ) ? Boolean.TRUE : Boolean.FALSE );
						}
						else if ( Integer.class.equals ( fClass ) )
						{
							// intVal stays 0 when parsing fails, so 0 is what reaches f.set if
							// Flow.usage returns.
							int intVal = 0;
							try {
								intVal = Integer.parseInt ( val );
							} catch ( NumberFormatException nfe ) {
								Flow.usage ( new StringBuffer ( "Invalid number format of key \"" ).append ( keyVal ).append ( "\"" ).toString (  ) );
							}
							f.set ( argsObj, new Integer ( intVal ) );
						}
						else throw new NoopException ( fClass.getName (  ) );
				}
				catch ( IllegalAccessException e ) {
					Log.log ( e );
				}
			}
		}

		// An unknown key is only warned about, yet its name is still returned, so params counts it
		// as a key outside the non-mandatory list.
		if ( !found )
			Log.warn ( new StringBuffer ( "Unknown command line parameter named: " ).append ( key ).append ( " with value: " ).append ( val ).toString (  ) );

		return key;
	}

	public static List params ( String[] args, FormatArgs argsObj ) {
		List paramsSupplied = new ArrayList (  );
		// Reads pairs: for {"-o","dbhost=h","-o","port=1"} count is 2, so args[0] and args[2] must
		// be "-o", and args[1] and args[3] are mapped. An odd trailing element is left for the
		// check further down.
		for ( int i = 0, count = args.length / 2; i < count; ++i )
		{
			if ( !"-o".equals ( args[ i << 1 ] ) )
				Flow.usage (  "Invalid \"-o\" parameter format! First must go \"-o\", after that \"key=value\", etc." );
			paramsSupplied.add ( mapArgument ( args[ ( i << 1 ) + 1 ], argsObj ) );
		}

		// A single supplied key missing from the non-mandatory list, unknown keys included, sets
		// allNonMandatory to false.
		Object[] paramsNonMandatory = NON_MANDATORY_PARAMS.toArray (  );
		boolean allNonMandatory = true;
                
                for ( int i = 0, count = paramsSupplied.size(); i < count; ++i ) {
				boolean nonMandatory = false;
                                
                                for ( int j = 0, count2 = paramsNonMandatory.length; j < count2; ++j ) {
                                        if ( paramsNonMandatory[ j ].equals ( paramsSupplied.get ( i ) ) ) {
							nonMandatory = true;
							break;
						}
                                }

				if ( !nonMandatory ) {
					allNonMandatory = false;
					break;
				}
			}

		if ( !allNonMandatory )
		{
			List actualNeeded = new ArrayList (  );
			actualNeeded.addAll ( MANDATORY_PARAMS );
			// Supplying authPath empties the needed list, which turns the mandatory check off.
			if ( paramsSupplied.contains ( "authPath" ) ) actualNeeded.clear (  );

			Field[] fields = argsObj.getClass ( ).getDeclaredFields ( );
			Object[] paramsNeeded = actualNeeded.toArray (  );
                        
                        for ( int i = 0, count = paramsNeeded.length; i < count; ++i ) {
                            for ( int j = 0, count2 = fields.length; j < count2; ++j ) {
                                    try {
								// A mandatory key counts as missed only when its field holds null.
								if ( paramsNeeded[ i ].equals ( fields[j].getName ( ) ) && fields[j].get ( argsObj ) == null )
									Flow.usage ( new StringBuffer ( "Necessary parameter \"" ).append ( paramsNeeded[ i ] ).append ( "\" was missed!" ).toString (  ) );
                                    }
                                    catch ( IllegalAccessException e ) {
							Log.log ( e );
                                    }
                            }
			}
		}

		// An odd count leaves one unpaired last argument: a lone "-o" only warns, and anything
		// else goes to Flow.usage.
		if ( args.length % 2 != 0 ) {
			String last = args[ args.length - 1 ];
			if ( "-o".equals ( last ) )
				Log.warn ( "Last passed parameter \"-o\" does not go in a pair with \"key=value\"" );
			else
				Flow.usage ( new StringBuffer ( "Last passed parameter \""
					).append ( last ).append ( "\" does not prefixed with appropriate \"=o\" parameter" ).toString (  ) );
		}

		// The global verbose flag is the inverse of silent.
		Def.Single.INST.VERBOSE = !argsObj.silent;

                List ret = null;
		// Built only when the mandatory path was taken and at least one pair was given, e.g. "-o
		// dbhost=h -o sname=s -o port=1521" yields one entry with server h, instance s, port 1521.
		if ( !allNonMandatory && args.length / 2 > 0 ) {
			FormatAuthXml auth = new FormatAuthXml (  );
			auth.server = argsObj.dbhost;
			auth.instance = argsObj.sname;
			auth.port = argsObj.port;
			auth.user = argsObj.user;
			auth.pass = argsObj.pass;
			auth.sysdba = argsObj.sysdba.booleanValue (  );
			ret = new ArrayList (  );
			ret.add ( auth );
		}
                
                return ret;
	}

	/**
	 * An IOException while reading the user goes to handleExit, but on the password it goes to
	 * handleContinue, after which the null check still applies.
	 */
	public static void paramsInteractively ( FormatArgs argsObj ) {
		Log.logVerbose ( "Please enter user name:" );
		try {
			argsObj.user = Str.nil ( console.readLine (  ) );
		}
		catch ( IOException e ) {
			Handle.Single.INST.handleExit ( e );
		}
		if ( argsObj.user == null ) {
			Log.log ( "Invalid user name!" );
			Flow.exit ( -1 );
		}

		Log.logVerbose ( "Please enter user password:" );
		try {
			argsObj.pass = readPass (  );
		}
		catch ( IOException e ) {
			Handle.Single.INST.handleContinue ( e );
		}
		if ( argsObj.pass == null ) {
			Log.log ( "Invalid user password!" );
			Flow.exit ( -1 );
		}
	}

	// Keeps overwriting the console echo with asterisks while a password is typed.
	private static abstract class MaskThread extends Thread {
		/**
		 * Guards doMasking, which the mask thread reads and the thread calling stopMasking writes.
		 */
		private final Object lock = new Object (  );

		public MaskThread (  ) {
			super ( NamedThreadFactory.newThreadGroup (  ), "mask-thread" );
		}

		public abstract int lastRead (  );

		private boolean doMasking = true;

		/**
		 * Each pass prints four backspaces then four asterisks to cover the echoed input,
		 * repeating until stopMasking clears the flag.
		 */
		public void run (  ) {
			while( isMasking (  ) ) {
				lastRead(  );
				System.out.print ( "\b\b\b\b****" );
				try {
					// The one-millisecond sleep keeps the loop from spinning; an interrupt goes to
					// handleExit.
					Thread.sleep ( 1 );
				} catch ( InterruptedException e ) { 
					Handle.Single.INST.handleExit ( e );
				}
			}
		}

		public boolean isMasking (  ) {
			synchronized ( lock ) {
				return doMasking;
			}
		}

		public void stopMasking (  ) {
			synchronized ( lock ) {
				doMasking = false;
			}
		}
	}

	/**
	 * Last character returned by the console's single-character read, or -1 before any; set on the
	 * reading thread and read by the mask thread.
	 */
	private static final AtomicInteger ch = new AtomicInteger ( -1 );

	// The one reader of the console: a second one would miss the lines that this one has buffered.
	private static final BufferedReader console = new BufferedReader ( new InputStreamReader ( System.in ) {
		public int read (  ) throws IOException {
			int result = super.read (  );
			ch.set ( result );
			return result;
		}
	} );

	/**
	 * The mask thread starts before readLine blocks and is told to stop once a line arrives. At
	 * end of input readLine returns null, which paramsInteractively rejects as an invalid
	 * password.
	 */
	public static String readPass (  ) throws IOException {
		MaskThread eraserThread = new MaskThread (  ) {
			public int lastRead (  ) { return ch.get (  ); }
		};
		eraserThread.start (  );

		String pass = "";
		try {
			pass = console.readLine (  );
		} catch ( IOException e ) { Handle.Single.INST.handleExit ( e ); }
		// The thread is not joined, so it may print one more mask after readPass returns.
		eraserThread.stopMasking (  );
		return pass;
	}

}
