package liquibase.ext.ora.abstractplsqlobject;

import liquibase.change.AbstractChange;
import liquibase.change.DatabaseChangeProperty;
import liquibase.changelog.ChangeSet;
import liquibase.statement.SqlStatement;

/**
 * Base of the PL/SQL changes. Its properties are the attributes of the change tag plus the source
 * child element; id, author and file belong to the change set and are no change properties.
 */
public abstract class AbstractCommonPlSqlChange extends AbstractChange {

	private String objectName;
	private String objectType;
	private String ownerName;
	private String sourceType;
	private Boolean replaceIfExists;
	private String source;
	private String id;
	private String author;
	private String file;

	/**
	 * Takes over the change set's id, author and file, so a change read from a changelog finds
	 * its row in the action log.
	 */
	@Override
	public void setChangeSet(ChangeSet changeSet) {
		super.setChangeSet(changeSet);
		if (changeSet != null) {
			setId(changeSet.getId());
			setAuthor(changeSet.getAuthor());
			setFile(changeSet.getFilePath());
		}
	}

	/**
	 * The statement of a create change: this change's object, owner, replace flag and source, and
	 * its change set's id, file and author.
	 */
	protected SqlStatement[] fill(AbstractCommonPlSqlStatement statement) {
		statement.setObjectName(getObjectName());
		statement.setObjectOwner(getOwnerName());
		statement.setReplaceIfExists(getReplaceIfExists());
		statement.setSource(getSource());
		statement.setId(getId());
		statement.setFile(getFile());
		statement.setAuthor(getAuthor());
		return new SqlStatement[] { statement };
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public Boolean getReplaceIfExists() {
		return replaceIfExists;
	}

	public void setReplaceIfExists(Boolean replaceIfExists) {
		this.replaceIfExists = replaceIfExists;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	@DatabaseChangeProperty(isChangeProperty = false)
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@DatabaseChangeProperty(isChangeProperty = false)
	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	@DatabaseChangeProperty(isChangeProperty = false)
	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}
}
