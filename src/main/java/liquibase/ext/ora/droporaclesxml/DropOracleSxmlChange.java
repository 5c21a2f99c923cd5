/*
 * Turns a dropSxmlObject entry into one DropOracleSxmlStatement. No object type is fixed here; the
 * type, together with name, owner and source, is copied from whatever the inherited Sxml change
 * holds. The changeset id, file and author are added when present. Rollback is declared
 * unsupported.
 */
package liquibase.ext.ora.droporaclesxml;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "dropSxmlObject", description = "Drop Oracle Sxml Object", priority = 1)
public class DropOracleSxmlChange extends AbstractCommonSxmlChange {

   @Override
   public String getConfirmationMessage() {
      // Both type and name are substituted, so type TABLE with name EMP gives "TABLE EMP dropped
      // successfully".
      return MessageFormat.format("{0} {1} dropped successfully", getObjectType(), getObjectName());
   }

   @Override
   public SqlStatement[] generateStatements(Database database) {
      DropOracleSxmlStatement stmt = new DropOracleSxmlStatement();
      stmt.setObjectName(getObjectName());
      stmt.setObjectOwner(getOwnerName());
      // The type is forwarded as configured, so one change class serves any object type the
      // statement accepts.
      stmt.setObjectType(getObjectType());
      stmt.setSource(getSource());
      // Without an attached changeset the id, file and author stay unset.
      if (getChangeSet() != null) {
         stmt.setId(getChangeSet().getId());
         stmt.setFile(getChangeSet().getFilePath());
         stmt.setAuthor(getChangeSet().getAuthor());
      }
      return new SqlStatement[]{stmt};
   }

   @Override
   public boolean supportsRollback(Database database) {
      return false;
   }

   @Override
   protected Change[] createInverses() {
      return null;
   }

}
