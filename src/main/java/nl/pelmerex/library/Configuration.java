package nl.pelmerex.library;

/**
 * Configuration of the library.
 * 
 */
public class Configuration {

	/* API configuration */
	/**
	 * Base url
	 */
	protected static final String BASE_HTTP = "http://reports.bikeclub.example";
	/**
	 * Base SSL url
	 */
	protected static final String BASE_HTTPS = "https://reports.bikeclub.example";

    /**
     * Host of the live environment
     */
    protected static final String BASE_LIVE = "reports.bikeclub.example";

    /**
     * Host of the staging environment
     */
    protected static final String BASE_STAGING = "testreports.bikeclub.example";

    /**
     * Host of a custom environment
     */
    protected static final String BASE_CUSTOM = "192.168.0.178";

	/**
	 * User login.
	 */
	public static final String API_ACCOUNT_LOGIN = BASE_HTTPS
			+ "/api.php/json/login";
	
	/**
	 * User registration.
	 */
	public static final String API_ACCOUNT_REGISTER = BASE_HTTPS
			+ "/api.php/json/register";
	
	/**
	 * Edit Settings.
	 */
	public static final String API_ACCOUNT_EDIT_SETTINGS = BASE_HTTPS
			+ "/api.php/json/editSettings";
	
	/**
	 * Reset password.
	 */
	public static final String API_ACCOUNT_RESET_PASSWORD = BASE_HTTPS
			+ "/api.php/json/resetPassword";

	/**
	 * Get issues.
	 */
	public static final String API_ISSUES = BASE_HTTP
			+ "/api.php/json/issues";
	
	
	/**
	 * Get issues of a user.
	 */
	public static final String API_ISSUES_USER = BASE_HTTPS
			+ "/api.php/json/myIssues";
	
	/**
	 * Submit a new issue.
	 */
	public static final String API_ISSUE_SUBMIT = BASE_HTTPS
			+ "/api.php/json/issueSubmit";

	/**
	 * Get categories.
	 */
	public static final String API_CATEGORIES = BASE_HTTPS
			+ "/api.php/json/categories";

	/**
	 * Get comments.
	 */
	public static final String API_COMMENTS = BASE_HTTP
			+ "/api.php/json/comments";

	/**
	 * Submit a new comment.
	 */
	public static final String API_COMMENT_SUBMIT = BASE_HTTPS
			+ "/api.php/json/commentSubmit";

	/**
	 * Submit a new vote.
	 */
	public static final String API_VOTE_SUBMIT = BASE_HTTPS
			+ "/api.php/json/voteSubmit";
	
	/**
	 * Snap location
	 */
	public static final String API_SNAPLOCATION = BASE_HTTP
			+ "/api/snapLocation?";

	/* Miscellaneous configuration */

	/**
	 * Default issue title for a new issue.
	 */
	public static final String NEW_ISSUE_TITLE = "Mobiele melding";

}
