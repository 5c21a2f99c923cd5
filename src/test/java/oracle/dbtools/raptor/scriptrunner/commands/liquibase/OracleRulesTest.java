/*
 * Checks the Oracle extension's rules over the test's H2 connection. The genobject and genschema
 * commands must end in a readable error instead of an exception, SchemaGenerator turns a parameter
 * map into change-log XML, and the Oracle change generators are run by wrapping H2 in
 * OracleDatabaseV2. Change-log text is checked as written and, for a package, by parsing it back
 * with Liquibase. The last test builds a rollback statement without any connection.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

import liquibase.Liquibase;
import liquibase.change.Change;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.UnexpectedLiquibaseException;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.ext.ora.createoraclefunction.CreateFunctionChange;
import liquibase.ext.ora.droporaclegrant.DropGrantChange;
import liquibase.ext.ora.droporaclesxml.DropOracleSxmlChange;
import liquibase.ext.ora.rollback.RollbackOraclePlSqlChange;
import liquibase.ext.ora.runoraclescript.RunOracleScriptStatement;
import liquibase.resource.FileSystemResourceAccessor;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import oracle.dbtools.raptor.liquibase.generator.SchemaGenerator;

/**
 * The rules of the jobs that need an Oracle server, driven where no server is needed.
 */
public class OracleRulesTest extends LbTestBase {

    /**
     * These are the keys SchemaGenerator reads for every change: object type, name, DDL text, and
     * fail, which becomes failOnError; tests add optional keys on top.
     */
    private HashMap<String, String> params(String type, String name, String ddl) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", type);
        params.put("name", name);
        params.put("ddl", ddl);
        params.put("fail", "false");
        return params;
    }

    /**
     * An OracleDatabaseV2 over the H2 connection makes the factory pick the Oracle generators, and
     * its default catalog HR matches the owner the tests set. Only the first generated statement
     * is returned.
     */
    private String sql(Change change) throws Exception {
        OracleDatabaseV2 db = new OracleDatabaseV2();
        db.setConnection(new JdbcConnection(conn));
        db.setDefaultCatalogName("HR");
        return SqlGeneratorFactory.getInstance().generateSql(change, db)[0].toSql();
    }

    @Test
    public void genobjectAndGenschemaEndInTheirOwnMessages() {
        // The help must include the genobject text, the list of object types, and the ORDS and
        // APEX parts.
        String help = lb("lb genobject help");
        assertTrue(help.contains(Messages.getString("LB_HELP_GENOBJECT")) && help.contains(Messages.getString("LB_OBJECT_TYPES"))
                && help.contains(Messages.getString("LB_HELP_GENOBJECT_ORDS")) && help.contains(Messages.getString("LB_HELP_GENOBJECT_APEX")));
        // On H2 the apex type ends in the not-installed message.
        assertTrue(lb("lb genobject -type apex -applicationid 100").contains("APEX is not installed"));
        // Each of these jobs needs an Oracle server, so on H2 each must print an Error: line with
        // no exception name or stack trace.
        for (String line : new String[] { "lb genobject -type table -name EMP", "lb genobject -type ords", "lb genschema" }) {
            String out = lb(line);
            assertTrue(out, out.contains("Error: ") && !out.contains("Exception"));
        }
    }

    @Test
    public void changeLogCarriesTheChangeTagAndTheRunOptions() throws Exception {
        // The name is given in quotes, but the XML below must show it unquoted as objectName F1.
        HashMap<String, String> p = params("FUNCTION", "\"F1\"", "FUNCTION F1 RETURN NUMBER IS BEGIN RETURN 1; END;");
        p.put("fail", "true");
        p.put("replace", "true");
        p.put("context", "dev");
        p.put("label", "v1");
        p.put("runonchange", "true");
        p.put("runalways", "true");
        String log = new SchemaGenerator(conn).getChangeLog(p);
        // Each option key maps to one attribute: fail to failOnError, context to context, label to
        // labels, runonchange to runOnChange and runalways to runAlways. The author and ownerName
        // carry PUBLIC, which is H2's default schema.
        assertTrue(log, log.contains("author=\"(PUBLIC)-Generated\" failOnError=\"true\" context=\"dev\" labels=\"v1\" runOnChange=\"true\" runAlways=\"true\""));
        // replace becomes replaceIfExists on the change tag, whose namespace prefix is n0.
        assertTrue(log.contains("<n0:createOracleFunction objectName=\"F1\" objectType=\"FUNCTION\" ownerName=\"PUBLIC\"  replaceIfExists=\"true\" >"));
        assertTrue(log.contains("</n0:createOracleFunction>"));

        log = new SchemaGenerator(conn).getChangeLog(params("FUNCTION", "F1", "FUNCTION F1 RETURN NUMBER IS BEGIN RETURN 1; END;"));
        // Without the options only failOnError is set. The absent attributes leave their spaces,
        // so the tag ends in four spaces before >, and replaceIfExists is left out.
        assertTrue(log.contains("failOnError=\"false\"    >") && !log.contains("replaceIfExists"));
    }

    @Test
    public void changeLogTagFollowsTheObjectType() throws Exception {
        SchemaGenerator gen = new SchemaGenerator(conn);
        // An SXML definition in ddl gives createSxmlObject, and the SCRIPT type gives
        // runOracleScript with the DDL as inline source (sourceType STRING).
        assertTrue(gen.getChangeLog(params("TABLE", "T1", "<TABLE/>")).contains("<n0:createSxmlObject "));
        assertTrue(gen.getChangeLog(params("SCRIPT", "SCRIPT", "select 1 from dual;")).contains("<n0:runOracleScript objectName=\"SCRIPT\" objectType=\"SCRIPT\" ownerName=\"PUBLIC\" sourceType=\"STRING\""));
        // A / line is placed after the trigger body's END; so that the following ALTER runs as a
        // statement of its own.
        assertTrue(gen.getChangeLog(params("TRIGGER", "TR", "TRIGGER TR BEFORE INSERT ON T BEGIN NULL; END;\nALTER TRIGGER TR ENABLE"))
                .contains("END;\n/\nALTER TRIGGER TR ENABLE"));
        // The text ]]> would end a CDATA section, so this checks that the source comes through
        // writing and parsing unchanged.
        String source = "PACKAGE P IS X CONSTANT VARCHAR2(3) := ']]>'; END;";
        file("p.xml", gen.getChangeLog(params("PACKAGE_SPEC", "P", source)));
        // Resources are looked up from the temporary folder, so p.xml is the file just written.
        Liquibase liquibase = new Liquibase("p.xml", new FileSystemResourceAccessor(dir.getRoot()), new JdbcConnection(conn));
        Change change = liquibase.getDatabaseChangeLog().getChangeSets().get(0).getChanges().get(0);
        // PACKAGE_SPEC maps to createOraclePackageSpec.
        assertEquals("createOraclePackageSpec", change.getSerializedObjectName());
        assertEquals(source, ((AbstractCommonPlSqlChange) change).getSource());
    }

    @Test
    public void generatorsBuildCreateAndDropSql() throws Exception {
        CreateFunctionChange create = new CreateFunctionChange();
        create.setObjectName("F1");
        create.setOwnerName("HR");
        create.setSource("FUNCTION \"HR\".F1 RETURN NUMBER IS BEGIN RETURN 1; END;");
        // The source starts at FUNCTION and is qualified with the owner; the generated SQL puts
        // CREATE in front and drops the "HR". prefix, since HR is the owner.
        assertEquals("CREATE FUNCTION F1 RETURN NUMBER IS BEGIN RETURN 1; END;", sql(create));
        create.setReplaceIfExists(true);
        // replaceIfExists switches the statement to CREATE OR REPLACE.
        assertTrue(sql(create).startsWith("CREATE OR REPLACE FUNCTION F1"));

        RollbackOraclePlSqlChange rollback = new RollbackOraclePlSqlChange();
        rollback.setObjectName("T1");
        rollback.setObjectType("TABLE");
        rollback.setOwnerName("HR");
        // Rolling back a table drops it with its name quoted, together with its constraints.
        assertEquals("DROP TABLE \"T1\" CASCADE CONSTRAINTS", sql(rollback));

        DropGrantChange grant = new DropGrantChange();
        grant.setOwnerName("HR");
        grant.setSource("GRANT SELECT ON STOCK TO TOM");
        // A grant is undone by turning GRANT ... TO into REVOKE ... FROM.
        assertEquals("REVOKE SELECT ON STOCK FROM TOM", sql(grant));
        grant.setSource(null);
        // Without source there is nothing to revoke, so generation throws.
        assertThrows(UnexpectedLiquibaseException.class, () -> sql(grant));

        DropOracleSxmlChange table = new DropOracleSxmlChange();
        table.setObjectName("T1");
        table.setObjectType("TABLE");
        table.setOwnerName("HR");
        table.setSource("<TABLE/>");
        // Dropping an SXML object fails here with a message naming DATABASECHANGELOG_ACTIONS, a
        // table this fresh H2 database does not have.
        assertTrue(assertThrows(UnexpectedLiquibaseException.class, () -> sql(table)).getMessage().contains("DATABASECHANGELOG_ACTIONS"));
    }

    @Test
    public void rollbackActionDeletesTheNewestRowWithQuotedValues() {
        // The arguments are id, author and file name, and two of them contain a quote; no
        // connection is needed.
        RunOracleScriptStatement stmt = (RunOracleScriptStatement) new OracleDatabaseV2().getRollbackAction("1'a", "o'neil", "f.xml");
        // Each single quote is doubled inside the literals, and only the row with the highest
        // sequence for that id, file and author is deleted.
        assertTrue(stmt.getSource(), stmt.getSource().startsWith("delete from DATABASECHANGELOG_actions where id = '1''a' and filename = 'f.xml' and author ='o''neil' and sequence = (select Max(sequence)"));
        // The statement is marked to continue on error.
        assertTrue(stmt.continueOnError());
        assertFalse(stmt.getSource().contains("'o'neil'"));
    }
}
