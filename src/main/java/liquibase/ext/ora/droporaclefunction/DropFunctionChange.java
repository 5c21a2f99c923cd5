/*
 * Turns a dropOracleFunction changelog entry into exactly one DropFunctionStatement. The statement
 * gets the function name, owner and source from the inherited PL/SQL change fields. It also gets
 * the changeset id, file path and author when a changeset is attached. Rollback is declared
 * unsupported and no inverse is produced.
 */
package liquibase.ext.ora.droporaclefunction;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "dropOracleFunction", description = "Drop oracle function", priority = 1)
public class DropFunctionChange extends AbstractCommonPlSqlChange {
   @Override
   public String getConfirmationMessage() {
      // MessageFormat fills slot {0} with the name, so a function CALC_TAX yields "Function
      // CALC_TAX dropped".
      return MessageFormat.format("Function {0} dropped", this.getObjectName());
   }

   public DropFunctionChange() {
      super();
      // The type is fixed at construction instead of being read from the changelog.
      setObjectType("FUNCTION");
   }

   @Override
   protected Change[] createInverses() {
      return null;
   }

   @Override
   public SqlStatement[] generateStatements(Database database) {
      DropFunctionStatement statement = new DropFunctionStatement();
      statement.setObjectName(getObjectName());
      statement.setObjectOwner(getOwnerName());
      statement.setSource(getSource());
      // A change built outside any changeset skips this block and leaves the statement's id, file
      // and author unset.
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
