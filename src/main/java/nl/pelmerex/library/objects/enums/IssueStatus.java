package nl.pelmerex.library.objects.enums;

/**
 * The status of an issue.
 */
public enum IssueStatus {

	/**
	 * Util.valueOfIssueStatus matches these names ignoring case, with UNKNOWN as the fallback.
	 */
	RESOLVED,
	CLOSED,
	UNKNOWN;

}
