/*
 * Defines a changelog change that drops a synonym. Tagged SYNONYM, it passes its name, owner and
 * source to one DropSynonymStatement, and adds changeset id, file and author when a changeset is
 * attached. No rollback is available.
 */
package liquibase.ext.ora.droporacleynonym;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "dropOracleSynonym", description = "Drop oracle synonym", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class DropSynonymChange extends AbstractCommonPlSqlChange {

    public DropSynonymChange() {
        super();
        // Set during construction, so every instance carries the SYNONYM tag before the changelog
        // attributes arrive.
        this.setObjectType("SYNONYM");
    }

    public String getConfirmationMessage() {
        return MessageFormat.format("Synonym {0} dropped", getObjectName());
    }

    @Override
    public boolean supportsRollback(Database database) {
        // Returning false, with null inverses, means no undo step is derived for the dropped
        // synonym.
        return false;
    }

    protected Change[] createInverses() {
        return null;
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        DropSynonymStatement stmt = new DropSynonymStatement();
        stmt.setObjectName(getObjectName());
        stmt.setObjectOwner(getOwnerName());
        stmt.setSource(getSource());
        // A change that belongs to no changeset yields a statement without id, file or author.
        if (getChangeSet() != null) {
            stmt.setId(getChangeSet().getId());
            stmt.setFile(getChangeSet().getFilePath());
            stmt.setAuthor(getChangeSet().getAuthor());
        }
        return new SqlStatement[] {stmt};
    }

}
