package oracle.dbtools.raptor.liquibase.exceptions;

/**
 * Checked exception with a settable message. No cause is kept.
 */
public class CustomSqlException extends Exception
{

	private static final long serialVersionUID = 1L;
	String Message = null;

	@Override
	public String getMessage() {
		return Message;
	}
	
	
	public void setMessage(String message) {
		Message = message;
	}
	
	
	public CustomSqlException(String message)
	{
		super();
		this.Message=message;
		
	}
	

}
