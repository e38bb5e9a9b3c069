/*
 * Runs the program as its own process in wrong setups and checks the exit code and the message for
 * each: bad or missing options, a malformed auth.xml, refused logins, a missing query.xml, and
 * queries that run past the time limit.
 */
package de.cyvaren.inv;

import static de.cyvaren.inv.Oratrack.HOST;
import static de.cyvaren.inv.Oratrack.database;
import static de.cyvaren.inv.Oratrack.orcl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Rule;
import org.junit.Test;

/** Exit codes and messages when something is wrong. */
public class ErrorsTest {

    @Rule
    public final Oratrack ora = new Oratrack();

    @Test
    public void badOptionsShowTheUsage() throws Exception {
        // -x is not a known switch, so the usage is shown with exit code 1.
        Oratrack.Run run = ora.run("-x", "dbhost=" + HOST);
        assertEquals(run.out, 1, run.exit);
        assertTrue(run.out, run.out.contains("Invalid \"-o\" parameter format!"));
        assertTrue(run.out, run.out.contains("USAGE:"));

        // dbhost and port alone are not enough; the missing sname is named.
        run = ora.run("-o", "dbhost=" + HOST, "-o", "port=1521");
        assertEquals(run.out, 1, run.exit);
        assertTrue(run.out, run.out.contains("Necessary parameter \"sname\" was missed!"));
    }

    @Test
    public void malformedAuthXmlExitsWith101() throws Exception {
        // The XML is never closed.
        ora.write("auth.xml", "<body><Databases>");

        Oratrack.Run run = ora.run();

        assertEquals(run.out, 101, run.exit);
    }

    @Test
    public void aRefusedLoginOrAMissingDatabaseFails() throws Exception {
        ora.authXml("auth.xml", database(HOST, "ORCL", "system", "wrong"), database(HOST, "NOPE", "system", "manager"));

        Oratrack.Run run = ora.run();

        // A process exit code keeps only the low 8 bits: 1000 is 3 * 256 + 232, so the run ends
        // with 232 while the log reports 1000.
        assertEquals(run.out, 1000 & 0xff, run.exit);
        assertTrue(run.out, run.out.contains("Exit code: 1000."));
        String auth = ora.read("auth.xml");
        // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // counts the matches: both entries must be marked failed.
        assertEquals(auth, 2, auth.split("Status=\"failed\"", -1).length - 1);
        assertFalse(ora.file("out-localhost-ORCL.ndi").exists());
    }

    @Test
    public void withoutQueryXmlTheUsageIsShown() throws Exception {
        ora.authXml("auth.xml", database(HOST, "ORCL", "system", "manager"));
        // Oratrack copied query.xml into the folder before the test, so removing it leaves neither
        // form.
        ora.file("query.xml").delete();

        Oratrack.Run run = ora.run();

        assertEquals(run.out, 1, run.exit);
        assertTrue(run.out, run.out.contains("Either query.xml or query.xml.enc is needed"));
    }

    @Test
    public void queriesOutrunningTheTimeLimitEndTheRunWithCode3() throws Exception {
        try (Connection con = Oratrack.connect("ORCL"); Statement st = con.createStatement()) {
            // Maps SLEEP onto Thread.sleep in H2, so the second query blocks for 15000 ms.
            st.execute("CREATE ALIAS IF NOT EXISTS SLEEP FOR 'java.lang.Thread.sleep'");
        }
        ora.write("query.xml", "<body><Queries>"
                + "<Query name=\"RVSORACLE_INSTNAME_HOSTNAME\">SELECT HOST_NAME FROM V$INSTANCE</Query>"
                + "<Query name=\"SLOW\">SELECT SLEEP(15000) FROM DUAL</Query></Queries></body>");
        long start = System.currentTimeMillis();

        Oratrack.Run run = ora.run(orcl("user=system", "pass=manager"));

        assertEquals(run.out, 3, run.exit);
        assertTrue(ora.read("oratrack.log").contains("Timeout for all query.xml tasks has been reached."));
        // The run, JVM start included, has to end before the 15 s sleep could finish, which shows
        // the time limit cut it short.
        assertTrue(System.currentTimeMillis() - start < 14000);
    }
}
