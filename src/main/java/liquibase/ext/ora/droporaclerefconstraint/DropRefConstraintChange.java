/*
 * Creates one DropRefConstraintStatement for a dropOracleRefConstraint entry. The statement
 * carries the constraint name, owner and source. The changeset id, file and author are added when
 * a changeset is attached. The constructor fixes the type to REFCONSTRAINT, and rollback is
 * unsupported with no inverse.
 */
package liquibase.ext.ora.droporaclerefconstraint;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "dropOracleRefConstraint", description = "Drop oracle Ref Constraint", priority = 1)
public class DropRefConstraintChange extends AbstractCommonPlSqlChange {
   @Override
   public String getConfirmationMessage() {
      // For constraint FK_EMP_DEPT the message is "Ref Constraint FK_EMP_DEPT dropped".
      return MessageFormat.format("Ref Constraint {0} dropped", this.getObjectName());
   }

   @Override
   public boolean supportsRollback(Database database) {
      return false;
   }

   @Override
   public SqlStatement[] generateStatements(Database database) {
      DropRefConstraintStatement statement = new DropRefConstraintStatement();
      statement.setObjectName(getObjectName());
      statement.setObjectOwner(getOwnerName());
      statement.setSource(getSource());
      // A change with no changeset still yields its statement, just without id, file and author.
      if (getChangeSet() != null) {
         statement.setId(getChangeSet().getId());
         statement.setFile(getChangeSet().getFilePath());
         statement.setAuthor(getChangeSet().getAuthor());
      }
      return new SqlStatement[]{statement};
   }

   public DropRefConstraintChange() {
      super();
      // The type string REFCONSTRAINT has no separator, unlike PUBLIC_SYNONYM or PACKAGE_BODY.
      setObjectType("REFCONSTRAINT");
   }

   @Override
   protected Change[] createInverses() {
      // Null means Liquibase gets no generated inverse for this change.
      return null;
   }
}
