/*
 * Runs the file-writing lb jobs (gencontrolfile, diff, dbdoc and data) against the test's H2
 * database and checks the files they leave in the temporary folder, then checks each command's
 * help text. Repeated runs within one test show that a name already in the folder is kept: the
 * later runs wrote controller1.xml, data1.xml and data2.xml.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;

import org.junit.Test;

public class GenerationJobsTest extends LbTestBase {

    @Test
    public void gencontrolfileCountsTakenNames() throws Exception {
        // The folder starts empty, so the first run takes controller.xml and the second, finding
        // it, reports controller1.xml.
        assertTrue(lb("lb gencontrolfile").contains("controller.xml"));
        assertTrue(lb("lb gencontrolfile").contains("controller1.xml"));
        assertTrue(read("controller1.xml").contains("<include file="));
    }

    @Test
    public void diffComparesWithASecondDatabase() throws Exception {
        // A second named in-memory database: DB_CLOSE_DELAY=-1 keeps it alive after connections
        // close, and this connection stays open so the sessions can be counted at the end.
        try (Connection other = DriverManager.getConnection("jdbc:h2:mem:other;DB_CLOSE_DELAY=-1", "sa", "")) {
            // Runs on the test's own database, so ONLY_HERE is the difference from the empty other
            // one.
            sql("create table ONLY_HERE (id int)");
            // The URL goes after -url with its own -user and -password, and the empty password is
            // passed as a quoted empty token.
            String url = "mem:other -user sa -password \"\"";
            assertTrue(lb("lb diff -url " + url).contains("diffReport.txt"));
            assertTrue(read("diffReport.txt").contains("ONLY_HERE"));
            // With -noreport the result is a change log in diffResult.txt instead of a text
            // report.
            assertTrue(lb("lb diff -url " + url + " -noreport").contains("diffResult.txt"));
            assertTrue(read("diffResult.txt").contains("<createTable catalogName="));
            assertTrue(read("diffResult.txt").contains("tableName=\"ONLY_HERE\">"));
            // The same comparison through the API, where the report comes back under the null key
            // of the map.
            HashMap<String, String> api = new LiquibaseActions().genDiff(conn, "sa", "", "mem:other", "report");
            assertTrue(api.get(null).contains("ONLY_HERE"));
            // Only this test's session may remain, so each run above must have closed every
            // connection it opened to the other database.
            try (ResultSet sessions = other.createStatement().executeQuery("select count(*) from information_schema.sessions")) {
                assertTrue(sessions.next() && sessions.getInt(1) == 1);
            }
        }
    }

    @Test
    public void dbdocWritesIntoTheFolder() throws Exception {
        file("f.xml", TWO_TABLES);
        lb("lb update -changelog f.xml");
        // -dir is resolved against the context's working folder, and the reply names the resolved
        // path.
        assertTrue(lb("lb dbdoc -changelog f.xml -dir ./docs").contains(new File(dir.getRoot(), "docs").getPath()));
        assertTrue(new File(dir.getRoot(), "docs/index.html").exists());
        // With . as -dir the pages go straight into the temporary folder.
        lb("lb dbdoc -changelog f.xml -dir .");
        assertTrue(new File(dir.getRoot(), "index.html").exists());
    }

    @Test
    public void dataWritesTheRowsOfTheSchemaTables() throws Exception {
        file("f.xml", TWO_TABLES);
        lb("lb update -changelog f.xml");
        sql("insert into T1 values (4711)");
        sql("insert into T2 values (815)");
        // Without -object every schema table is written, but no name containing DATABASECHANGELOG
        // may appear, so Liquibase's own tables are skipped.
        assertTrue(lb("lb data").contains("data.xml"));
        String data = read("data.xml");
        assertTrue(data, data.contains("4711") && data.contains("815"));
        assertFalse(data.contains("DATABASECHANGELOG"));
        // data.xml is taken, so this run writes data1.xml, and it must hold only T1's rows.
        lb("lb data -object T1");
        assertFalse(read("data1.xml").contains("815"));
        // exclude inverts -object: every table except T1 is written, here to data2.xml.
        lb("lb data -filter exclude -object T1");
        assertFalse(read("data2.xml").contains("4711"));
        assertTrue(read("data2.xml").contains("815"));
        // -filter on its own is refused with a message instead of being run.
        assertTrue(lb("lb data -filter exclude").contains("-filter needs -object"));
    }

    @Test
    public void eachCommandHasItsHelp() {
        for (String command : new String[] { "genschema", "gencontrolfile", "update", "updatesql", "rollback",
                "rollbacksql", "diff", "dbdoc", "status", "validate", "changelogsync", "listlocks", "releaselocks",
                "clearchecksums", "data", "version" }) {
            // The reply must equal a newline plus the message for LB_HELP_ and the upper-cased
            // command, for example LB_HELP_UPDATESQL for updatesql; the command name serves as the
            // failure message.
            assertEquals(command, "\n" + Messages.getString("LB_HELP_" + command.toUpperCase()), lb("lb " + command + " help"));
        }
    }
}
