/*
 * A JDBC executor that writes an info log line when constructed and before each statement it runs,
 * then hands every statement and its visitors unchanged to JdbcExecutor.
 */
package liquibase.executor.jvm;

import java.util.List;

import liquibase.Scope;
import liquibase.exception.DatabaseException;
import liquibase.sql.visitor.SqlVisitor;
import liquibase.statement.SqlStatement;

public class SqlClExecutor extends JdbcExecutor {

    public SqlClExecutor() {
        Scope.getCurrentScope().getLog(getClass()).info("Constructed SqlClExecutor");
    }

    /**
     * The fixed value 999 ranks this executor above any executor that reports a lower priority.
     */
    public int getPriority() {
        return 999;
    }

    @Override
    public void execute(SqlStatement action, List<SqlVisitor> sqlVisitors) throws DatabaseException {
        Scope.getCurrentScope().getLog(getClass()).info("Executed via SqlClExecutor");
        super.execute(action, sqlVisitors);
    }
}
