/*
 * Defines a change that carries a PL/SQL object's identity (name, type, owner, source) into one
 * RollbackOraclePlSqlStatement. It can be built empty and filled by setters, or copied from
 * another AbstractCommonPlSqlChange. generateStatements passes on only the fields that are set,
 * along with the changeset id, file and author. It does not itself support rollback.
 */
package liquibase.ext.ora.rollback;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.ChangeMetaData;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "rollbackOraclePlSqlChange", description = "Rollback PlSql Object", priority = ChangeMetaData.PRIORITY_DEFAULT)
public class RollbackOraclePlSqlChange extends AbstractCommonPlSqlChange {

    public RollbackOraclePlSqlChange() {
        super();
    }

    /**
     * The changeset is copied first because the id, file and author below are read from it, not
     * from the given change.
     */
    public RollbackOraclePlSqlChange(AbstractCommonPlSqlChange change) {
        this.setChangeSet(change.getChangeSet());
        this.setObjectName(change.getObjectName());
        this.setObjectType(change.getObjectType());
        this.setOwnerName(change.getOwnerName());
        this.setSource(change.getSource());
        if (getChangeSet() != null) {
            setId(getChangeSet().getId());
            setFile(getChangeSet().getFilePath());
            setAuthor(getChangeSet().getAuthor());
        }
    }

    @Override
    public boolean supportsRollback(Database database) {
        return false;
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        RollbackOraclePlSqlStatement stmt = new RollbackOraclePlSqlStatement();
        // Each setter runs only for a non-null value, so when the change lacks a field the
        // statement keeps whatever it already holds.
        if (getObjectName() != null) {
            stmt.setObjectName(getObjectName());
        }
        if (getOwnerName() != null) {
            stmt.setObjectOwner(getOwnerName());
        }
        if (getObjectType() != null) {
            stmt.setObjectType(getObjectType());
        }
        if (getSource() != null) {
            stmt.setSource(getSource());
        }
        if (getChangeSet() != null) {
            stmt.setId(getChangeSet().getId());
            stmt.setFile(getChangeSet().getFilePath());
            stmt.setAuthor(getChangeSet().getAuthor());
        }
        return new SqlStatement[] {stmt};
    }

    public String getConfirmationMessage() {
        // Both arguments fill the message; for example, type TYPE_SPEC and name T1 give "Rollback
        // completed successfully for TYPE_SPEC T1".
        return MessageFormat.format("Rollback completed successfully for {0} {1}", getObjectType(), getObjectName());
    }

    protected Change[] createInverses() {
        return null;
    }

}
