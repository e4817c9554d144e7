package nl.pelmerex.library.objects.exceptions;

/**
 * APIException extends from {@link Exception}.
 * 
 */
public class APIException extends Exception {

	/**
	 * All RequestManager methods declare this as their only checked exception.
	 */
	private static final long serialVersionUID = 1L;

}
