/*
 * Builds one DropPackageBodyStatement for a dropOraclePackageBody entry. Besides name, owner and
 * source, it forwards the object type and the replaceIfExists flag. It adds changeset id, file and
 * author when a changeset is present. Rollback is reported as unsupported.
 */
package liquibase.ext.ora.droporaclepackagebody;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "dropOraclePackageBody", description = "Drop oracle package body", priority = 1)
public class DropPackageBodyChange extends AbstractCommonPlSqlChange {

   @Override
   public String getConfirmationMessage() {
      // Example: a package PKG_ORDERS produces "Package body PKG_ORDERS dropped".
      return MessageFormat.format("Package body {0} dropped", this.getObjectName());
   }

   public DropPackageBodyChange() {
      super();
      // Setting the type here gives generateStatements the PACKAGE_BODY value it copies onto the
      // statement.
      setObjectType("PACKAGE_BODY");
   }

   @Override
   public SqlStatement[] generateStatements(Database database) {
      DropPackageBodyStatement stmt = new DropPackageBodyStatement();
      stmt.setObjectName(getObjectName());
      stmt.setObjectOwner(getOwnerName());
      stmt.setObjectType(getObjectType());
      stmt.setReplaceIfExists(getReplaceIfExists());
      stmt.setSource(getSource());
      // Skipped when the change has no changeset, leaving id, file and author unset on the
      // statement.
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
      // Returning null means no inverse change is generated.
      return null;
   }
}
