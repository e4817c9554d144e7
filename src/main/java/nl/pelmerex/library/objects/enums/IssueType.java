package nl.pelmerex.library.objects.enums;

/**
 * The type of an issue.
 */
public enum IssueType {

	/**
	 * Util.valueOfIssueType matches these names ignoring case, with PROBLEM as the fallback.
	 */
	PROBLEM,
	IDEA;

}
