package nl.pelmerex.library;

import nl.pelmerex.library.objects.Category;
import nl.pelmerex.library.objects.Comment;
import nl.pelmerex.library.objects.Issue;
import nl.pelmerex.library.objects.RequestEditSettingsResult;
import nl.pelmerex.library.objects.RequestErrorResult;
import nl.pelmerex.library.objects.RequestErrorsResult;
import nl.pelmerex.library.objects.RequestLoginResult;
import nl.pelmerex.library.objects.RequestSubmitIssueResult;
import nl.pelmerex.library.objects.enums.IssueType;
import nl.pelmerex.library.objects.exceptions.APIException;
import nl.pelmerex.library.requests.AccountEditSettings;
import nl.pelmerex.library.requests.AccountLogin;
import nl.pelmerex.library.requests.AccountRegister;
import nl.pelmerex.library.requests.AccountResetPassword;
import nl.pelmerex.library.requests.CategoriesForLocation;
import nl.pelmerex.library.requests.CommentSubmit;
import nl.pelmerex.library.requests.Comments;
import nl.pelmerex.library.requests.IssueSubmit;
import nl.pelmerex.library.requests.Issues;
import nl.pelmerex.library.requests.IssuesUser;
import nl.pelmerex.library.requests.VoteSubmit;

/**
 * All API requests that can be made.
 * 
 */
public class RequestManager {


	
	/**
	 * Get a list of all available categories, for the submission of a new
	 * issue.
	 * 
	 * @param latitude
	 *            Latitude of the desired issue location
	 * @param longitude
	 *            Longitude of the desired issue location
	 * @return a list of {@link Category}
	 * @throws APIException
	 * @see Category
	 */
	public static Category[] getCategories(double latitude, double longitude)
			throws APIException {
		// Every method here runs the same three steps: build a request object, call makeRequest
		// for the raw response string, then parse it on that same object. Nothing catches
		// APIException, so it reaches the caller.
		CategoriesForLocation requestObject = new CategoriesForLocation(latitude, longitude);

		String responseString = requestObject.makeRequest();

		return requestObject.parse(responseString);
	}
	
	/**
	 * Request a password reset for the given email address.
	 * 
	 * @param emailaddress
	 *            Email address
	 * @return the request result
	 * @throws APIException 
	 */
	public static RequestErrorResult resetPassword(String emailaddress) throws APIException {
		// A reset reports only a single error result. The email address is the only input.
		AccountResetPassword requestObject = new AccountResetPassword(emailaddress);

		String responseString = requestObject.makeRequest();

		return requestObject.parse(responseString);
	}
	

	/**
	 * Login using the given credentials.
	 * 
	 * @param username
	 *            Username
	 * @param password
	 *            Password
	 * @return the login result
	 * @throws APIException
	 * @see RequestLoginResult
	 */
	public static RequestLoginResult login(String username, String password)
			throws APIException {
		AccountLogin requestObject = new AccountLogin(username, password);

		String responseString = requestObject.makeRequest();

		return requestObject.parse(responseString);
	}
	
	/**
	 * Creates a new user with the given credentials.
	 * 
	 * @param username
	 *            Username
	 * @param emailaddress
	 *            Email address
	 * @param password
	 *            Password
	 * @param name
	 *            Name
	 * @param address
	 *            Address
	 * @param city
	 *            City
	 * @param zipcode
	 *            Zipcode
	 * @param phone
	 *            Phone number
	 * @return the registration result
	 * @throws APIException 
	 */
	public static RequestErrorsResult register(String username, String emailaddress, String password, String name, String address, String city, String zipcode, String phone) throws APIException {
		// All eight arguments are Strings, so a swapped pair still compiles. The order must match
		// the AccountRegister constructor exactly.
		AccountRegister requestObject = new AccountRegister(username, emailaddress, password, name, address, city, zipcode, phone);

		String responseString = requestObject.makeRequest();

		return requestObject.parse(responseString);
	}
	
	/**
	 * Changes account settings with the given credentials.
	 * 
	 * @param username
	 *            Username
	 * @param passwordHash
	 *            Password Hash
	 * @param passwordOld
	 *            Password Old
	 * @param passwordNew
	 *            Password New
	 * @param name
	 *            Name
	 * @param address
	 *            Address
	 * @param city
	 *            City
	 * @param zipcode
	 *            Zipcode
	 * @param phone
	 *            Phone number
	 * @return the edit settings result
	 * @throws APIException 
	 */
	public static RequestEditSettingsResult editSettings(String username, String passwordHash,String passwordOld, String passwordNew, String name, String address, String city, String zipcode, String phone) throws APIException {
		// This takes the stored password hash together with the old and new plain passwords. The
		// order must match the AccountEditSettings constructor, because all nine arguments are
		// Strings.
		AccountEditSettings requestObject = new AccountEditSettings(username, passwordHash,passwordOld, passwordNew, name, address, city, zipcode, phone);

		String responseString = requestObject.makeRequest();

		return requestObject.parse(responseString);
	}

	/**
	 * Get a list of issues for the given rectangle.
	 * 
	 * @param minLatitude
	 *            The minimum latitude coordinate of the rectangle
	 * @param maxLatitude
	 *            The maximum latitude coordinate of the rectangle
	 * @param minLongitude
	 *            The minimum longitude coordinate of the rectangle
	 * @param maxLongitude
	 *            The maximum longitude coordinate of the rectangle
	 * @return a list of {@link Issue}
	 * @throws APIException
	 * @see Issue
	 */
	public static Issue[] getIssuesMap(double minLatitude, double maxLatitude,
			double minLongitude, double maxLongitude) throws APIException {
		// The order is min and max latitude, then min and max longitude, not one corner pair after
		// another. Swapping two of them asks for a different rectangle.
		Issues requestObject = new Issues(minLatitude, maxLatitude, minLongitude,
				maxLongitude);

		String responseString = requestObject.makeRequest();

		return requestObject.parse(responseString);
	}
	
	/**
	 * Get a list of issues for the given council.
	 * 
	 * @param council
	 * 			  The council for the issues to be received for.
	 * 
	 * @return a list of {@link Issue}
	 * @throws APIException
	 * @see Issue
	 */
	public static Issue[] getIssuesCouncil(String council) throws APIException {
		// The same Issues request type is built from a council instead of a rectangle, so both
		// lookups share one parse.
		Issues requestObject = new Issues(council);

		String responseString = requestObject.makeRequest();

		return requestObject.parse(responseString);
	}

	
	/**
	 * Get all issues of the given user. The users credentials are used to do
	 * a signed request.
	 * 
	 * @param username
	 *            The username of the user
	 * @param passwordHash
	 *            The hashed password of the user
	 * @return a list of {@link Issue}
	 * @throws APIException
	 * @see Issue
	 */
	public static Issue[] getIssuesUser(String username, String passwordHash)
			throws APIException {

		// This call takes the password hash, not the plain password that login and register take.
		IssuesUser requestObject = new IssuesUser(username, passwordHash);

		String responseString = requestObject.makeRequest();

		return requestObject.parse(responseString);
	}

	/**
	 * Submit a new issue.
	 * 
	 * @param username
	 *            The username of the user that submits this issue
	 * @param passwordHash
	 *            The hashed password of the user that submits this issue
	 * @param latitude
	 *            The latitude of the issue location
	 * @param longitude
	 *            The longitude of the issue location
	 * @param type
	 *            The issue type
	 * @param categoryId
	 *            The category id
	 * @param title
	 *            The issue title
	 * @param description
	 *            The issue description
	 * @return the submission result
	 * @throws APIException
	 * @see RequestSubmitIssueResult
	 */
	public static RequestSubmitIssueResult submitIssue(String username,
			String passwordHash, double latitude, double longitude,
			IssueType type, int categoryId, String title, String description)
			throws APIException {

		// Same as the overload below but without an image path.
		IssueSubmit requestObject = new IssueSubmit(username, passwordHash,
				latitude, longitude, type, categoryId, title,
				description);

		String responseString = requestObject.makeRequest();

		return requestObject.parse(responseString);
	}

	/**
	 * Submit a new issue.
	 * 
	 * @param username
	 *            The username of the user that submits this issue
	 * @param passwordHash
	 *            The hashed password of the user that submits this issue
	 * @param latitude
	 *            The latitude of the issue location
	 * @param longitude
	 *            The longitude of the issue location
	 * @param type
	 *            The issue type
	 * @param categoryId
	 *            The category id
	 * @param title
	 *            The issue title
	 * @param description
	 *            The issue description
	 * @param imagePath
	 *            The path of the image file
	 * @return the submission result
	 * @throws APIException
	 * @see RequestSubmitIssueResult
	 */
	public static RequestSubmitIssueResult submitIssue(String username,
			String passwordHash, double latitude, double longitude,
			IssueType type, int categoryId, String title, String description,
			String imagePath) throws APIException {

		// Both submitIssue overloads return the same result type, whether or not an image path is
		// given.
		IssueSubmit requestObject = new IssueSubmit(username, passwordHash,
				latitude, longitude, type, categoryId, title,
				description, imagePath);

		String responseString = requestObject.makeRequest();
		return requestObject.parse(responseString);
	}

	/**
	 * Get all comments for the given issue id.
	 * 
	 * @param issueId
	 *            The id of the related issue
	 * @return a list of {@link Comment}
	 * @throws APIException
	 * @see Comment
	 */
	public static Comment[] getComments(int issueId) throws APIException {

		// Comments are fetched by issue id alone, with no credentials.
		Comments requestObject = new Comments(issueId);

		String responseString = requestObject.makeRequest();

		return requestObject.parse(responseString);
	}

	/**
	 * Submit a new comment with the given username and password
	 * 
	 * @param username
	 *            The username of the user that submits this comment
	 * @param passwordHash
	 *            The hashed password of the user that submits this comment
	 * @param issueId
	 *            The id of the related issue
	 * @param body
	 *            The comment body
	 * @return the submission result
	 * @throws APIException
	 * @see RequestErrorResult
	 */
	public static RequestErrorResult submitComment(String username, String passwordHash, int issueId, String body)
			throws APIException {

		// The username and password hash identify the author of the comment.
		CommentSubmit requestObject = new CommentSubmit(username,
				passwordHash, issueId, body);

		String responseString = requestObject.makeRequest();

		return requestObject.parse(responseString);
	}

	/**
	 * Submit a new vote
	 * 
	 * @param username
	 *            The username of the user that submits this vote
	 * @param passwordHash
	 *            The hashed password of the user that submits this vote
	 * @param issueId
	 *            The id of the related issue
	 * @return the submission result
	 * @throws APIException
	 * @see RequestErrorResult
	 */
	public static RequestErrorResult submitVote(String username, String passwordHash, int issueId) throws APIException {

		// A vote carries only the user credentials and the issue id, with no body.
		VoteSubmit requestObject = new VoteSubmit(username,
				passwordHash, issueId);

		String responseString = requestObject.makeRequest();

		return requestObject.parse(responseString);
	}
}
