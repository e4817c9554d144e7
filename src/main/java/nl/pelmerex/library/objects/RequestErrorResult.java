package nl.pelmerex.library.objects;

/**
 * Result of a request that reports success and, on failure, one error text.
 */
public class RequestErrorResult {

	private boolean success;
	private String error;

	public RequestErrorResult(boolean success, String error) {
		this.success = success;
		this.error = error;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getError() {
		return error;
	}
}
