// Stand-in for the script-runner host's APEX exception InvalidParameterException.
package oracle.dbtools.raptor.newscriptrunner.apex;

public class InvalidParameterException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidParameterException(String message) {
        super(message);
    }
}
