/*
 * Translates a dropOraclePublicSynonym entry into exactly one DropPublicSynonymStatement. The
 * statement holds the synonym name, owner and source, plus the changeset id, file path and author
 * when a changeset is attached. Rollback is reported as unsupported and no inverse is built.
 */
package liquibase.ext.ora.droporaclepublicsynonym;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.statement.SqlStatement;

@DatabaseChange(name = "dropOraclePublicSynonym", description = "Drop oracle public synonym", priority = 1)
public class DropPublicSynonymChange extends AbstractCommonPlSqlChange {
   @Override
   public String getConfirmationMessage() {
      // MessageFormat substitutes the name: synonym EMP_V becomes "Public Synonym EMP_V dropped".
      return MessageFormat.format("Public Synonym {0} dropped", this.getObjectName());
   }

   public DropPublicSynonymChange() {
      super();
      // The constant uses an underscore, PUBLIC_SYNONYM, and is set once after super().
      setObjectType("PUBLIC_SYNONYM");
   }

   @Override
   protected Change[] createInverses() {
      return null;
   }

   @Override
   public SqlStatement[] generateStatements(Database database) {
      DropPublicSynonymStatement statement = new DropPublicSynonymStatement();
      statement.setObjectName(getObjectName());
      statement.setObjectOwner(getOwnerName());
      statement.setSource(getSource());
      // These three fields stay unset when no changeset owns this change.
      if (getChangeSet() != null) {
         statement.setId(getChangeSet().getId());
         statement.setFile(getChangeSet().getFilePath());
         statement.setAuthor(getChangeSet().getAuthor());
      }
      return new SqlStatement[]{statement};
   }

   @Override
   public boolean supportsRollback(Database database) {
      // The answer is false regardless of which database is passed.
      return false;
   }
}
