/*
 * Builds a single DropTriggerStatement for each dropOracleTrigger entry. It copies the trigger
 * name, owner and source from the inherited fields, and adds changeset id, file path and author
 * when a changeset is attached. createInverses returns null and rollback is reported as
 * unsupported.
 */
package liquibase.ext.ora.droporacletrigger;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "dropOracleTrigger", description = "Drop oracle trigger", priority = 1)
public class DropTriggerChange extends AbstractCommonPlSqlChange {
   @Override
   public String getConfirmationMessage() {
      // A trigger TRG_AUDIT is confirmed as "Trigger TRG_AUDIT dropped".
      return MessageFormat.format("Trigger {0} dropped", this.getObjectName());
   }

   public DropTriggerChange() {
      super();
      // Sets the inherited object type to TRIGGER right after construction.
      setObjectType("TRIGGER");
   }

   @Override
   protected Change[] createInverses() {
      return null;
   }

   @Override
   public SqlStatement[] generateStatements(Database database) {
      DropTriggerStatement statement = new DropTriggerStatement();
      statement.setObjectName(getObjectName());
      statement.setObjectOwner(getOwnerName());
      statement.setSource(getSource());
      // Guarded so a changeset-less change still produces a statement, just without id, file and
      // author.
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
