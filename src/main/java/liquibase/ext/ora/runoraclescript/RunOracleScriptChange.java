/*
 * Defines the change that runs a script. Tagged SCRIPT, it hands its name, owner, source type,
 * replace flag and source to one RunOracleScriptStatement, which RunOracleScriptGenerator turns
 * into SQL. Changeset id, file and author are added when a changeset is attached.
 */
package liquibase.ext.ora.runoraclescript;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "runOracleScript", description = "Run Oracle Script", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class RunOracleScriptChange extends AbstractCommonPlSqlChange {

    public RunOracleScriptChange() {
        super();
        this.setObjectType("SCRIPT");
    }

    public String getConfirmationMessage() {
        return MessageFormat.format("Script executed successfully", getObjectName());
    }

    protected Change[] createInverses() {
        return null;
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        RunOracleScriptStatement stmt = new RunOracleScriptStatement();
        stmt.setObjectName(getObjectName());
        stmt.setObjectOwner(getOwnerName());
        // Unlike the drop changes, this one passes on the source type and the replace flag. The
        // generator uses the source type to decide whether source is inline text, a file path or a
        // URL.
        stmt.setSourceType(getSourceType());
        stmt.setReplaceIfExists(getReplaceIfExists());
        stmt.setSource(getSource());
        // Without a changeset these three stay unset on the statement.
        if (getChangeSet() != null) {
            stmt.setId(getChangeSet().getId());
            stmt.setFile(getChangeSet().getFilePath());
            stmt.setAuthor(getChangeSet().getAuthor());
        }
        return new SqlStatement[] {stmt};
    }

}
