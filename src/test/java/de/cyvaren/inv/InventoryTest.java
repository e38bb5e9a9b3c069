/*
 * Checks where database and credentials come from, whether the command line, auth.xml, a wildcard
 * auth.xml entry or console prompts, and what gets written back. Each test starts from the shipped
 * query.xml and either writes auth.xml first or lets the run create it. A second run often checks
 * that the stored state works on its own: encrypted passwords, replaced passwords and per-database
 * status values.
 */
package de.cyvaren.inv;

import static de.cyvaren.inv.Oratrack.HOST;
import static de.cyvaren.inv.Oratrack.database;
import static de.cyvaren.inv.Oratrack.orcl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;

/** Where the databases and their credentials come from, and where the results go. */
public class InventoryTest {

    @Rule
    public final Oratrack ora = new Oratrack();

    @Test
    public void inventoriesTheDatabasesOfAuthXml() throws Exception {
        // The password is stored in plain text here, which the log has to warn about.
        ora.authXml("auth.xml", database(HOST, "ORCL", "system", "manager"));

        Oratrack.Run run = ora.run();

        assertEquals(run.out, 0, run.exit);
        String ndi = ora.read("out-localhost-ORCL.ndi");
        assertTrue(ndi, ndi.contains("MachineName=\"ORCL-orahost\""));
        assertTrue(ndi, ndi.contains("Value=\"PL/SQL Release 19.0.0.0.0 - Production\""));
        assertTrue(ndi, ndi.contains("Class=\"ORACLE_DATABASE\""));
        assertTrue(ndi, ndi.contains("Class=\"ORACLE_FEATURES\""));
        // The LMS_USERS query must not go into the .ndi output.
        assertFalse(ndi, ndi.contains("LMS_USERS"));
        // The run writes each database's status back into auth.xml.
        assertTrue(ora.read("auth.xml").contains("Status=\"ok\""));
        String log = ora.read("oratrack.log");
        assertTrue(log, log.contains("[WARNING] Password was stored in unencrypted form"));
        assertTrue(log, log.contains("[STAT] "));

        // a log file that cannot be written: the run goes on, logging to the console
        ora.file("oratrack.log").delete();
        // A directory under the log file's name, so the log cannot be opened for writing.
        ora.file("oratrack.log").mkdir();
        run = ora.run();
        assertEquals(run.out, 0, run.exit);
        assertTrue(run.out, run.out.contains("Program execution finished successfully"));
    }

    @Test
    public void storesACommandLineDatabaseWithItsPasswordEncrypted() throws Exception {
        // With no auth.xml, the command-line database and its credentials are written into a new
        // one.
        Oratrack.Run run = ora.run(orcl("user=system", "pass=manager"));

        assertEquals(run.out, 0, run.exit);
        assertTrue(ora.file("out-localhost-ORCL.ndi").exists());
        String auth = ora.read("auth.xml");
        assertTrue(auth, auth.contains("Password=\""));
        // The clear password must not appear, though a Password attribute is stored.
        assertFalse(auth, auth.contains("manager"));

        // No options, so the stored entry alone has to work; its password is encrypted now, so
        // there is no warning.
        run = ora.run();
        assertEquals(run.out, 0, run.exit);
        assertFalse(run.out, run.out.contains("unencrypted"));
        assertTrue(ora.read("auth.xml").contains("Status=\"ok\""));
    }

    @Test
    public void authFalseLeavesAuthXmlUnwritten() throws Exception {
        Oratrack.Run run = ora.run(orcl("user=system", "pass=manager", "auth=false"));

        assertEquals(run.out, 0, run.exit);
        assertTrue(ora.file("out-localhost-ORCL.ndi").exists());
        // read gives null for a file that does not exist.
        assertNull(ora.read("auth.xml"));
    }

    @Test
    public void takesMissingCredentialsFromTheSameDatabaseInAuthXml() throws Exception {
        ora.authXml("auth.xml", database(HOST, "ORCL", "system", "manager"));

        // No user and no password on the command line; they come from the auth.xml entry with the
        // same host, service and port.
        Oratrack.Run run = ora.run(orcl());

        assertEquals(run.out, 0, run.exit);
        assertTrue(ora.file("out-localhost-ORCL.ndi").exists());
    }

    @Test
    public void takesMissingCredentialsFromAWildcardEntry() throws Exception {
        ora.authXml("auth.xml", database("local.*", "ORCL", "system", "manager"));

        Oratrack.Run run = ora.run(orcl());

        assertEquals(run.out, 0, run.exit);
        assertTrue(ora.file("out-localhost-ORCL.ndi").exists());
    }

    @Test
    public void asksForMissingCredentialsAtTheConsole() throws Exception {
        // Each string is typed after the next "Please enter" prompt: first the user, then the
        // password.
        Oratrack.Run run = ora.run(new String[] {"system", "manager"}, orcl());

        assertEquals(run.out, 0, run.exit);
        assertTrue(run.out, run.out.contains("Please enter user password:"));
        assertTrue(ora.file("out-localhost-ORCL.ndi").exists());
        assertTrue(ora.read("auth.xml").contains("UserName=\"system\""));

        // both lines at once, as from a pipe
        ora.file("auth.xml").delete();
        // One write carries both lines, so the password prompt must read what was already sent.
        run = ora.run(new String[] {"system\nmanager"}, orcl());
        assertEquals(run.out, 0, run.exit);
        assertTrue(ora.read("auth.xml").contains("UserName=\"system\""));
    }

    @Test
    public void aChangedPasswordReplacesTheStoredOne() throws Exception {
        // The stored password is wrong; the command line gives the right one.
        ora.authXml("auth.xml", database(HOST, "ORCL", "system", "old"));

        Oratrack.Run run = ora.run(orcl("user=system", "pass=manager"));
        assertEquals(run.out, 0, run.exit);
        assertTrue(ora.read("oratrack.log").contains("Password has changed"));

        // Only succeeds if the new password was stored in place of the old one.
        run = ora.run();
        assertEquals(run.out, 0, run.exit);
        assertTrue(ora.read("auth.xml").contains("Status=\"ok\""));
    }

    @Test
    public void authPathIsReadAndGetsTheStatuses() throws Exception {
        // This entry would fail, so a run that read auth.xml could not exit with 0.
        ora.authXml("auth.xml", database(HOST, "NOPE", "system", "manager"));
        String auth = ora.read("auth.xml");
        ora.authXml("other.xml", database(HOST, "ORCL", "system", "manager"));

        Oratrack.Run run = ora.run("-o", "authPath=other.xml");

        assertEquals(run.out, 0, run.exit);
        assertTrue(ora.file("out-localhost-ORCL.ndi").exists());
        assertTrue(ora.read("other.xml").contains("Status=\"ok\""));
        // auth.xml is left byte for byte as it was.
        assertEquals(auth, ora.read("auth.xml"));
    }

    @Test
    public void pathDomainAndSilentOptions() throws Exception {
        ora.authXml("auth.xml", database(HOST, "ORCL", "system", "manager"));
        ora.file("out").mkdir();

        // path sets the folder of the output, domain goes into the output, and silent keeps
        // progress messages off the console.
        Oratrack.Run run = ora.run("-o", "path=out", "-o", "domain=corp.test", "-o", "silent=true");

        assertEquals(run.out, 0, run.exit);
        assertTrue(ora.read("out/out-localhost-ORCL.ndi").contains("Domain=\"corp.test\""));
        assertFalse(run.out, run.out.contains("Executing query"));
        // silent quiets only the console; the log still gets the messages.
        assertTrue(ora.read("oratrack.log").contains("Executing query"));
    }

    @Test
    public void sysdbaIsTakenAndAnUnknownKeyWarned() throws Exception {
        // sysdba is a known key, foo is not; an unknown key warns but does not stop the run.
        Oratrack.Run run = ora.run(orcl("user=system", "pass=manager", "sysdba=true", "foo=bar"));

        assertEquals(run.out, 0, run.exit);
        assertTrue(run.out, run.out.contains("Unknown command line parameter named: foo"));
        assertFalse(run.out, run.out.contains("named: sysdba"));
        // The sysdba flag is stored with the entry.
        assertTrue(ora.read("auth.xml").contains("AsSYSDBA=\"true\""));
        assertTrue(ora.file("out-localhost-ORCL.ndi").exists());
    }
}
