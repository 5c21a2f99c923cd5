package liquibase.ext.ora.runoraclescript;

import liquibase.ext.ora.abstractplsqlobject.AbstractCommonPlSqlStatement;

/**
 * Statement of a script; its source type says whether the source is the text itself, a file or a
 * URL.
 */
public class RunOracleScriptStatement extends AbstractCommonPlSqlStatement {
}
