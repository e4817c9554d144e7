package nl.pelmerex.library.objects;

import java.util.HashMap;

/**
 * Result of submitting an issue, with the id the server gave it.
 */
public class RequestSubmitIssueResult extends RequestErrorsResult {

	private int issueId;

	public RequestSubmitIssueResult(boolean success, int issueId, HashMap<String, String> errors) {
		super(success, errors);
		this.issueId = issueId;
	}
}
