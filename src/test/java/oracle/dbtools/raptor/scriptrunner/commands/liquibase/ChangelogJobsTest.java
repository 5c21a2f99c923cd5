/*
 * Runs the lb changelog jobs end to end, both as command text through lb and as direct
 * LiquibaseActions calls. Results are checked by counting rows in databasechangelog, by testing
 * whether tables exist, and by searching the printed output. Each test first writes the two-table
 * changelog f.xml. In it, change set 1 creates T1 and carries label a, and change set 2 (author t)
 * creates T2.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringWriter;

import org.junit.Test;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.executor.ExecutorService;
import liquibase.executor.jvm.SqlClExecutor;

public class ChangelogJobsTest extends LbTestBase {

    /**
     * Counts the change sets recorded as applied; after a full update of f.xml this is "2".
     */
    private String ran() throws Exception {
        return one("select count(*) from databasechangelog");
    }

    /**
     * The second update leaves the count at 2, so change sets already applied are not run again.
     * The test also checks that the executor registered for "jdbc" is a SqlClExecutor.
     */
    @Test
    public void updateAppliesChangeSetsOnce() throws Exception {
        file("f.xml", TWO_TABLES);
        lb("lb update -changelog f.xml");
        assertTrue(table("T1") && table("T2"));
        assertEquals("2", ran());
        lb("lb update -changelog f.xml");
        assertEquals("2", ran());
        Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(conn));
        assertTrue(Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database) instanceof SqlClExecutor);
    }

    /**
     * Label a selects only change set 1, so T2 stays absent. The -log option leaves exactly one
     * file named f.xml-*.log in the temp root.
     */
    @Test
    public void updateFiltersByLabelAndWritesTheLog() throws Exception {
        file("f.xml", TWO_TABLES);
        lb("lb update -changelog f.xml -label a -log");
        assertTrue(table("T1"));
        assertFalse(table("T2"));
        assertTrue(dir.getRoot().list((d, name) -> name.startsWith("f.xml-") && name.endsWith(".log")).length == 1);
    }

    /**
     * Relative changelog paths resolve against the working directory, while an absolute path works
     * from any directory.
     */
    @Test
    public void changelogPathIsResolvedFromTheWorkingDirectory() throws Exception {
        File f = file("sub/f.xml", TWO_TABLES);
        lb("lb update -changelog sub/f.xml -label a");
        assertTrue(table("T1"));
        // From sub, the path ../up/g.xml reaches the up folder in the temp root.
        ctx.setCWD(new File(dir.getRoot(), "sub").getPath());
        file("up/g.xml", changelog("<changeSet id=\"3\" author=\"t\"><createTable tableName=\"T3\"><column name=\"ID\" type=\"int\"/></createTable></changeSet>"));
        lb("lb update -changelog ../up/g.xml");
        assertTrue(table("T3"));
        // T2 was skipped by the earlier label a run, so this run through the absolute path applies
        // it.
        lb("lb update -changelog " + f.getAbsolutePath());
        assertTrue(table("T2"));
    }

    /**
     * updatesql prints the CREATE statements but runs nothing, so T1 never appears.
     */
    @Test
    public void updatesqlPrintsTheSqlWithoutRunningIt() throws Exception {
        file("f.xml", TWO_TABLES);
        String out = lb("lb updatesql -changelog f.xml");
        assertTrue(out, out.contains("CREATE TABLE PUBLIC.T2"));
        assertFalse(table("T1"));
    }

    /**
     * Count 1 undoes only the latest change set (T2). Rolling back to 01/01/2000 then undoes the
     * rest, leaving 0 rows.
     */
    @Test
    public void rollbackByCountAndByDate() throws Exception {
        file("f.xml", TWO_TABLES);
        lb("lb update -changelog f.xml");
        lb("lb rollback -changelog f.xml -count 1");
        assertFalse(table("T2"));
        assertTrue(table("T1"));
        lb("lb rollback -changelog f.xml -date 01/01/2000");
        assertFalse(table("T1"));
        assertEquals("0", ran());
    }

    /**
     * Supplying neither count nor date, or both, is refused with a message, and nothing is rolled
     * back: T2 remains.
     */
    @Test
    public void rollbackNeedsEitherCountOrDate() throws Exception {
        file("f.xml", TWO_TABLES);
        lb("lb update -changelog f.xml");
        assertTrue(lb("lb rollback -changelog f.xml").contains("count or date must be supplied"));
        assertTrue(lb("lb rollback -changelog f.xml -count 1 -date 01/01/2000")
                .contains("either count or date must be supplied not both"));
        assertTrue(table("T2"));
    }

    /**
     * rollbacksql prints the DROP for the latest change set, but T2 still exists.
     */
    @Test
    public void rollbacksqlPrintsTheSqlWithoutRunningIt() throws Exception {
        file("f.xml", TWO_TABLES);
        lb("lb update -changelog f.xml");
        String out = lb("lb rollbacksql -changelog f.xml -count 1");
        assertTrue(out, out.contains("DROP TABLE PUBLIC.T2"));
        assertTrue(table("T2"));
    }

    /**
     * After the label a run, 1 change set is applied. Even after a status job, updatesql and
     * rollbacksql only print, including the databasechangelog INSERT and DELETE they would run,
     * and the count stays 1.
     */
    @Test
    public void sqlJobsAfterStatusOnlyPrint() throws Exception {
        file("f.xml", TWO_TABLES);
        lb("lb update -changelog f.xml -label a");
        lb("lb status -changelog f.xml");
        String out = lb("lb updatesql -changelog f.xml");
        assertTrue(out, out.contains("INSERT INTO PUBLIC.DATABASECHANGELOG"));
        assertEquals("1", ran());
        lb("lb status -changelog f.xml");
        out = lb("lb rollbacksql -changelog f.xml -count 1");
        assertTrue(out, out.contains("DELETE FROM PUBLIC.DATABASECHANGELOG"));
        assertEquals("1", ran());
    }

    /**
     * With only change set 1 applied, status reports 1 pending change set and names it as
     * file::id::author.
     */
    @Test
    public void statusListsUnappliedChangeSets() throws Exception {
        file("f.xml", TWO_TABLES);
        lb("lb update -changelog f.xml -label a");
        String out = lb("lb status -changelog f.xml");
        assertTrue(out, out.contains("1 change sets have not been applied") && out.contains("f.xml::2::t"));
    }

    @Test
    public void validateReportsAValidChangelog() throws Exception {
        file("f.xml", TWO_TABLES);
        assertTrue(lb("lb validate -changelog f.xml").contains("No validation errors found in f.xml"));
    }

    /**
     * changelogsync records both change sets as applied (count 2) without creating T1.
     */
    @Test
    public void changelogsyncMarksChangeSetsRanWithoutRunningThem() throws Exception {
        file("f.xml", TWO_TABLES);
        assertTrue(lb("lb changelogsync -changelog f.xml").contains(Messages.getString("LB_OPERATION_SUCCESS")));
        assertEquals("2", ran());
        assertFalse(table("T1"));
    }

    @Test
    public void listlocksAndReleaselocks() throws Exception {
        file("f.xml", TWO_TABLES);
        lb("lb update -changelog f.xml");
        assertTrue(lb("lb listlocks -changelog f.xml").contains(Messages.getString("LB_NO_LOCKS")));
        // Forces the lock row into the locked state so that listlocks has a lock to show.
        sql("update databasechangeloglock set locked = true, lockedby = 'tester', lockgranted = now()");
        // The printed lock line is tab-separated, starts with 1 and ends with the locker's name.
        assertTrue(lb("lb listlocks -changelog f.xml").contains("1\t\ttester"));
        assertTrue(lb("lb releaselocks -changelog f.xml").contains("Successfully released all database change log locks for f.xml"));
        // The result is upper-cased so the check does not depend on how the boolean is spelled.
        assertEquals("FALSE", one("select locked from databasechangeloglock").toUpperCase());
    }

    @Test
    public void clearchecksumsClearsTheStoredChecksums() throws Exception {
        file("f.xml", TWO_TABLES);
        lb("lb update -changelog f.xml");
        assertTrue(lb("lb clearchecksums -changelog f.xml").contains("Successfully cleared all checksums for f.xml"));
        // Every stored checksum is cleared, so even the maximum over all rows is null.
        assertNull(one("select max(md5sum) from databasechangelog"));
    }

    @Test
    public void aMissingChangelogIsReported() {
        // A missing changelog is reported in the output with Error: and the file name, not thrown
        // out of lb.
        String out = lb("lb update -changelog nothere.xml");
        assertTrue(out, out.contains("Error:") && out.contains("nothere.xml"));
    }

    /**
     * Each API call returns its text. The empty written() at the end shows that nothing went to
     * the command output.
     */
    @Test
    public void theApiReturnsTheTextInsteadOfWritingIt() throws Exception {
        file("f.xml", TWO_TABLES);
        LiquibaseActions api = new LiquibaseActions();
        assertTrue(api.doUpdateSql(conn, "f.xml", new StringWriter()).contains("CREATE TABLE PUBLIC.T1"));
        assertTrue(api.lbStatus(conn, "f.xml").contains("2 change sets have not been applied"));
        api.doUpdate(conn, "f.xml");
        assertTrue(table("T2"));
        assertTrue(api.doRollbackSql(conn, "f.xml", 1, new StringWriter()).contains("DROP TABLE PUBLIC.T2"));
        assertTrue(api.lbValidate(conn, "f.xml").contains("No validation errors"));
        assertTrue(api.lbListLocks(conn, "f.xml").contains(Messages.getString("LB_NO_LOCKS")));
        assertTrue(api.lbReleaseLocks(conn, "f.xml").contains("released"));
        assertTrue(api.lbClearCheckSums(conn, "f.xml").contains("cleared"));
        assertTrue(api.lbChangeLogSync(conn, "f.xml").contains(Messages.getString("LB_OPERATION_SUCCESS")));
        // Both change sets are applied at this point, so count 2 undoes T2 and then T1.
        api.doRollback(conn, "f.xml", 2);
        assertFalse(table("T1"));
        assertEquals("", written());
    }

    /**
     * Count 1 undoes T2, and the date rollback then undoes T1, leaving 0. A later update followed
     * by count 1 leaves 1, so count rollbacks still work after a date rollback.
     */
    @Test
    public void theApiRollsBackByDateAfterACount() throws Exception {
        file("f.xml", TWO_TABLES);
        LiquibaseActions api = new LiquibaseActions();
        api.doUpdate(conn, "f.xml");
        api.doRollback(conn, "f.xml", 1);
        api.doRollback(conn, "f.xml", "01/01/2020");
        assertEquals("0", ran());
        api.doUpdate(conn, "f.xml");
        api.doRollback(conn, "f.xml", 1);
        assertEquals("1", ran());
    }
}
