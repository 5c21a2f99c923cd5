/*
 * Maps a dropOracleGrant changelog entry onto a single DropGrantStatement carrying the grant name,
 * owner and source. It adds the changeset id, file and author when available. createInverses
 * returns null and supportsRollback returns false, so no rollback is offered.
 */
package liquibase.ext.ora.droporaclegrant;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "dropOracleGrant", description = "Drop oracle grant", priority = 1)
public class DropGrantChange extends AbstractCommonPlSqlChange {
   @Override
   public String getConfirmationMessage() {
      // For a grant named SEL_EMP the message reads "Grant SEL_EMP dropped".
      return MessageFormat.format("Grant {0} dropped", this.getObjectName());
   }

   public DropGrantChange() {
      super();
      // Pins the inherited object type to GRANT once, right after the parent constructor runs.
      setObjectType("GRANT");
   }

   @Override
   protected Change[] createInverses() {
      return null;
   }

   @Override
   public SqlStatement[] generateStatements(Database database) {
      DropGrantStatement statement = new DropGrantStatement();
      statement.setObjectName(getObjectName());
      statement.setObjectOwner(getOwnerName());
      statement.setSource(getSource());
      // Without an enclosing changeset the audit fields are skipped rather than dereferencing
      // null.
      if (getChangeSet() != null) {
         statement.setId(getChangeSet().getId());
         statement.setFile(getChangeSet().getFilePath());
         statement.setAuthor(getChangeSet().getAuthor());
      }
      return new SqlStatement[]{statement};
   }

   @Override
   public boolean supportsRollback(Database database) {
      return false;
   }
}
