/*
 * Defines a changelog change that drops a type body. It tags itself TYPE_BODY and turns its name,
 * owner and source into one DropTypeBodyStatement, which also gets the changeset id, file and
 * author when a changeset is attached. It offers no rollback.
 */
package liquibase.ext.ora.droporacletypebody;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "dropOracleTypeBody", description = "Drop oracle type body", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class DropTypeBodyChange extends AbstractCommonPlSqlChange {

    public DropTypeBodyChange() {
        super();
        // The tag is set in the constructor, before any changelog attributes are applied, so every
        // instance starts as a type-body change.
        this.setObjectType("TYPE_BODY");
    }

    public String getConfirmationMessage() {
        return MessageFormat.format("Type Body {0} dropped", getObjectName());
    }

    @Override
    public boolean supportsRollback(Database database) {
        // Returning false here and null from createInverses means no undo is derived for this
        // drop.
        return false;
    }

    protected Change[] createInverses() {
        return null;
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        DropTypeBodyStatement stmt = new DropTypeBodyStatement();
        stmt.setObjectName(getObjectName());
        stmt.setObjectOwner(getOwnerName());
        stmt.setSource(getSource());
        // A change built outside a changeset has none, so the statement's id, file and author stay
        // unset.
        if (getChangeSet() != null) {
            stmt.setId(getChangeSet().getId());
            stmt.setFile(getChangeSet().getFilePath());
            stmt.setAuthor(getChangeSet().getAuthor());
        }
        return new SqlStatement[] {stmt};
    }

}
