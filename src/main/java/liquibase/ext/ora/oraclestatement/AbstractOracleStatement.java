package liquibase.ext.ora.oraclestatement;

import liquibase.statement.AbstractSqlStatement;

import oracle.dbtools.raptor.scriptrunner.commands.liquibase.LiquibaseActions;

/**
 * Base of every Oracle statement: the object it acts on, its source, and the id, author and file of
 * its change set, which key its row in the action log.
 */
public abstract class AbstractOracleStatement extends AbstractSqlStatement {

	private String id;
	private String author;
	private String file;
	private String objectName;
	private String objectOwner;
	private String objectType;
	private String source;
	/**
	 * Boxed, so it stays null until set; callers that unbox it must check for that.
	 */
	private Boolean replaceIfExists;
	// On by default: OracleDatabaseV2 logs the action only for statements it runs through the
	// script runner.
	private boolean useScriptRunner = true;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	/**
	 * Reads the same field that setObjectOwner writes.
	 */
	public String getOwnerName() {
		return objectOwner;
	}

	public void setObjectOwner(String objectOwner) {
		this.objectOwner = objectOwner;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public Boolean getReplaceIfExists() {
		return replaceIfExists;
	}

	public void setReplaceIfExists(Boolean replaceIfExists) {
		this.replaceIfExists = replaceIfExists;
	}

	/**
	 * The emit_schema parameter of the current run, as text; "true" keeps the owner prefixes in
	 * the generated SQL.
	 */
	public String getEmitSchema() {
		// Read on every call, so it follows the parameter of the run in progress, not the value at
		// construction.
		return LiquibaseActions.getLbParameter("emit_schema");
	}

	public boolean useScriptRunner() {
		return useScriptRunner;
	}

	public void setUseScriptRunner(boolean useScriptRunner) {
		this.useScriptRunner = useScriptRunner;
	}
}
