// Stand-in for the script runner's exception for a parameter that is not valid
// (oracle.dbtools.raptor.newscriptrunner).
package oracle.dbtools.raptor.newscriptrunner.parameterparser.exception;

public class InvalidParameterException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidParameterException(String message) {
        super(message);
    }
}
