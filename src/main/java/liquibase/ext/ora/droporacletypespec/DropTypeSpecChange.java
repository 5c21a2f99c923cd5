/*
 * Defines a changelog change that drops a type specification. Tagged TYPE_SPEC, it copies its
 * object name, owner and source into one DropTypeSpecStatement, plus changeset id, file and author
 * when a changeset is present. No rollback is offered.
 */
package liquibase.ext.ora.droporacletypespec;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "dropOracleTypeSpec", description = "Drop oracle type", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class DropTypeSpecChange extends AbstractCommonPlSqlChange {

    public DropTypeSpecChange() {
        super();
        // The tag is fixed at construction, so each instance is a type-spec change whatever
        // attributes are set afterwards.
        this.setObjectType("TYPE_SPEC");
    }

    public String getConfirmationMessage() {
        return MessageFormat.format("Type {0} dropped", getObjectName());
    }

    @Override
    public boolean supportsRollback(Database database) {
        // Together with the null inverses below, this leaves the drop without any automatic undo.
        return false;
    }

    protected Change[] createInverses() {
        return null;
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        DropTypeSpecStatement stmt = new DropTypeSpecStatement();
        stmt.setObjectName(getObjectName());
        stmt.setObjectOwner(getOwnerName());
        stmt.setSource(getSource());
        // Without an attached changeset the statement's id, file and author are left unset rather
        // than failing.
        if (getChangeSet() != null) {
            stmt.setId(getChangeSet().getId());
            stmt.setFile(getChangeSet().getFilePath());
            stmt.setAuthor(getChangeSet().getAuthor());
        }
        return new SqlStatement[] {stmt};
    }

}
