package oracle.dbtools.raptor.liquibase.exceptions;

/**
 * Checked exception with a message that can be replaced, which getMessage returns.
 */
public class PropertyNotFoundException extends Exception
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
	
	
	public PropertyNotFoundException(String message)
	{
		super();
		this.Message=message;
		
	}
	

}
