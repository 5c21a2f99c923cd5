/*
 * Converts a dropOraclePackageSpec entry into one DropPackageSpecStatement holding name, owner,
 * the replaceIfExists flag and source. It adds the changeset id, file path and author when a
 * changeset is attached. The object type set in the constructor is not copied onto the statement.
 * Rollback is unsupported.
 */
package liquibase.ext.ora.droporaclepackagespec;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "dropOraclePackageSpec", description = "Drop oracle package", priority = 1)
public class DropPackageSpecChange extends AbstractCommonPlSqlChange {

   @Override
   public String getConfirmationMessage() {
      // The label says only "Package": a spec named PKG_ORDERS gives "Package PKG_ORDERS dropped".
      return MessageFormat.format("Package {0} dropped", this.getObjectName());
   }

   public DropPackageSpecChange() {
      super();
      setObjectType("PACKAGE_SPEC");
   }


   @Override
   public SqlStatement[] generateStatements(Database database) {
      DropPackageSpecStatement statement = new DropPackageSpecStatement();
      statement.setObjectName(getObjectName());
      statement.setObjectOwner(getOwnerName());
      statement.setReplaceIfExists(getReplaceIfExists());
      statement.setSource(getSource());
      // Changeset metadata is optional, and this null check lets a standalone change still produce
      // its statement.
      if (getChangeSet() != null) {
         statement.setId(getChangeSet().getId());
         statement.setFile(getChangeSet().getFilePath());
         statement.setAuthor(getChangeSet().getAuthor());
      }
      return new SqlStatement[]{statement};
   }

   @Override
   public boolean supportsRollback(Database database) {
      // The database argument is ignored, so rollback is unavailable on every database.
      return false;
   }

   @Override
   protected Change[] createInverses() {
      return null;
   }
}
