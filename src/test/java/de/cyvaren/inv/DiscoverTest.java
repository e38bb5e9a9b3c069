/*
 * Checks how databases are found: oratab lists Oracle homes, and the tnsnames.ora under each
 * home's network/admin names the databases. Found databases with no credentials are only listed in
 * oratab-local.xml, while an auth.xml entry whose host pattern covers them gets them inventoried.
 * A home named with the orahome option is searched as well, with its findings in orahome.xml.
 */
package de.cyvaren.inv;

import static de.cyvaren.inv.Oratrack.HOST;
import static de.cyvaren.inv.Oratrack.database;
import static de.cyvaren.inv.Oratrack.port;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.cyvaren.inv.format.discover.FormatOratab;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;

/** Databases found from oratab and tnsnames.ora. */
public class DiscoverTest {

    /**
     * Each test gets a folder of its own holding a copy of query.xml, and the H2 server is started
     * if it is not yet running.
     */
    @Rule
    public final Oratrack ora = new Oratrack();

    private void tnsnames(String home) throws Exception {
        // The two aliases use both layouts, one spread over lines with comments and one on a
        // single line, and both connect forms, SERVICE_NAME and SID.
        ora.write(home + "/network/admin/tnsnames.ora", "# databases of this home\n"
                + "ORCL_ALIAS =\n"
                + "  (DESCRIPTION =\n"
                + "    (ADDRESS = (PROTOCOL = TCP)(HOST = " + HOST + ")(PORT = " + port + ")) # the listener\n"
                + "    (CONNECT_DATA =\n"
                + "      (SERVICE_NAME = ORCL)\n"
                + "    )\n"
                + "  )\n"
                + "\n"
                + "TEST_ALIAS=(DESCRIPTION=(ADDRESS=(PROTOCOL=TCP)(HOST=" + HOST + ")(PORT=" + port + "))(CONNECT_DATA=(SID=TEST)))\n");
    }

    @Test
    public void databasesOfOratabHomesWithoutCredentialsAreListed() throws Exception {
        // An oratab line reads name:home:flag; the comment line and the blank line before it must
        // be passed over.
        ora.write("oratab", "# oratab\n\norcl:" + ora.file("home").getPath() + ":N\n");
        tnsnames("home");

        Oratrack.Run run = ora.run();

        assertEquals(run.out, 0, run.exit);
        String missed = ora.read("oratab-local.xml");
        assertTrue(missed, missed.contains("Name=\"ORCL_ALIAS\""));
        assertTrue(missed, missed.contains("Name=\"TEST_ALIAS\""));
        // The port is taken from the ADDRESS of the tnsnames entry.
        assertTrue(missed, missed.contains("Value=\"" + port + "\""));
        // Without credentials nothing is inventoried for ORCL.
        assertFalse(ora.file("out-localhost-ORCL.ndi").exists());
    }

    @Test
    public void oratabLinesWithoutAHomeArePassedOver() {
        // Only the home of the one full line comes back.
        assertEquals(Arrays.asList("/u01/home"), FormatOratab.fromString("# oratab\n\norcl:/u01/home:N"));
    }

    @Test
    public void aWildcardEntryGivesFoundDatabasesTheirCredentials() throws Exception {
        ora.write("oratab", "orcl:" + ora.file("home").getPath() + ":N\n");
        tnsnames("home");
        // Only the host pattern local.* is given, which has to cover the localhost of
        // tnsnames.ora.
        ora.authXml("auth.xml", database("local.*", "ORCL", "system", "manager"));

        Oratrack.Run run = ora.run();

        assertEquals(run.out, 0, run.exit);
        assertTrue(ora.read("out-localhost-ORCL.ndi").contains("Class=\"ORACLE_VERSION\""));
        assertTrue(ora.read("out-localhost-TEST.ndi").contains("Class=\"ORACLE_VERSION\""));
        // Once credentials are found, no oratab-local.xml is written.
        assertFalse(ora.file("oratab-local.xml").exists());
    }

    @Test
    public void orahomeNamesOneMoreHome() throws Exception {
        tnsnames("home");

        // No oratab is written here, so the home comes only from the option.
        Oratrack.Run run = ora.run("-o", "orahome=" + ora.file("home").getPath());

        assertEquals(run.out, 0, run.exit);
        assertTrue(ora.read("orahome.xml").contains("Name=\"TEST_ALIAS\""));
    }
}
