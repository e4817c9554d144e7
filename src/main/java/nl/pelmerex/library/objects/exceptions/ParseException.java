package nl.pelmerex.library.objects.exceptions;

/**
 * ParseException extends from {@link APIException}.
 * 
 */
public class ParseException extends APIException {

	/**
	 * This is a subclass of APIException, so catching APIException also catches it.
	 */
	private static final long serialVersionUID = 1L;

}
