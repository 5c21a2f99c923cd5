package liquibase.changelog.visitor;

import java.util.Set;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.filter.ChangeSetFilterResult;
import liquibase.database.Database;
import liquibase.database.ext.OracleDatabaseV2;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.exception.LiquibaseException;
import liquibase.exception.PreconditionErrorException;
import liquibase.exception.PreconditionFailedException;
import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlChange;
import liquibase.ext.ora.abstractsxmlobject.AbstractCommonSxmlChange;
import liquibase.precondition.core.PreconditionContainer;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;

import oracle.dbtools.raptor.liquibase.exceptions.ProcessFailedException;
import oracle.dbtools.raptor.liquibase.logging.LogTableManager;
import oracle.dbtools.raptor.liquibase.utils.QueryUtils;

/**
 * Pre-pass of an update: a change set about to run whose preconditions will mark it ran without
 * deploying anything gets a "--skipped" action row for its Oracle object changes, so its rollback
 * only removes that row instead of dropping an object it never created.
 */
public class OracleSkippedChangeVisitor implements ChangeSetVisitor {

    private static final String SKIPPED = "--skipped";
    private final String deploymentId;

    public OracleSkippedChangeVisitor(String deploymentId) {
        this.deploymentId = deploymentId;
    }

    @Override
    public Direction getDirection() {
        return Direction.FORWARD;
    }

    /**
     * Only OracleDatabaseV2 keeps an action log; any other database is left as it is.
     */
    @Override
    public void visit(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database,
            Set<ChangeSetFilterResult> filterResults) throws LiquibaseException {
        if (!(database instanceof OracleDatabaseV2) || !willBeMarkedRan(changeSet, databaseChangeLog, database)) {
            return;
        }
        for (Change change : changeSet.getChanges()) {
            if (change instanceof AbstractCommonSxmlChange || change instanceof AbstractCommonPlSqlChange) {
                SqlStatement logstmt = LogTableManager.logAction(changeSet.getId(), changeSet.getAuthor(),
                        changeSet.getFilePath(), SKIPPED, SKIPPED, database);
                try {
                    QueryUtils.runSqlReturnResult(SqlGeneratorFactory.getInstance().generateSql(logstmt, database)[0].toSql(),
                            ((JdbcConnection) database.getConnection()).getUnderlyingConnection());
                } catch (ProcessFailedException e) {
                    throw new DatabaseException(e.getOriginalException());
                }
                Scope.getCurrentScope().getLog(getClass()).info("Deployment " + deploymentId + " marked "
                        + changeSet.getFilePath() + "::" + changeSet.getId() + "::" + changeSet.getAuthor() + " " + SKIPPED);
                return;
            }
        }
    }

    private boolean willBeMarkedRan(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database) {
        PreconditionContainer preconditions = changeSet.getPreconditions();
        if (preconditions == null) {
            return false;
        }
        try {
            preconditions.check(database, databaseChangeLog, changeSet, null);
            return false;
        } catch (PreconditionFailedException e) {
            return preconditions.getOnFail() == PreconditionContainer.FailOption.MARK_RAN;
        } catch (PreconditionErrorException e) {
            return preconditions.getOnError() == PreconditionContainer.ErrorOption.MARK_RAN;
        }
    }
}
