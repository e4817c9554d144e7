package nl.pelmerex.library.objects.exceptions;

/**
 * ConnectionException extends from {@link APIException}.
 * 
 */
public class ConnectionException extends APIException {

	/**
	 * This is a subclass of APIException, so catching APIException also catches it.
	 */
	private static final long serialVersionUID = 1L;

}
