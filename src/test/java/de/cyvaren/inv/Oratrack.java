/*
 * A JUnit rule that gives each test an empty folder holding the project's query.xml and runs Main
 * there as a separate java process on the test's class path. startServer runs once per JVM: it
 * rebuilds the ORCL and TEST H2 databases from stubs/orcl.sql, then serves them over TCP on a free
 * port that every test and helper shares through the static port. run feeds console lines to the
 * child at its prompts and gathers its merged output and exit code; the remaining helpers build -o
 * options and auth.xml text and read or write files in the folder.
 */
package de.cyvaren.inv;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.rules.TemporaryFolder;

/**
 * A folder of its own holding query.xml, in which oratrack runs as its own process, the way a user runs it,
 * against the stand-in Oracle server of stubs/: H2's TCP server on a free port of localhost with the sample
 * database (stubs/orcl.sql) as ORCL and as TEST.
 */
public class Oratrack extends TemporaryFolder {

    static final String HOST = "localhost";
    /**
     * Zero until startServer has run; after that it is the server's port and also marks the server
     * as started.
     */
    static int port;

    private static void startServer() throws Exception {
        // The server is started only once per JVM, however many tests use the rule.
        if (port != 0) {
            return;
        }
        File dbDir = new File("target/test-db").getAbsoluteFile();
        for (String db : new String[] {"ORCL", "TEST"}) {
            // Removing the H2 file makes the script build each database from an empty start.
            new File(dbDir, db + ".mv.db").delete();
            RunScript.execute("jdbc:h2:" + dbDir + "/" + db + ";MODE=Oracle", "system", "manager",
                    "stubs/orcl.sql", StandardCharsets.UTF_8, false);
        }
        // Binding port 0 lets the system choose a free port; the socket is closed so H2 can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // baseDir makes the ./ORCL and ./TEST paths of the TCP URLs resolve to the files just
        // built.
        Server.createTcpServer("-tcpPort", "" + port, "-baseDir", dbDir.getPath()).start();
    }

    /** An admin connection to a database of the stand-in server. */
    static Connection connect(String db) throws SQLException {
        return DriverManager.getConnection("jdbc:h2:tcp://" + HOST + ":" + port + "/./" + db + ";MODE=Oracle", "system", "manager");
    }

    @Override
    protected void before() throws Throwable {
        // The server comes first, then the folder, and only then can query.xml be copied into it.
        startServer();
        super.before();
        // Copied from the current directory, so each test starts from the shipped query.xml.
        Files.copy(new File("query.xml").toPath(), file("query.xml").toPath());
    }

    public static class Run {
        public int exit;
        public String out;
    }

    /** Runs oratrack with these arguments, typing each line of console at the next "Please enter" prompt. */
    public Run run(String[] console, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        command.addAll(Arrays.asList(args));
        // The child works in the test's folder, and its stderr is merged into stdout, so out holds
        // both.
        final Process p = new ProcessBuilder(command).directory(getRoot()).redirectErrorStream(true).start();
        final StringBuffer out = new StringBuffer();
        // Reading on a thread of its own keeps the child from blocking on a full pipe and lets the
        // prompts be watched while stdin is written.
        Thread reader = new Thread() {
            public void run() {
                try {
                    InputStream in = p.getInputStream();
                    // Each byte becomes one char, so only ASCII output reads exactly as printed.
                    for (int c; (c = in.read()) >= 0; ) {
                        out.append((char) c);
                    }
                } catch (IOException e) {
                    out.append(e);
                }
            }
        };
        reader.start();
        OutputStream stdin = p.getOutputStream();
        for (int i = 0; i < console.length; i++) {
            long end = System.currentTimeMillis() + 30000;
            // split with -1 yields one piece more than there are prompts, so i + 2 pieces means
            // prompt i + 1 has appeared: for i = 0 it waits for the first prompt. After 30 s the
            // line is sent anyway.
            while (out.toString().split("Please enter", -1).length < i + 2 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            stdin.write((console[i] + "\n").getBytes(StandardCharsets.UTF_8));
            stdin.flush();
        }
        // Closing stdin shows the child that no more input comes.
        stdin.close();
        // A child still running after 60 s is killed.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        // The reader gets up to 5 s to take in the last output.
        reader.join(5000);
        Run run = new Run();
        run.exit = p.exitValue();
        run.out = out.toString();
        return run;
    }

    public Run run(String... args) throws Exception {
        return run(new String[0], args);
    }

    /** The -o options that name the sample database. */
    public static String[] orcl(String... more) {
        // Every extra option gets its own -o before it.
        List<String> args = new ArrayList<String>(Arrays.asList("-o", "dbhost=" + HOST, "-o", "sname=ORCL", "-o", "port=" + port));
        for (String option : more) {
            args.add("-o");
            args.add(option);
        }
        return args.toArray(new String[0]);
    }

    /** A Database element of auth.xml. */
    public static String database(String host, String service, String user, String password) {
        // Port is the running server's port.
        return "<Database HostName=\"" + host + "\" Service=\"" + service + "\" Port=\"" + port
                + "\" UserName=\"" + user + "\" Password=\"" + password + "\"/>";
    }

    public void authXml(String name, String... databases) throws IOException {
        // Each entry goes inside the Databases element of one body element.
        StringBuilder b = new StringBuilder("<body><Databases>");
        for (String database : databases) {
            b.append(database);
        }
        write(name, b.append("</Databases></body>").toString());
    }

    public File file(String name) {
        return new File(getRoot(), name);
    }

    public String read(String name) throws IOException {
        File f = file(name);
        // null for a file that does not exist, so tests can assert that a file was not written.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
    }

    public void write(String name, String text) throws IOException {
        File f = file(name);
        // Missing folders are created, so names such as home/network/admin/tnsnames.ora can be
        // written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
