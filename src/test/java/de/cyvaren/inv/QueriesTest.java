/*
 * Checks which queries of query.xml run and how results are written, against an auth.xml holding
 * the ORCL database written before each test. queryXml replaces the shipped query.xml with given
 * queries, always preceded by the RVSORACLE_INSTNAME_HOSTNAME query. The cases cover RunIf chains,
 * minVersion and maxVersion, CSV output of LMS queries and reading query.xml in encrypted form.
 */
package de.cyvaren.inv;

import static de.cyvaren.inv.Oratrack.HOST;
import static de.cyvaren.inv.Oratrack.database;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/** Which queries of query.xml run, and in which form query.xml and the results come. */
public class QueriesTest {

    @Rule
    public final Oratrack ora = new Oratrack();

    @Before
    public void authXml() throws Exception {
        // Runs after the rule has made the folder, so auth.xml lands in it.
        ora.authXml("auth.xml", database(HOST, "ORCL", "system", "manager"));
    }

    private void queryXml(String queries) throws Exception {
        // The given queries follow the host-name query.
        ora.write("query.xml", "<body><Queries>"
                + "<Query name=\"RVSORACLE_INSTNAME_HOSTNAME\">SELECT HOST_NAME FROM V$INSTANCE</Query>"
                + queries + "</Queries></body>");
    }

    @Test
    public void aQueryRunsOnlyAfterItsRunIfRanWithoutError() throws Exception {
        // Traced through QueriesStateMachine.eval: A runs, so B runs; C fails on the missing
        // table, so D is skipped, and since D did not run, E is skipped as well.
        queryXml("<Query name=\"A\">SELECT BANNER FROM V$VERSION</Query>"
                + "<Query name=\"B\" RunIf=\"A\">SELECT NAME FROM V$DATABASE</Query>"
                + "<Query name=\"C\">SELECT X FROM NO_SUCH_TABLE</Query>"
                + "<Query name=\"D\" RunIf=\"C\">SELECT USERNAME FROM DBA_USERS</Query>"
                + "<Query name=\"E\" RunIf=\"D\">SELECT USERNAME FROM DBA_USERS</Query>");

        Oratrack.Run run = ora.run();

        // The failure of C makes the exit code nonzero.
        assertNotEquals(run.out, 0, run.exit);
        String ndi = ora.read("out-localhost-ORCL.ndi");
        assertTrue(ndi, ndi.contains("Class=\"A\""));
        assertTrue(ndi, ndi.contains("Class=\"B\""));
        assertFalse(ndi, ndi.contains("Class=\"D\""));
        assertFalse(ndi, ndi.contains("Class=\"E\""));
        String log = ora.read("oratrack.log");
        assertTrue(log, log.contains("NO_SUCH_TABLE"));
        assertTrue(log, log.contains("Skipping query: E"));
    }

    @Test
    public void minAndMaxVersionSelectTheQueriesOfTheDatabaseVersion() throws Exception {
        // the sample database is 19.3
        queryXml("<Query name=\"IN_RANGE\" minVersion=\"12.1\" maxVersion=\"19.3\">SELECT 1 FROM DUAL</Query>"
                + "<Query name=\"ABOVE_MAX\" maxVersion=\"19.2\">SELECT 1 FROM DUAL</Query>"
                + "<Query name=\"BELOW_MIN\" minVersion=\"19.4\">SELECT 1 FROM DUAL</Query>"
                + "<Query name=\"UP_TO_MAX\" maxVersion=\"21\">SELECT 1 FROM DUAL</Query>");

        // The version comes from v$instance via the OracleDriver in stubs, so 19.3 reads as major
        // 19, minor 3.
        Oratrack.Run run = ora.run();

        assertEquals(run.out, 0, run.exit);
        String ndi = ora.read("out-localhost-ORCL.ndi");
        assertTrue(ndi, ndi.contains("Class=\"IN_RANGE\""));
        assertTrue(ndi, ndi.contains("Class=\"UP_TO_MAX\""));
        // 19.3 is above a maxVersion of 19.2 and below a minVersion of 19.4.
        assertFalse(ndi, ndi.contains("Class=\"ABOVE_MAX\""));
        assertFalse(ndi, ndi.contains("Class=\"BELOW_MIN\""));
        // The first and last matches being the same position means UP_TO_MAX was written only
        // once.
        assertEquals(ndi, ndi.indexOf("Class=\"UP_TO_MAX\" Name"), ndi.lastIndexOf("Class=\"UP_TO_MAX\" Name"));
    }

    @Test
    public void csvRunsOnlyTheLmsQueries() throws Exception {
        // With csv=true, only queries marked LMS run, each into a CSV file of its own, and no .ndi
        // is written.
        Oratrack.Run run = ora.run("-o", "csv=true");

        assertEquals(run.out, 0, run.exit);
        String csv = ora.read("out-localhost-ORCL_LMS_USERS.csv");
        assertTrue(csv, csv.startsWith("\"USERNAME\",\"ACCOUNT_STATUS\",\"CREATED\","));
        // An ampersand stays as it is in CSV.
        assertTrue(csv, csv.contains("\"SCOTT\",\"EXPIRED & LOCKED\""));
        assertNull(ora.read("out-localhost-ORCL_ORACLE_VERSION.csv"));
        assertNull(ora.read("out-localhost-ORCL.ndi"));

        // a query run twice appends its rows on lines of their own; quotes in values are doubled
        String q = "<Query name=\"Q\" LMS=\"true\">SELECT 'a\"b' AS V FROM DUAL</Query>";
        queryXml(q + q);
        run = ora.run("-o", "csv=true");
        assertEquals(run.out, 0, run.exit);
        // Each line ends with a comma and CRLF: the header "V", then 'a"b' with its quote doubled
        // into "a""b"; the second Q repeats both lines in the same file.
        assertEquals("\"V\",\r\n\"a\"\"b\",\r\n\"V\",\r\n\"a\"\"b\",", ora.read("out-localhost-ORCL_Q.csv"));
    }

    @Test
    public void encryptedQueryXmlIsRead() throws Exception {
        // query.xml is encrypted first and the run then goes on as usual.
        Oratrack.Run run = ora.run("-o", "encryptquery=true");

        assertEquals(run.out, 0, run.exit);
        assertFalse(ora.file("query.xml").exists());
        String encrypted = ora.read("query.xml.enc");
        // No query text may be readable in the encrypted file.
        assertFalse(encrypted, encrypted.contains("SELECT"));
        String ndi = ora.read("out-localhost-ORCL.ndi");
        assertTrue(ndi, ndi.contains("Class=\"ORACLE_DATABASE\""));

        // a query.xml whose text is encrypted
        assertTrue(ora.file("query.xml.enc").renameTo(ora.file("query.xml")));
        // Removing the old result makes the following check depend on this run.
        ora.file("out-localhost-ORCL.ndi").delete();
        run = ora.run();
        assertEquals(run.out, 0, run.exit);
        assertTrue(ora.read("oratrack.log").contains("Successfully read encrypted query.xml"));
        assertTrue(ora.read("out-localhost-ORCL.ndi").contains("Class=\"ORACLE_DATABASE\""));
    }
}
