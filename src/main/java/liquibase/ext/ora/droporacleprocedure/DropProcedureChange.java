/*
 * Produces a single DropProcedureStatement for each dropOracleProcedure entry. It fills in
 * procedure name, owner and source from the inherited fields, and adds changeset id, file and
 * author when a changeset exists. No inverse change is created, and rollback is declared
 * unsupported.
 */
package liquibase.ext.ora.droporacleprocedure;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "dropOracleProcedure", description = "Drop oracle procedure", priority = 1)
public class DropProcedureChange extends AbstractCommonPlSqlChange {
   @Override
   public String getConfirmationMessage() {
      // A procedure LOAD_DATA is reported as "Procedure LOAD_DATA dropped".
      return MessageFormat.format("Procedure {0} dropped", this.getObjectName());
   }

   public DropProcedureChange() {
      super();
      // Fixes the type to PROCEDURE after the parent constructor has run.
      setObjectType("PROCEDURE");
   }

   @Override
   protected Change[] createInverses() {
      // Null signals that no automatic inverse exists.
      return null;
   }

   @Override
   public SqlStatement[] generateStatements(Database database) {
      DropProcedureStatement statement = new DropProcedureStatement();
      statement.setObjectName(getObjectName());
      statement.setObjectOwner(getOwnerName());
      statement.setSource(getSource());
      // The guard avoids a null dereference when the change is used without a changeset.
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
