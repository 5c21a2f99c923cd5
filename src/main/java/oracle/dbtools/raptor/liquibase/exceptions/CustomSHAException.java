package oracle.dbtools.raptor.liquibase.exceptions;

/**
 * Checked exception whose message lives in its own field and can be replaced after it is thrown.
 */
public class CustomSHAException extends Exception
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
	
	
	public CustomSHAException(String message)
	{
		super();
		this.Message=message;
		
	}
	

}
