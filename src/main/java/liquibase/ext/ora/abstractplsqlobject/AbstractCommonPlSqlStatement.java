package liquibase.ext.ora.abstractplsqlobject;

import liquibase.ext.ora.oraclestatement.AbstractOracleStatement;

/**
 * Statement of a PL/SQL object; the source type (STRING, FILE or URL) tells a script generator
 * where the text comes from.
 */
public abstract class AbstractCommonPlSqlStatement extends AbstractOracleStatement {

	private String sourceType;

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}
}
