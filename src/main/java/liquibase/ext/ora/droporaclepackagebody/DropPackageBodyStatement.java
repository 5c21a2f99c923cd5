package liquibase.ext.ora.droporaclepackagebody;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of the package body drop; its change passes the object type.
 */
public class DropPackageBodyStatement extends AbstractCommonPlSqlStatement {
}
