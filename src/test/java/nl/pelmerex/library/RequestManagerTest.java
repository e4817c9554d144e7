/*
 * Calls the request manager's static methods directly against the per-test server and checks the
 * parsed results against the server's seeded data: a demo account, issues, comments and
 * categories. Each test starts from a new server, so changes such as a reset password, a vote or a
 * new issue do not reach later tests. Failures surface as exceptions: a refused password hash
 * gives ForbiddenException, a port with no listener gives ConnectionException and a body that does
 * not parse gives ParseException.
 */
package nl.pelmerex.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;

import nl.pelmerex.ServerTest;
import nl.pelmerex.library.objects.Category;
import nl.pelmerex.library.objects.Comment;
import nl.pelmerex.library.objects.Issue;
import nl.pelmerex.library.objects.RequestEditSettingsResult;
import nl.pelmerex.library.objects.RequestErrorsResult;
import nl.pelmerex.library.objects.RequestLoginResult;
import nl.pelmerex.library.objects.enums.IssueStatus;
import nl.pelmerex.library.objects.enums.IssueType;
import nl.pelmerex.library.objects.exceptions.APIException;
import nl.pelmerex.library.objects.exceptions.ConnectionException;
import nl.pelmerex.library.objects.exceptions.ForbiddenException;
import nl.pelmerex.library.objects.exceptions.ParseException;

import org.junit.Test;

public class RequestManagerTest extends ServerTest {

	private String hash() throws APIException {
		// Logs in again on every call, which works because the hash stays the same across logins.
		return RequestManager.login(USER, PASSWORD).getPasswordHash();
	}

	private static Issue byId(Issue[] issues, int id) {
		for (Issue issue : issues) {
			if (issue.getId() == id) {
				return issue;
			}
		}
		// Returns null when no issue has the id.
		return null;
	}

	@Test
	public void categoriesOfTheCouncilAtThePoint() throws Exception {
		Category[] categories = RequestManager.getCategories(52.09, 5.12);
		assertEquals(6, categories.length);
		assertEquals("Verlichting", categories[1].getTitle());
		// Subtitles and subids are parallel lists, one entry per subcategory.
		assertEquals(Arrays.asList("Lamp kapot", "Te donker"), categories[1].getSubTitle());
		assertEquals(Arrays.asList(21, 22), categories[1].getSubId());
		assertTrue(categories[4].getSubId().isEmpty());
		// A point with no categories gives an empty array, not an exception.
		assertEquals(0, RequestManager.getCategories(40, 3).length);
	}

	@Test
	public void loginWithPasswordOrHashAndRefusal() throws Exception {
		RequestLoginResult result = RequestManager.login(USER, PASSWORD);
		assertTrue(result.isSuccess());
		assertEquals("demo@example.org", result.getEmailaddress());
		assertEquals("Utrecht", result.getCity());
		// The returned hash is accepted in place of the password.
		assertTrue(RequestManager.login(USER, result.getPasswordHash()).isSuccess());
		RequestLoginResult refused = RequestManager.login(USER, "wrong");
		assertFalse(refused.isSuccess());
		assertEquals("Onbekende gebruikersnaam of verkeerd wachtwoord", refused.getError());
	}

	@Test
	public void resetPasswordReplacesThePassword() throws Exception {
		assertTrue(RequestManager.resetPassword("demo@example.org").isSuccess());
		// A successful reset replaces the password, so the old one fails.
		assertFalse(RequestManager.login(USER, PASSWORD).isSuccess());
		assertFalse(RequestManager.resetPassword("nobody@example.org").isSuccess());
		assertEquals("Er is geen account met dit e-mailadres", RequestManager.resetPassword("nobody@example.org").getError());
	}

	@Test
	public void registerThenLogin() throws Exception {
		RequestErrorsResult result = RequestManager.register("anna", "anna@example.org", "geheim12", "Anna", "Dorpsstraat 2", "Utrecht", "3500 AA", "");
		assertTrue(result.isSuccess());
		assertEquals("Anna", RequestManager.login("anna", "geheim12").getName());
	}

	@Test
	public void registerReportsEachFieldError() throws Exception {
		// Every invalid field is reported at once, keyed by field name.
		RequestErrorsResult result = RequestManager.register(USER, "no-address", "kort", "", "", "", "", "");
		assertFalse(result.isSuccess());
		assertEquals("Deze gebruikersnaam is al in gebruik", result.getErrors().get("username"));
		for (String field : new String[] { "emailaddress", "password", "name", "address", "city", "zipcode" }) {
			assertNotNull(field, result.getErrors().get(field));
		}
		// The email check ignores case, so an uppercase form of the demo address still counts as
		// taken.
		assertEquals("Dit e-mailadres is al in gebruik",
				RequestManager.register("bob", "DEMO@example.org", "geheim12", "Bob", "a", "b", "c", "").getErrors().get("emailaddress"));
	}

	@Test
	public void editSettingsChangesDetailsAndPassword() throws Exception {
		RequestEditSettingsResult result = RequestManager.editSettings(USER, hash(), PASSWORD, "nieuw123", "Demo Twee", "Laan 3", "Utrecht", "3511 AB", "06");
		assertTrue(result.isSuccess());
		RequestLoginResult login = RequestManager.login(USER, "nieuw123");
		// The hash returned by the edit matches the hash from a login with the new password.
		assertEquals(result.getPasswordHash(), login.getPasswordHash());
		assertEquals("Demo Twee", login.getName());
	}

	@Test
	public void editSettingsErrorsAndForbidden() throws Exception {
		RequestEditSettingsResult result = RequestManager.editSettings(USER, hash(), "wrong", "nieuw123", "", "Laan 3", "Utrecht", "3511 AB", "");
		assertFalse(result.isSuccess());
		assertEquals("Het huidige wachtwoord klopt niet", result.getErrors().get("password_old"));
		assertNotNull(result.getErrors().get("name"));
		// A rejected edit leaves the old password working.
		assertTrue(RequestManager.login(USER, PASSWORD).isSuccess());
		try {
			// A bad hash throws ForbiddenException instead of returning field errors, even with
			// null passwords.
			RequestManager.editSettings(USER, "bad hash", null, null, "A", "B", "C", "D", "");
			fail("no ForbiddenException");
		} catch (ForbiddenException expected) {
		}
	}

	@Test
	public void issuesOfABoxOfACouncilAndOfAUser() throws Exception {
		Issue[] issues = RequestManager.getIssuesMap(52.0, 52.2, 5.0, 5.2);
		// The box from 52.0 to 52.2 and 5.0 to 5.2 holds three of the seeded issues.
		assertEquals(3, issues.length);
		Issue resolved = byId(issues, 3);
		assertEquals(IssueStatus.RESOLVED, resolved.getStatus());
		assertEquals(IssueType.PROBLEM, resolved.getType());
		assertEquals("Lamp kapot", resolved.getCategory());
		assertEquals("Demo Fietser", resolved.getName());
		Calendar date = Calendar.getInstance();
		date.setTime(resolved.getDate());
		assertEquals(2013, date.get(Calendar.YEAR));
		Issue[] amsterdam = RequestManager.getIssuesCouncil("Amsterdam");
		assertEquals(1, amsterdam.length);
		assertEquals(IssueStatus.CLOSED, amsterdam[0].getStatus());
		// The demo account has four issues, so a new one gets id 5.
		assertEquals(4, RequestManager.getIssuesUser(USER, hash()).length);
	}

	@Test(expected = ForbiddenException.class)
	public void issuesOfAUserNeedTheRightHash() throws Exception {
		RequestManager.getIssuesUser(USER, "bad hash");
	}

	@Test
	public void submitIssueWithoutPicture() throws Exception {
		assertTrue(RequestManager.submitIssue(USER, hash(), 52.1, 5.1, IssueType.IDEA, 41, "Mobiele melding", "Meer fietsenrekken graag").isSuccess());
		// The category id 41 comes back as the title of that subcategory, and no picture gives a
		// null image url.
		Issue issue = byId(RequestManager.getIssuesMap(52.09, 52.11, 5.09, 5.11), 5);
		assertEquals("Te weinig plekken", issue.getCategory());
		assertEquals(IssueType.IDEA, issue.getType());
		assertEquals(null, issue.getImageUrl());
	}

	@Test
	public void submitIssueWithPicture() throws Exception {
		File picture = writePicture(File.createTempFile("picture", ".jpg"));
		// The text has accented letters and a currency sign, which must survive the upload
		// unchanged.
		assertTrue(RequestManager.submitIssue(USER, hash(), 52.1, 5.1, IssueType.PROBLEM, 11, "Mobiele melding", "Ideeën voor café-plein: één extra rek, kost € 200", picture.getPath()).isSuccess());
		Issue issue = byId(RequestManager.getIssuesUser(USER, hash()), 5);
		assertEquals("Ideeën voor café-plein: één extra rek, kost € 200", issue.getDescription());
		// The image url points at the test server and must serve a non-empty body.
		try (InputStream in = new URL(issue.getImageUrl()).openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}
		assertNotNull(issue.getImageThumbnailUrl());
	}

	@Test
	public void submitIssueChecksCategoryAndLocation() throws Exception {
		// An unknown category id and a point outside any category area each give their own field
		// error.
		assertEquals("Kies een categorie", RequestManager.submitIssue(USER, hash(), 52.1, 5.1, IssueType.IDEA, 111, "t", "Omschrijving").getErrors().get("category_id"));
		assertNotNull(RequestManager.submitIssue(USER, hash(), 40, 3, IssueType.IDEA, 41, "t", "Omschrijving").getErrors().get("location"));
	}

	@Test
	public void commentsAndSubmittedComment() throws Exception {
		assertEquals("Nog steeds niet gerepareerd.", RequestManager.getComments(1)[0].getBody());
		assertTrue(RequestManager.submitComment(USER, hash(), 1, "Ik zag het ook").isSuccess());
		Comment[] comments = RequestManager.getComments(1);
		assertEquals(2, comments.length);
		assertEquals("Demo Fietser", comments[1].getName());
		// A comment of only a space is refused.
		assertFalse(RequestManager.submitComment(USER, hash(), 1, " ").isSuccess());
	}

	@Test
	public void oneVotePerUser() throws Exception {
		assertTrue(RequestManager.submitVote(USER, hash(), 2).isSuccess());
		// A second vote by the same user is refused, and the count of 6 includes the first vote.
		assertEquals("U heeft al op deze melding gestemd", RequestManager.submitVote(USER, hash(), 2).getError());
		assertEquals(6, byId(RequestManager.getIssuesMap(52, 52.2, 5, 5.2), 2).getVotes());
	}

	@Test
	public void unreachableServerGivesConnectionException() throws Exception {
		useUnreachableServer();
		try {
			RequestManager.login(USER, PASSWORD);
			fail("no ConnectionException");
		} catch (ConnectionException expected) {
		}
	}

	@Test(expected = ParseException.class)
	public void bodyThatDoesNotParseGivesParseException() throws Exception {
		// A plain HTTP server answers every path with the six bytes of an HTML tag.
		HttpServer html = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		html.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 6);
			exchange.getResponseBody().write("<html>".getBytes());
			exchange.close();
		});
		html.start();
		System.setProperty(RequestObject.SERVER_PROPERTY, "http://localhost:" + html.getAddress().getPort());
		try {
			RequestManager.getComments(1);
		} finally {
			html.stop(0);
		}
	}
}
