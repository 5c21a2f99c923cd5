/*
 * Builds the SQL for a RunOracleScriptStatement on an Oracle database. The source type picks where
 * the text comes from: the source itself for STRING, a file resolved against the session's working
 * directory for FILE, or the content read from a URL for URL. Owner-quoted prefixes may then be
 * removed, and a trailing slash terminator is trimmed before the text is returned as one unparsed
 * SQL. Read failures are reported through LbExceptionHandler and return null instead of an array.
 */
package liquibase.ext.ora.runoraclescript;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlGenerator;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.raptor.liquibase.utils.LbExceptionHandler;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.LiquibaseActions;

public class RunOracleScriptGenerator extends AbstractCommonPlSqlGenerator<AbstractCommonPlSqlStatement> {

    public RunOracleScriptGenerator() {
        super();
    }

    @Override
    public Sql[] generateSql(AbstractCommonPlSqlStatement statement, Database database, SqlGeneratorChain sqlGeneratorChain) {
        // db stays null for any database that is not an OracleDatabaseV2, and that turns off the
        // schema-prefix removal below.
        OracleDatabaseV2 db = null;
        if (database instanceof OracleDatabaseV2) {
            db = (OracleDatabaseV2) database;
        }

        StringBuilder sql = new StringBuilder();
        // The source type is matched case-insensitively. Any type other than STRING, FILE or URL
        // leaves the buffer empty, so an empty SQL string is produced.
        if (statement.getSourceType().toUpperCase().equals("STRING")) {
            sql.append(statement.getSource());
        } else if (statement.getSourceType().toUpperCase().equals("FILE")) {
            String content = "";
            Path cwd = null;
            Path path = null;
            try {
                cwd = Paths.get(FileUtils.getCWD(LiquibaseActions.getContext())).toAbsolutePath();
                // Path.resolve returns the source unchanged when it is already absolute, so both
                // absolute and working-directory-relative paths are accepted.
                path = cwd.resolve(statement.getSource());
                // The bytes are decoded with the platform default charset.
                content = new String(Files.readAllBytes(path));
            } catch (Exception e) {
                LbExceptionHandler.handleError(e, "cwd      - " + String.valueOf(cwd) + "\n" + "relative - " + String.valueOf(path) + "\n", true);
                return null;
            }
            sql.append(content);
        } else if (statement.getSourceType().toUpperCase().equals("URL")) {
            URL url = null;
            URI uri = null;
            URL fileURL = null;
            try {
                url = new URL(statement.getSource());
                // Rebuilding through the multi-argument URI constructor quotes characters that are
                // illegal in a URI before the stream is opened; for example, a space in the path
                // becomes %20.
                uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
                fileURL = uri.toURL();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(fileURL.openStream()))) {
                    String inputLine;
                    // A newline is appended to each line, so non-empty URL content always ends in
                    // "\n", which the trailing-slash check below handles.
                    while ((inputLine = in.readLine()) != null)
                        sql.append(inputLine).append('\n');
                }
            } catch (Exception e) {
                LbExceptionHandler.handleError(e, "url      - " + String.valueOf(url) + "\n" + "uri - " + String.valueOf(uri) + "\n", true);
                return null;
            }
        }
        String outSql = null;
        // Strip the owner's schema prefix from qualified names when requested
        if (db != null && LiquibaseActions.getBoolenParameter("emit_schema")) {
            // With owner HR, the text "HR"."EMP" becomes "EMP"; unquoted prefixes and those of
            // other owners are left as they are.
            outSql = sql.toString().replace("\"" + statement.getOwnerName() + "\".", "");
        } else {
            outSql = sql.toString();
        }

        // Remove a trailing "/" statement terminator
        if (outSql.endsWith("/\n") || outSql.endsWith("/")) {
            outSql = outSql.replaceAll("/\n$", "");
            outSql = outSql.replaceAll("/$", "");
        }
        return new Sql[] {new UnparsedSql(outSql)};
    }

    @Override
    public boolean supports(AbstractCommonPlSqlStatement statement, Database database) {
        // Only RunOracleScriptStatement instances on an OracleDatabase are handled, even though
        // the type parameter accepts any AbstractCommonPlSqlStatement.
        return (database instanceof OracleDatabase && statement instanceof RunOracleScriptStatement);
    }

    @Override
    public ACTIONS createOrDrop() {
        // This generator reports no ACTIONS value.
        return null;
    }
}
