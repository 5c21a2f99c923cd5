/*
 * Checked exception that pairs a replaceable message with the exception behind the failure. The
 * original is kept in its own field and is not passed to super, so getCause stays null.
 */
package oracle.dbtools.raptor.liquibase.exceptions;

public class ProcessFailedException extends Exception
{

	private static final long serialVersionUID = 1L;
	String message = null;
	Exception originalException;
	
	
	@Override
	public String getMessage() {
		return message;
	}
	
	public Exception getOriginalException()
	{
		return originalException;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public ProcessFailedException(Exception e, String message)
	{
		super();
		this.message=message;
		this.originalException=e;
		
	}
	

}
