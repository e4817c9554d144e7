package nl.pelmerex.library.objects;

import java.util.HashMap;

/**
 * Result of a request that reports success and an error text per field name.
 */
public class RequestErrorsResult {

	private boolean success;
	private HashMap<String, String> errors;

	public RequestErrorsResult(boolean success, HashMap<String, String> errors) {
		this.success = success;
		this.errors = errors;
	}

	public boolean isSuccess() {
		return success;
	}

	public HashMap<String, String> getErrors() {
		return errors;
	}
}
