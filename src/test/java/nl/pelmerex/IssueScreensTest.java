/*
 * Drives the My issues tab, the issue screen and the picture screen in Robolectric against the
 * reports server from ServerTest, checking what they show and what they send. Issues come from the
 * server through seedIssue, so their ids, votes and comments are the server's. Tests switch to
 * useUnreachableServer or useSilentServer to reach error paths, and one sets the server system
 * property back by hand to use the real server again.
 */
package nl.pelmerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import nl.pelmerex.fietsersbond.R;
import nl.pelmerex.library.RequestManager;
import nl.pelmerex.library.objects.Issue;
import nl.pelmerex.library.objects.enums.IssueType;
import nl.pelmerex.utils.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class IssueScreensTest extends ServerTest {

	/**
	 * Looks the issue up by id among those getIssuesMap returns for these fixed arguments and
	 * fails the test when none matches; each call fetches anew, so it also reads the server's
	 * current state.
	 */
	private static Issue seedIssue(int id) throws Exception {
		for (Issue issue : RequestManager.getIssuesMap(50, 54, 3, 8)) {
			if (issue.getId() == id) {
				return issue;
			}
		}
		throw new AssertionError("no issue " + id);
	}

	/**
	 * The issue goes in as the parcelable extra named issue, and setup runs the activity through
	 * create, start and resume.
	 */
	private static IssueActivity open(Issue issue) {
		return Robolectric.buildActivity(IssueActivity.class, new Intent().putExtra("issue", issue)).setup().get();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static boolean shown(View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	// My issues ************************************************************************************

	@Test
	public void myIssuesListsTheUsersIssuesAndOpensOne() throws Exception {
		MyIssuesTab tab = Robolectric.buildActivity(MyIssuesTab.class).setup().get();
		assertTrue(shown(tab.findViewById(R.id.myIssuesLogin)));
		logIn();
		// A new tab is built because the first one was created while no user was logged in.
		tab = Robolectric.buildActivity(MyIssuesTab.class).setup().get();
		ListView list = tab.getListView();
		waitFor(() -> list.getAdapter() != null);
		assertEquals(4, list.getAdapter().getCount());
		// Row 1 is the second of the four issues listed for the logged-in user; clicking it below
		// must start IssueActivity with issue 2.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Graag een overdekte fietsenstalling bij het station.", text(row.findViewById(R.id.myIssuesDescription)));
		assertEquals(R.drawable.icon_idea, shadowOf(((ImageView) row.findViewById(R.id.myIssuesImage)).getDrawable()).getCreatedFromResId());
		assertFalse(shown(tab.findViewById(R.id.myIssuesLogin)));
		shadowOf(list).performItemClick(1);
		Intent intent = shadowOf(tab).getNextStartedActivity();
		assertEquals(IssueActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, ((Issue) intent.getParcelableExtra("issue")).getId());
	}

	@Test
	public void myIssuesEmptyErrorAndOutdatedLogin() throws Exception {
		// A new account with no issues is logged in by storing its username and the hash login
		// returns, and the tab must then show its empty view.
		RequestManager.register("anna", "anna@example.org", "geheim12", "Anna", "Dorpsstraat 2", "Utrecht", "3500 AA", "");
		UserInfo userInfo = UserInfo.getUserInfo(RuntimeEnvironment.getApplication());
		userInfo.storeUsername("anna");
		userInfo.storePasswordHash(RequestManager.login("anna", "geheim12").getPasswordHash());
		MyIssuesTab empty = Robolectric.buildActivity(MyIssuesTab.class).setup().get();
		waitFor(() -> shown(empty.findViewById(R.id.myIssuesEmpty)));

		useUnreachableServer();
		MyIssuesTab error = Robolectric.buildActivity(MyIssuesTab.class).setup().get();
		waitFor(() -> shown(error.findViewById(R.id.myIssuesError)));

		// The real server is restored through the property RequestObject.serverUrl reads; a wrong
		// stored hash must then bring the outdated-account dialog and the login view, and leave no
		// user stored.
		System.setProperty(nl.pelmerex.library.RequestObject.SERVER_PROPERTY, server.getUrl());
		userInfo.storePasswordHash("outdated");
		MyIssuesTab outdated = Robolectric.buildActivity(MyIssuesTab.class).setup().get();
		assertTrue(waitForDialog().contains(outdated.getString(R.string.account_outdated_dialog_text)));
		assertTrue(shown(outdated.findViewById(R.id.myIssuesLogin)));
		assertFalse(userInfo.isUser());
	}

	// Issue screen *********************************************************************************

	@Test
	public void issueScreenShowsTheIssueAndItsComments() throws Exception {
		// Issue 1's date must appear as dd-MM-yyyy, and with no image the screen has no thumbnail
		// view at all.
		IssueActivity activity = open(seedIssue(1));
		assertEquals("Gat in het wegdek", text(activity.findViewById(R.id.issueCategory)));
		assertEquals("Gemeld", text(activity.findViewById(R.id.issueStatus)));
		assertEquals("Demo Fietser", text(activity.findViewById(R.id.issueName)));
		assertEquals("04-03-2013", text(activity.findViewById(R.id.issueDate)));
		assertEquals("Aantal stemmen: 2", text(activity.findViewById(R.id.issueVoteCount)));
		assertEquals(R.drawable.icon_problem, shadowOf(((ImageView) activity.findViewById(R.id.issueStatusImage)).getDrawable()).getCreatedFromResId());
		assertNull(activity.findViewById(R.id.issuePhotoThumbnail));
		// The layout must reach two children, whose texts are the author with a colon and the body
		// ending in a newline.
		waitFor(() -> ((android.view.ViewGroup) activity.findViewById(R.id.issueCommentsLayout)).getChildCount() == 2);
		List<String> comments = shownTexts(activity.findViewById(R.id.issueCommentsLayout));
		assertEquals("Demo Fietser:", comments.get(0));
		assertEquals("Nog steeds niet gerepareerd.\n", comments.get(1));
	}

	@Test
	public void issueScreenComesBackFromAParceledState() throws Exception {
		Intent intent = new Intent().putExtra("issue", seedIssue(1));
		ActivityController<IssueActivity> controller = Robolectric.buildActivity(IssueActivity.class, intent).setup();
		waitFor(() -> ((android.view.ViewGroup) controller.get().findViewById(R.id.issueCommentsLayout)).getChildCount() == 2);
		// Rebuilt with the same intent from the first activity's parcelled state, it must show the
		// same comment texts.
		IssueActivity recreated = Robolectric.buildActivity(IssueActivity.class, intent).setup(parceledState(controller)).get();
		assertEquals(shownTexts(controller.get().findViewById(R.id.issueCommentsLayout)),
				shownTexts(recreated.findViewById(R.id.issueCommentsLayout)));
	}

	@Test
	public void resolvedIssueNoCommentsAndCommentsError() throws Exception {
		IssueActivity resolved = open(seedIssue(3));
		assertEquals(R.drawable.icon_resolved, shadowOf(((ImageView) resolved.findViewById(R.id.issueStatusImage)).getDrawable()).getCreatedFromResId());
		waitFor(() -> shownTexts(resolved.findViewById(R.id.issueCommentsLayout)).contains(resolved.getString(R.string.issue_comments_no_comments)));
		// Issue 1 is fetched before the server is made unreachable, so only the comments load
		// fails and the comments error must show.
		Issue issue = seedIssue(1);
		useUnreachableServer();
		IssueActivity failed = open(issue);
		waitFor(() -> shownTexts(failed.findViewById(R.id.issueCommentsLayout)).contains(failed.getString(R.string.issue_comments_error)));
	}

	@Test
	public void pictureThumbnailOpensThePictureScreen() throws Exception {
		logIn();
		File file = writePicture(File.createTempFile("picture", ".jpg"));
		UserInfo userInfo = UserInfo.getUserInfo(RuntimeEnvironment.getApplication());
		RequestManager.submitIssue(USER, userInfo.getPasswordHash(), 52.1, 5.1, IssueType.PROBLEM, 11, "Mobiele melding", "Gat met foto", file.getPath());
		// The issue just submitted with a picture is looked up as id 5.
		Issue issue = seedIssue(5);
		IssueActivity activity = open(issue);
		ImageView thumbnail = (ImageView) activity.findViewById(R.id.issuePhotoThumbnail);
		waitFor(() -> thumbnail.getDrawable() != null);
		// The click must start a screen with the issue's image url as its url extra, and that
		// screen must load the image and stay open.
		thumbnail.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(issue.getImageUrl(), intent.getStringExtra("url"));

		PictureActivity picture = Robolectric.buildActivity(PictureActivity.class, intent).setup().get();
		ImageView image = (ImageView) picture.findViewById(R.id.picture);
		waitFor(() -> image.getDrawable() != null);
		assertFalse(picture.isFinishing());
	}

	@Test
	public void pictureScreenClosesWithoutPicture() throws Exception {
		// A url with no picture must close the screen with the loading-error toast; with no url
		// extra it must already be finishing after setup.
		PictureActivity failed = Robolectric.buildActivity(PictureActivity.class,
				new Intent().putExtra("url", server.getUrl() + "/pictures/none.jpg")).setup().get();
		waitFor(() -> failed.isFinishing());
		assertEquals(failed.getString(R.string.picture_loading_error), ShadowToast.getTextOfLatestToast());
		assertTrue(Robolectric.buildActivity(PictureActivity.class).setup().get().isFinishing());
	}

	@Test
	public void voteNeedsALoginAndCountsOnce() throws Exception {
		IssueActivity activity = open(seedIssue(2));
		activity.findViewById(R.id.issueSubmitVote).performClick();
		assertTrue(waitForDialog().contains(activity.getString(R.string.issue_dialog_vote_login_required)));

		logIn();
		// Two votes are confirmed in a row, resetting the toast each round so the wait sees that
		// round's toast; the second must give the vote error and leave issue 2 at 6 votes.
		for (int vote = 0; vote < 2; vote++) {
			ShadowToast.reset();
			activity.findViewById(R.id.issueSubmitVote).performClick();
			clickDialogButton(AlertDialog.BUTTON_POSITIVE);
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		}
		assertEquals(activity.getString(R.string.issue_dialog_vote_error), ShadowToast.getTextOfLatestToast());
		assertEquals(6, seedIssue(2).getVotes());
	}

	@Test
	public void voteKeepsTheLandscapeScreenWhileItRuns() throws Exception {
		RuntimeEnvironment.setQualifiers("+land");
		IssueActivity activity = open(seedIssue(2));
		logIn();
		useSilentServer();
		activity.findViewById(R.id.issueSubmitVote).performClick();
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
		// The screen must be locked to landscape while the vote to the silent server is still
		// running.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		// The vote ends here, once the server closes, so its result reaches no later test.
		waitFor(() -> activity.getString(R.string.issue_dialog_vote_error).equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void comment(IssueActivity activity, String text) {
		activity.findViewById(R.id.issueSubmitComment).performClick();
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.issueCommentInput)).setText(text);
		clickDialogButton(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void commentNeedsALoginIgnoresEmptyTextAndIsSent() throws Exception {
		IssueActivity activity = open(seedIssue(2));
		activity.findViewById(R.id.issueSubmitComment).performClick();
		assertTrue(waitForDialog().contains(activity.getString(R.string.issue_dialog_comments_login_required)));

		logIn();
		// Confirming empty text must close the dialog; real text must bring the confirmation toast
		// and become the first of issue 2's comments on the server.
		comment(activity, "");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		comment(activity, "Goed idee!");
		waitFor(() -> activity.getString(R.string.issue_dialog_comment_confirmation).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Goed idee!", RequestManager.getComments(2)[0].getBody());
	}

	@Test
	public void failedCommentReopensTheDialogWithTheText() throws Exception {
		Issue removed = seedIssue(2);
		// The server refuses a comment on id 99, so the error toast must show and the dialog must
		// come back holding the typed text.
		removed.setId(99);
		IssueActivity refused = open(removed);
		logIn();
		comment(refused, "Goed idee!");
		waitFor(() -> refused.getString(R.string.issue_dialog_comment_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Goed idee!", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.issueCommentInput)).getText().toString());

		ShadowToast.reset();
		// Here the failure is a lost connection: issue 2 is opened while the server is reachable
		// and the server is cut off only before commenting.
		IssueActivity activity = open(seedIssue(2));
		useUnreachableServer();
		comment(activity, "Goed idee!");
		waitFor(() -> activity.getString(R.string.issue_dialog_comment_error).equals(ShadowToast.getTextOfLatestToast()));
		EditText input = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.issueCommentInput);
		assertNotNull(input);
		assertEquals("Goed idee!", input.getText().toString());
	}

	@Test
	public void shareSendsTheMessageWithTheIssueId() throws Exception {
		IssueActivity activity = open(seedIssue(2));
		activity.findViewById(R.id.issueShare).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The share text is the message with the id appended, so for issue 2 it ends in 2.
		assertEquals(activity.getString(R.string.issue_dialog_share_message) + 2, send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
