/*
 * Collects Oracle login entries from an auth file, from command-line parameters and from tnsnames
 * discovery, then runs the configured queries against each database and writes one report per
 * server and instance. doMain builds the entry list, expands wildcard entries, groups entries by
 * server plus instance, and starts one thread per group. Each thread connects per entry, keeps the
 * queries that suit the output mode and the database version, and writes per-query CSV files or a
 * single NDI document. Threads share argsObj, discoverProcess and authXmlDatabases; the last is
 * the lock for status updates. The main thread polls a shared counter that each thread decrements,
 * with a timeout, and then writes authXmlDatabases back.
 */
package de.cyvaren.inv;

import de.cyvaren.inv.core.QueriesStateMachine;
import de.cyvaren.inv.encryption.Encryption;
import de.cyvaren.inv.flow.DiscoverProcess;
import de.cyvaren.inv.flow.Err;
import de.cyvaren.inv.flow.Flow;
import de.cyvaren.inv.flow.HandleInject;
import de.cyvaren.inv.flow.WildcardsProcess;
import de.cyvaren.inv.format.FormatArgs;
import de.cyvaren.inv.format.FormatAuthXml;
import de.cyvaren.inv.format.FormatOutCsv;
import de.cyvaren.inv.format.FormatOutNdi;
import de.cyvaren.inv.format.FormatQuery;
import de.cyvaren.inv.sql.Oracle;
import de.cyvaren.inv.tool.NamedThreadFactory;
import de.cyvaren.inv.tool.New;
import de.cyvaren.inv.tool.Static;
import de.cyvaren.inv.tool.Str;
import de.cyvaren.inv.tool.conf.Def;
import de.cyvaren.inv.tool.exception.ParseException;
import de.cyvaren.inv.tool.exception.RtException;
import de.cyvaren.inv.tool.flow.Handle;
import de.cyvaren.inv.tool.log.Log;
import de.cyvaren.inv.tool.service.MemoryUsageStat;
import de.cyvaren.inv.tool.sql.DatabaseMetaInf;
import de.cyvaren.inv.tool.sql.MetaInf;
import de.cyvaren.inv.tool.sql.QueryResult;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * Class with application entry point.
 */
public class Main extends Static {
	/**
	 * Filled by Args.params from the command line. Worker threads read csv, path and domain from
	 * it, so it must be complete before any thread starts.
	 */
	private static final FormatArgs argsObj = new FormatArgs();
	/**
	 * Shared by every phase: init builds discovered entries in doMain, worker threads report
	 * entries without credentials to it, and done is called after waiting for the threads.
	 */
	private static final DiscoverProcess discoverProcess = new DiscoverProcess();
	
    /**
     * Entries loaded from the auth file. Worker threads set their status under this list's lock,
     * and doMain writes the list back at its end. It is reassigned only before the threads start,
     * so the lock object stays the same while they run.
     */
    private static List<FormatAuthXml> authXmlDatabases;

    /**
     * Initializes application.
     *
     * Loads databases and users from auth.xml and/or from command line
     * params, and discovers further databases from local tnsnames.ora
     * files when needed.
     *
     * Then it will login to those databases and run the queries from
     * query.xml on each of them, writing an ndi or csv report per
     * server and instance.
     *
     * If requested on the command line, or if passwords have changed,
     * the database list is stored back.
     *
     * After all queries have run, the program waits for the worker threads
     * and exits with an exit code reflecting any errors.
     */
    public static void main(final String[] args) throws ParseException {
        // Any Throwable, including failures inside doMain, is passed to handleExit instead of
        // escaping main.
        try {
            //for injection
            Class.forName(HandleInject.class.getName());

            doMain(args);

            String msg = "[end] Program execution finished successfully";

            // Number of errors collected during the run. In both branches Flow.exit is given
            // Err.SUCCESS.cod, so the error code shows up only in the message text.
            int fails = Err.getErrorCodeInc();

            if (fails != 0) {
                msg += ", but there were some errors during execution, consult output or logs."
                				+ "\nExit code: " + fails + ". Message: " + Err.getMessage(fails);
            } else {
                msg += '.';
            }
            Flow.exit(msg, Err.SUCCESS.cod);
        } catch (final Throwable th) {
            Handle.Single.INST.handleExit(th);
        }
    }

    private static void doMain(final String[] args) {
        // The default auth file is loaded first and is replaced below when an explicit auth path
        // is given.
        authXmlDatabases = FormatAuthXml.fromXml();

        // Existence is checked separately because the loaded list alone does not show whether the
        // file was there. This flag decides both merging and discovery.
        boolean authXmlExists = new File(FormatAuthXml.FILE_NAME).exists();
        boolean mandatoryParamsSupplied = false;

        List<FormatAuthXml> databases;
        if (args.length > 0) {
            // A null result means no usable database was given on the command line; the check at
            // the databases != null test below relies on this.
            databases = Args.params(args, argsObj);
            
            // An explicit auth path takes precedence. Setting databases to null drops the
            // command-line entries, so the else branch further down uses the entries from that
            // file.
            if (argsObj.authPath != null && !argsObj.authPath.trim().isEmpty()) {
            	argsObj.authPath = argsObj.authPath.trim();
            	authXmlExists = new File(argsObj.authPath).exists();
            	authXmlDatabases = FormatAuthXml.fromXml(argsObj.authPath);
            	databases = null;
            }
            
            Encryption.encryptQueryIfTrue(argsObj.encryptquery);
            
            if (databases != null) {
                mandatoryParamsSupplied = true;

                // cmdLine keeps the command-line entries. databases becomes a working copy of the
                // auth entries, used only as a source of credentials and for writing back.
                List<FormatAuthXml> cmdLine = databases;
                databases = new ArrayList<FormatAuthXml>();
                if (authXmlExists) {
                    databases.addAll(authXmlDatabases);
                }

                // Only the first command-line entry has missing credentials filled in.
                FormatAuthXml fromCmdLine = cmdLine.get(0);
                if (fromCmdLine.user == null || fromCmdLine.pass == null) {
                    // user or pass is missing from cmd params
                    if (authXmlExists) {
                        for (int i = 0, size = databases.size(); i < size; i++) {
                            FormatAuthXml database = databases.get(i);

                            //check if database from auth.xml is the same as 1st item from cmd params
                            if (Str.eq(database.server, fromCmdLine.server)
                                    && Str.eq(database.instance, fromCmdLine.instance)
                                    && Str.eq(database.port + "", fromCmdLine.port + "")) {

                                fromCmdLine.user = database.user;
                                fromCmdLine.pass = database.pass;
                                fromCmdLine.sysdba = database.sysdba;

                                break;
                            }
                        }

                        // Fallback when no exact entry matched. A wildcard entry lends its
                        // credentials when it matches exactly one command-line entry. The loop
                        // does not break, so the last such wildcard wins.
                        if (fromCmdLine.user == null || fromCmdLine.pass == null) {
                            for (int i = 0, size = databases.size(); i < size; i++) {
                                FormatAuthXml database = databases.get(i);

                                if (WildcardsProcess.isWildcard(database)) {
                                    List<FormatAuthXml> similarities = new WildcardsProcess().iterateWildcards(database, cmdLine);
                                    if (similarities.size() == 1) {
                                        fromCmdLine.user = database.user;
                                        fromCmdLine.pass = database.pass;
                                        fromCmdLine.sysdba = database.sysdba;
                                    }
                                }
                            }
                        }
                    }

                    // Asks the user for default credentials only when none were found in the auth
                    // entries.
                    if ((argsObj.authPath == null || argsObj.authPath.isEmpty()) && (fromCmdLine.user == null || fromCmdLine.pass == null)) {
                        //have to get default user and passwords for discover
                        Args.paramsInteractively(argsObj);
                        fromCmdLine.user = argsObj.user;
                        fromCmdLine.pass = argsObj.pass;
                    }
                }

                // Set when a stored entry equal to the first command-line entry has a different
                // password. The stored entry then takes the new password so the file can be
                // rewritten.
                boolean passChanged = false;
                //make sure, passwords in db array are actual
                for (int i = 0, size = databases.size(); i < size; i++) {
                    FormatAuthXml database = databases.get(i);
                    if (fromCmdLine.equals(database) && Str.ne(database.pass, fromCmdLine.pass)) {
                        passChanged = true;
                        database.pass = fromCmdLine.pass;

                        Log.logSilent("Password has changed for: " + Oracle.getUri(database));
                    }
                }

                //merging 2 arrays in case cli params are provided
                if (!authXmlExists) {
                    // Without an auth file the working copy is empty, so the entries to write back
                    // are just the command-line ones.
                    databases.addAll(cmdLine);
                }

                // Written when the auth flag is given, or when the file exists and a password
                // changed. The list is reloaded so later status updates target the stored entries.
                if (argsObj.auth || authXmlExists && passChanged) {
                    try {
                        FormatArgs.toXml(databases);
                        authXmlDatabases = FormatAuthXml.fromXml();
                    } catch (final IOException e) {
                        Handle.Single.INST.handleExit(e);
                    }
                }

                // replace back old array
                databases = cmdLine;
            } else {
                // auth file path given on command line
                databases = authXmlDatabases;
            }
        } else {
            // load everything from default auth.xml
            databases = authXmlDatabases;
        }

        // Runs before any worker thread calls DriverManager.getConnection.
        Oracle.initOracleDriver();

        //list for configured from auth.xml and discovered or from cmd db's
        List<FormatAuthXml> allDatabases = new ArrayList<FormatAuthXml>();

        // Splits entries into wildcard patterns and plain entries. Patterns are never queried
        // directly, only through the entries they match.
        List<FormatAuthXml> plainDatabases = new ArrayList<FormatAuthXml>();
        List<FormatAuthXml> patternDatabases = new ArrayList<FormatAuthXml>();
        for (int i = 0, size = databases.size(); i < size; i++) {
            FormatAuthXml database = databases.get(i);
            if (WildcardsProcess.isWildcard(database)) {
                patternDatabases.add(database);
            } else {
                plainDatabases.add(database);
            }
        }

        //handle patterns
        List<FormatAuthXml> matchedDatabases = new ArrayList<FormatAuthXml>();
        // Each pattern is matched against the plain entries; every match is added to the entries
        // to query.
        for (int i = 0, size = patternDatabases.size(); i < size; i++) {
            FormatAuthXml pattern = patternDatabases.get(i);
            matchedDatabases.addAll(new WildcardsProcess().iterateWildcards(pattern, plainDatabases));
        }
        allDatabases.addAll(matchedDatabases);

        //discover from tnsnames.ora when no mandatory param is given and
        //either there is no auth.xml or it contains wildcard entries
        if (!mandatoryParamsSupplied && (!authXmlExists || patternDatabases.size() > 0)) {
            List<FormatAuthXml> tnsnamesDatabases = discoverProcess.init(plainDatabases, patternDatabases, argsObj);
            // Finding nothing is logged as a warning and the run ends with the success code.
            if (tnsnamesDatabases.size() == 0) {
                Log.warn("Unable to discover any correct tnsnames.ora");
                Flow.exit(Err.SUCCESS.cod);
            }

            allDatabases.addAll(tnsnamesDatabases);
        }

        // Final order is pattern matches, discovered entries, then plain entries; within a group
        // that order decides which entry comes first.
        allDatabases.addAll(plainDatabases);
        //now allDatabases contains all databases that are going to be read

        //reassign
        databases = allDatabases;

        // Ends with the success code when every source came up empty.
        if (databases.size() == 0) {
            Log.warn("No any database specified in both auth.xml and tnsnames.ora");
            Flow.exit(Err.SUCCESS.cod);
        }

        //group databases by server+instance, yes server can have
        //more than 1 instance
        Map<String, List<FormatAuthXml>> byHostInst = new HashMap<String, List<FormatAuthXml>>();
        // Key is server and instance joined with no separator, e.g. "db1" and "ORCL" give
        // "db1ORCL". Entries sharing a key (other users or ports) run in one thread and write one
        // output file.
        for (int i = 0, size = databases.size(); i < size; i++) {
            FormatAuthXml database = databases.get(i);

            List<FormatAuthXml> byHostDatabases
                    = byHostInst.get(database.server + database.instance);
            if (byHostDatabases == null) {
                byHostDatabases = new ArrayList<FormatAuthXml>();
                byHostInst.put(database.server + database.instance, byHostDatabases);
            }

            byHostDatabases.add(database);
        }

        //in order to later know, count of all tasks and check that them are all finished
        Collection<List<FormatAuthXml>> values = byHostInst.values();
        // Starts at the number of groups; each thread decrements it in its finally block, so zero
        // means every group is done.
        AtomicInteger tasksCounter = new AtomicInteger(values.size());
        Iterator<List<FormatAuthXml>> it = values.iterator();
        while (it.hasNext()) {
            List<FormatAuthXml> hostDatabases = it.next();

            // Each group gets its own thread, named through NamedThreadFactory, and it starts at
            // once.
            Runnable closure = buildClosure(hostDatabases, tasksCounter);
            ThreadFactory threadFactory = new NamedThreadFactory("host-inst");
            threadFactory.newThread(closure).start();
        }

        //simple timeout for all jobs
        final Thread currentThread = Thread.currentThread();

        try {
            // Waits in slices of Def.TICK milliseconds and rechecks after each. It stops once 9000
            // ms have passed or the counter reaches zero; spurious wake-ups just loop again.
            synchronized (currentThread) {
                long startTime = System.currentTimeMillis();
                do {
                    currentThread.wait(Def.TICK);

                // timeout and when counter reaches 0 you exit
                } while (System.currentTimeMillis() - startTime < 9000L && tasksCounter.get() > 0);
            }
        } catch (final InterruptedException e) {
            Handle.Single.INST.handleExit(e);
        }

        // Threads still running are not stopped. The timeout is only passed to Handle.cont, and
        // the code below runs while they may continue.
        if (tasksCounter.get() > 0) {
            Handle.cont(new TimeoutException("Timeout for all query.xml tasks has been reached."));
        }
        
        // Discovery is finished only after the wait, because worker threads may still report
        // entries without credentials to it.
        discoverProcess.done();
        
        // Writes the auth entries back, including the ok or failed status set by updateStatus.
        FormatAuthXml.toXml(authXmlDatabases);
    }

	/**
	 * Runs on the main thread, so each group reads the query file before its thread starts. A read
	 * failure ends the program through handleExit.
	 */
	private static Runnable buildClosure(
			final List<FormatAuthXml> hostDatabases,
			final AtomicInteger tasksCounter) {
		
        List<FormatQuery> queries = null;
        try {
            queries = FormatQuery.fromXml();
        } catch (final IOException e) {
            Handle.Single.INST.handleExit(e);
        }
        
        // Holders for the values the anonymous Runnable reads; both are only read inside it.
        final AtomicReference<List<FormatAuthXml>> byHostDatabasesRef = new AtomicReference<List<FormatAuthXml>>(hostDatabases);
        final AtomicReference<List<FormatQuery>> queriesRef = new AtomicReference<List<FormatQuery>>(queries);
        
        return New.runnable(new Runnable() {
			@Override
			public void run() {
                try {
                    String fileName = null;
                    Document doc = null;
                    // CSV output only when the csv flag is Boolean.TRUE; null counts as NDI.
                    boolean isCsv = Boolean.TRUE.equals(argsObj.csv);

                    List<FormatAuthXml> byHostDatabases = byHostDatabasesRef.get();
                    for (int i = 0, count = byHostDatabases.size(); i < count; i++) {
                        FormatAuthXml database = byHostDatabases.get(i);
                        //on first read file name will be defined
                        if (fileName == null) {
                            // Built once, from the group's first entry. With no path, server "db1"
                            // and instance "ORCL", this gives "out-db1-ORCL.ndi", or
                            // "out-db1-ORCL_$query.csv" in CSV mode, where $query is replaced per
                            // query later.
                            fileName = (argsObj.path != null ? Str.withTail(argsObj.path, "/") : "") + "out"
                                    + "-" + database.server + "-" + database.instance
                                    + (isCsv ? "_$query.csv" : ".ndi");
                            
                        }
                        
                        // Filters the query list in place. CSV mode keeps only queries whose lms
                        // is "true" ignoring case, and NDI mode drops those. After the first
                        // entry, later passes find nothing more to remove.
                        for (Iterator<FormatQuery> it = queriesRef.get().iterator(); it.hasNext();) {
                        	FormatQuery query = it.next();
                        	
                        	if (isCsv) {
                          		if (!Boolean.TRUE.toString().equalsIgnoreCase(query.lms)) {
                        			it.remove();
                        		}
                        	} else {
                        		if (Boolean.TRUE.toString().equalsIgnoreCase(query.lms)) {
                        			it.remove();
                        		}
                        	}
                        }
                        
                        // doc is replaced on every entry, so only the value returned for the
                        // group's last entry reaches toXmlEnd below.
                        doc = readOracleDatabase(database, queriesRef.get(), fileName, isCsv);

                        // Memory statistics are updated after each database and logged only when
                        // they changed.
                        MemoryUsageStat stat = MemoryUsageStat.Single.INST;
                        stat.update();

                        if (stat.hasChanged()) {
                            Log.log("[STAT] " + stat.toString());
                        }
                    }

                    // Stays null in CSV mode and when the last entry could not be queried, so no
                    // NDI document is closed.
                    if (doc != null) {
                        FormatOutNdi.toXmlEnd(doc, fileName);
                    }
                } finally {
                    // In finally so the main wait loop counts the group as done even when run
                    // throws.
                    tasksCounter.decrementAndGet();
                }
            }            
		});
	}

    /**
     * Runs all queries on given database, and writes an
     * output document, which it will create if needed
     */
    private static Document readOracleDatabase(
            final FormatAuthXml authInfo, List<FormatQuery> queries,
            final String fileName,
            final boolean isCsv) {

        // Used only in log messages, e.g. "db1:1521/ORCL".
        String dbDescription = authInfo.server + ":" + authInfo.port + "/" + authInfo.instance;

        try {
            // Entries without credentials are handed to discovery and not connected.
            if (authInfo.user == null || authInfo.pass == null) {
                discoverProcess.missedTnsnamesDatabaseFound(authInfo);
                return null;
            }

            String uri = Oracle.getUri(authInfo);

            Log.log("Trying to connect to: " + uri);

            final AtomicReference<Connection> conRef = new AtomicReference<Connection>();
            boolean successConnection = false;
            try {
                // Adds " AS SYSDBA" unless the user name already has "sysdba" after "as". "sys"
                // gets the suffix (no "as"). "sys as sysdba" does not: "as" is at 4 and "sysdba"
                // at 7, and 7 <= 4 is false.
                boolean appendAsSysdba = false;
                if (authInfo.sysdba) {
                    String userLo = authInfo.user.toLowerCase();
                    final int pos = userLo.indexOf("as");
                    appendAsSysdba = pos < 0 || userLo.indexOf("sysdba") <= pos;
                }

                try {
                    // First attempt uses getUri. On failure the error is logged, the error code
                    // set and the status marked failed, then getUriSID is tried.
                    conRef.set(DriverManager.getConnection(uri, authInfo.user + (appendAsSysdba ? " AS SYSDBA" : ""), authInfo.pass));
                } catch (Throwable ex) {
                    Log.warn("Error while connecting to database '" + dbDescription + "': " + ex.getLocalizedMessage());
                    Err.setErrorCode(Err.GENERAL_DB_ERROR.cod);

                    updateStatus(authInfo, "failed");

                    try {
                        uri = Oracle.getUriSID(authInfo);

                        Log.log("Trying to connect to: " + uri);

                        conRef.set(DriverManager.getConnection(uri, authInfo.user + (appendAsSysdba ? " AS SYSDBA" : ""), authInfo.pass));
                    } catch (Throwable ex2) {
                        Log.warn("Error while connecting to database '" + dbDescription + "': " + ex2.getLocalizedMessage());
                        Err.setErrorCode(Err.GENERAL_DB_ERROR.cod);

                        updateStatus(authInfo, "failed");

                        // Both URIs failed; no connection was stored, so the finally block has
                        // nothing to close.
                        return null;
                    }
                }

                // Overwrites a failed status left by the first attempt when the SID retry
                // succeeded.
                updateStatus(authInfo, "ok");

                Log.log("Connected to: " + uri);

                //now on version depending, exclude queries from the list

                final DatabaseMetaInf dbMeta = new DatabaseMetaInf(conRef.get().getMetaData());

                // Any database whose product name is not "Oracle" ends the whole program with -1.
                if (!"Oracle".equals(dbMeta.getDatabaseName())) {
                    Flow.exit("Wrong database name that was connected to, only \"Oracle\" is supported!", -1);
                }

                Log.log("Version of database: " + dbMeta.getDatabaseMajorVersion() + "." + dbMeta.getDatabaseMinorVersion());

                List<FormatQuery> queriesWithMatchingVersion = new ArrayList<FormatQuery>();
                for (int i = 0, queryCount = queries.size(); i < queryCount; i++) {
                    FormatQuery q = queries.get(i);

                    // Versions default to 0.0. "12.1" parses to 12 and 1, and "11" to 11 and 0. A
                    // non-numeric part throws NumberFormatException, which the SQLException catch
                    // does not handle.
                    int majorMinVersion = 0, minorMinVersion = 0;
                    int majorMaxVersion = 0, minorMaxVersion = 0;

                    if (Str.nil(q.minVersion) != null) {
                        String[] split = q.minVersion.split("\\.");
                        if (split.length > 0) {
                            majorMinVersion = Integer.parseInt(split[0]);
                            if (split.length > 1) {
                                minorMinVersion = Integer.parseInt(split[1]);
                            }
                        }
                    }

                    if (Str.nil(q.maxVersion) != null) {
                        String[] split = q.maxVersion.split("\\.");
                        if (split.length > 0) {
                            majorMaxVersion = Integer.parseInt(split[0]);
                            if (split.length > 1) {
                                minorMaxVersion = Integer.parseInt(split[1]);
                            }
                        }
                    }

                    // A query is kept when compareVersions of its minimum against the database is
                    // <= 0. It also needs either no maximum (both parts 0) or, in the second test,
                    // compareVersions of its maximum is >= 0.
                    if (Oracle.compareVersions(majorMinVersion, minorMinVersion,
                            dbMeta.getDatabaseMajorVersion(), dbMeta.getDatabaseMinorVersion()) <= 0
                            && majorMaxVersion == 0 && minorMaxVersion == 0) {

                        queriesWithMatchingVersion.add(q);
                    }

                    if (Oracle.compareVersions(majorMaxVersion, minorMaxVersion,
                            dbMeta.getDatabaseMajorVersion(), dbMeta.getDatabaseMinorVersion()) >= 0
                            && Oracle.compareVersions(majorMinVersion, minorMinVersion,
                            dbMeta.getDatabaseMajorVersion(), dbMeta.getDatabaseMinorVersion()) <= 0) {

                        queriesWithMatchingVersion.add(q);
                    }
                }

                // From here only version-matched queries are run.
                queries = queriesWithMatchingVersion;

                // docRef is filled lazily by the first NDI result. queriesRan records which query
                // names already wrote a CSV file during this call, so later results for the same
                // name append.
                final AtomicReference<Document> docRef = new AtomicReference<Document>();
                final AtomicReference<Set<String>> queriesRanRef = new AtomicReference<Set<String>>();
                queriesRanRef.set(new HashSet<String>());

                // action is the callback given to QueriesStateMachine; each query result handled
                // there goes to CSV or NDI output.
                QueriesStateMachine sm = new QueriesStateMachine(queries, dbDescription) {

					@Override
					public Document action(final String query, final String queryName) throws SQLException {
						//including zero row of columns name
			            QueryResult result = executeQuery(conRef.get(), query, queryName, dbDescription);
			            // Row 0 holds the column names, so data rows start at index 1.
			            List<List<String>> data = result.getData();
			            MetaInf metaInf = result.getMetaInf();
			            
			            String machineName = null;
			            // For the hostname queries, the first column of the first data row becomes
			            // the machine name used in the NDI header.
			            if (queryName.equals(FormatQuery.HOSTNAME_QUERY_NAME) ||
			            	queryName.equals(FormatQuery.HOSTNAME_QUERY_HOSTNAME)) {
			            	
			            	List<String> dataRow = data.get(1);
			            	if (dataRow != null) {
			            		machineName = dataRow.get(0);
			            	}
			            }
			            
			            //in case of csv
			            if (isCsv) {
			                // Puts the query name into the file name, e.g.
			                // "out-db1-ORCL_users.csv" for a query named "users".
			                String myFileName = fileName.replaceAll("\\$query", queryName);
			                
			                Set<String> queriesRan = queriesRanRef.get();
			                
			                // False for the first result of this query name within this call, true
			                // afterwards.
			                boolean isAppend = queriesRan.contains(queryName);
			                
			                try {
			                    // metaInf is null when the statement gave no result set; nothing
			                    // is written and the name is not recorded.
			                    if (metaInf != null) {
			                        FormatOutCsv.toCsvAppend(myFileName, metaInf, data, isAppend);
			                        
			                        queriesRan.add(queryName);
			                    }
			                } catch (IOException e) {
			                    throw new RtException(e);
			                }
			                
			                // CSV results never create an NDI document, so docRef stays empty.
			                return null;
			            }
			            
			            Document doc = docRef.get();
			            // The header is created once, from the first NDI result. The machine name
			            // is used only if that first result came from a hostname query; otherwise
			            // the server name is used.
			            if (doc == null) {
			            	if (machineName != null) {
			                    doc = FormatOutNdi.toXmlBegin(authInfo, machineName, argsObj.domain);
			            	} else {
			                    doc = FormatOutNdi.toXmlBegin(authInfo, authInfo.server, argsObj.domain);
			            	}
			                docRef.set(doc);
			            }

			            try {
			                return FormatOutNdi.toXmlAppend(doc, data, metaInf, queryName);
			            } catch (IOException e) {
			                throw new RtException(e);
			            }
					}
                };
                sm.eval(null, false);

                // Marks a completed run; the finally block then closes the connection.
                successConnection = true;
                return docRef.get();
            } finally {
                // Closes any connection that was opened and clears the holder, whether the queries
                // succeeded or threw.
                Connection con = conRef.get();
                if (successConnection || null != con) {
                    con.close();
                    conRef.set(null);
                }
            }
        } catch (final SQLException e) {
            // SQL errors from metadata, queries or closing are only logged; the method then
            // returns null, and no error code is set here.
            Log.warn("Error occurred during execution: " + e.getLocalizedMessage()
                    + " on " + dbDescription);
        }

        return null;
    }

    /**
     * Returns the header row plus all rows as strings, along with their metadata. A statement
     * without a result set yields empty data and null metadata.
     */
    private static QueryResult executeQuery(Connection con, String query, String queryName, String dbDescription)
            throws SQLException {
        Statement st = null;
        boolean succSt = false;

        MetaInf metaInf = null;
        
        try {
            // The statement is closed in finally on any exit once it has been created.
            st = con.createStatement();
            List<List<String>> data = new ArrayList<List<String>>();

            Log.log("Executing query: " + queryName + " on " + dbDescription);

            ResultSet rs = null;
            try {
                // execute returns true only when the statement produced a result set; otherwise
                // nothing is read.
                if (st.execute(query)) {
                    rs = st.getResultSet();

                    ResultSetMetaData meta = rs.getMetaData();
                    // Missing metadata or a column count of zero or less is turned into a
                    // SQLException so the caller treats it as a query error.
                    if (meta == null) {
                        String msg = "No any meta data received. Not supported.";

                        Log.log(msg);
                        throw new SQLException(msg);
                    }

                    metaInf = new MetaInf(meta);

                    if (metaInf.getColumnCount() <= 0) {
                        String msg = "Invalid meta data received: columns count="
                            + metaInf.getColumnCount() + ".";

                        Log.log(msg);
                        throw new SQLException(msg);
                    }

                    // JDBC columns are 1-based, so j runs from 1 to the column count.
                    List<String> headRow = new ArrayList<String>();
                    for (int j = 1; j <= metaInf.getColumnCount(); j++) {
                        headRow.add(meta.getColumnName(j));
                    }
                    data.add(headRow);

                    while (rs.next()) {
                        List<String> row = new ArrayList<String>();
                        for (int j = 1; j <= metaInf.getColumnCount(); j++) {
                            // getString turns SQL NULL into a null list element.
                            row.add(rs.getString(j));
                        }
                        data.add(row);
                    }
                }
            } finally {
                // Closed even when reading rows fails midway.
                if (null != rs) {
                    rs.close();
                }
            }

            succSt = true;

            return new QueryResult(data, metaInf);
        } finally {
            if (succSt || null != st) {
                st.close();
            }
        }
    }

	private static void updateStatus(
			FormatAuthXml authXmlDatabase, String status) {
		
        // Locks the shared list because several worker threads report status at once. contains and
        // indexOf match by equals, so the status is set on the stored entry equal to the given
        // one; entries not in the list are ignored.
        synchronized (authXmlDatabases) {
            if (authXmlDatabases.contains(authXmlDatabase)) {
            	authXmlDatabases.get(authXmlDatabases.indexOf(authXmlDatabase)).status = status;
            }
        }
    }
}
