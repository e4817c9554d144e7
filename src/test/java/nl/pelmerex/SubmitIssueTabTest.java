/*
 * Drives the issue form tab against the per-test server from the base class: a GPS fix is set, the
 * tab is built, and helpers wait until background work has enabled the form before it is filled,
 * submitted and answered by a dialog. Submitted issues are then read back from the server through
 * the request manager to check the stored category, position, description and picture. Other tests
 * cover validation marks, loading categories for a picked location, connection and outdated-login
 * errors, a camera or gallery picture, clearing the form and restoring from a parceled state.
 * Every helper reads the tab field, so each test must build the tab before calling them.
 */
package nl.pelmerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import nl.pelmerex.fietsersbond.R;
import nl.pelmerex.library.RequestManager;
import nl.pelmerex.library.RequestObject;
import nl.pelmerex.library.objects.Issue;
import nl.pelmerex.maps.ArcGISLocationPicker;
import nl.pelmerex.utils.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;

public class SubmitIssueTabTest extends ServerTest {

	private SubmitIssueTab tab;

	/** Opens the tab with a GPS fix at the point, and waits until its fields are enabled. */
	private void open(double latitude, double longitude) throws InterruptedException {
		fix(latitude, longitude);
		tab = Robolectric.buildActivity(SubmitIssueTab.class).setup().get();
		// Both conditions must hold before filling. waitFor idles the main looper every 10 ms and
		// fails after 10 s, so results that background work posts to the main thread get handled
		// while it polls.
		waitFor(() -> text(R.id.submitLocationText).equals(tab.getString(R.string.submitissue_location_unknown))
				&& view(R.id.submitDisabledView).getVisibility() == View.GONE);
	}

	private View view(int id) {
		return tab.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void select(int spinner, int position) {
		((Spinner) view(spinner)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean marked(View view) {
		// The cast needs a TextView, which is why the category check passes the spinner's first
		// child rather than the spinner.
		return ((TextView) view).getCurrentTextColor() == tab.getResources().getColor(R.color.boxTextError);
	}

	/** Fills the form with an idea in the category at the position. */
	private void fill(int category, String description) {
		// The idea button sets the issue type; without a type the submit would mark the idea and
		// problem texts.
		view(R.id.submitIdeaButton).performClick();
		select(R.id.submitCategory, category);
		((EditText) view(R.id.submitDescription)).setText(description);
	}

	/** Submits, and returns the texts of the dialog that the answer shows. */
	private List<String> submit() throws InterruptedException {
		// Without the reset, waitForDialog could return at once with a dialog from an earlier
		// submit, as in the test that submits twice.
		ShadowDialog.reset();
		view(R.id.submitSubmit).performClick();
		return waitForDialog();
	}

	private static Issue newestIssue() throws Exception {
		Issue[] issues = RequestManager.getIssuesUser(USER, UserInfo.getUserInfo(RuntimeEnvironment.getApplication()).getPasswordHash());
		// Taking the last element relies on the server listing a user's issues oldest first.
		return issues[issues.length - 1];
	}

	@Test
	public void submitAnIdeaWithSubcategoryAndPicture() throws Exception {
		logIn();
		// The fix carries 0.000049 more than 52.1 and 5.05, and the stored issue matches 52.1 and
		// 5.05 within 1e-9, so the extra digits are dropped along the way, as rounding to four
		// decimals would do.
		open(52.100049, 5.050049);
		fill(2, "Het is hier 's avonds veel te donker.");
		// Category position 2 has subcategories, so its subcategory spinner shows.
		assertEquals(View.VISIBLE, view(R.id.submitSubCategory).getVisibility());
		select(R.id.submitSubCategory, 1);

		view(R.id.submitAddPicture).performClick();
		// Item 0 of the picture dialog starts a chooser that wraps a camera intent.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Intent chooser = shadowOf(tab).getNextStartedActivityForResult().intent;
		Intent camera = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The test writes a small JPEG to the output path the camera intent names, as a camera
		// would.
		writePicture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// The result carries no data, so the tab has to find the picture at the path it gave the
		// camera.
		shadowOf(tab).receiveResult(chooser, Activity.RESULT_OK, null);
		assertEquals(tab.getString(R.string.submitissue_remove_picture), text(R.id.submitAddPicture));

		assertTrue(submit().contains(tab.getString(R.string.submitissue_submit_succes_text)));
		Issue issue = newestIssue();
		// The stored category is the title of the chosen subcategory, not of its parent category.
		assertEquals("Te donker", issue.getCategory());
		assertEquals(52.1, issue.getLatitude(), 1e-9);
		assertEquals(5.05, issue.getLongitude(), 1e-9);
		assertEquals("Het is hier 's avonds veel te donker.", issue.getDescription());
		assertNotNull(issue.getImageUrl());
		// Exactly one issue lies in the box from 52.09 to 52.11 and 5.04 to 5.06 around the
		// submitted point.
		assertEquals(1, RequestManager.getIssuesMap(52.09, 52.11, 5.04, 5.06).length);
		// After a success the description, location and picture are all reset.
		assertEquals("", text(R.id.submitDescription));
		assertEquals(tab.getString(R.string.submitissue_location_empty), text(R.id.submitLocationText));
		assertEquals(tab.getString(R.string.submitissue_add_picture), text(R.id.submitAddPicture));
	}

	@Test
	public void validationMarksEveryMissingPartAndAsksForALogin() throws Exception {
		// No login and no GPS fix here, so one click finds every part missing and also asks for a
		// login.
		tab = Robolectric.buildActivity(SubmitIssueTab.class).setup().get();
		view(R.id.submitSubmit).performClick();
		assertTrue(marked(view(R.id.submitIdeaText)) && marked(view(R.id.submitProblemText)));
		assertTrue(marked(((Spinner) view(R.id.submitCategory)).getChildAt(0)));
		assertTrue(marked(view(R.id.submitLocationTitle)));
		assertEquals(tab.getString(R.string.submitissue_description_error), text(R.id.submitDescriptionTitle));
		assertTrue(shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
				.contains(tab.getString(R.string.submitissue_dialog_login_required)));
		((EditText) view(R.id.submitDescription)).setText("Lang genoeg nu");
		// A longer description clears its mark at once, with no second submit.
		assertFalse(marked(view(R.id.submitDescriptionTitle)));
	}

	@Test
	public void categoryWithoutSubcategoriesSendsItsOwnId() throws Exception {
		logIn();
		open(52.1, 5.05);
		fill(5, "Iets anders dan de rest");
		// Position 5 has no subcategories, so the issue takes the category's own title.
		assertEquals(View.GONE, view(R.id.submitSubCategory).getVisibility());
		assertTrue(submit().contains(tab.getString(R.string.submitissue_submit_succes_text)));
		assertEquals("Overig", newestIssue().getCategory());
	}

	@Test
	public void subcategoryCountsOnlyWhileItsCategoryIsChosen() throws Exception {
		logIn();
		open(52.1, 5.05);
		fill(2, "Iets anders dan de rest");
		select(R.id.submitSubCategory, 0);
		// Switching to position 5 after choosing a subcategory of position 2 drops that
		// subcategory from the request.
		select(R.id.submitCategory, 5);
		assertTrue(submit().contains(tab.getString(R.string.submitissue_submit_succes_text)));
		assertEquals("Overig", newestIssue().getCategory());
		// The idea choice is reset after a successful submit.
		assertFalse(view(R.id.submitIdeaImage).isSelected());
	}

	@Test
	public void serverFieldErrorsAreListed() throws Exception {
		logIn();
		open(52.1, 5.05);
		// A description of only spaces gets past the tab to the server, whose field error is
		// listed under the error text as a line starting with a dash.
		fill(5, "            ");
		List<String> texts = submit();
		assertTrue(texts.contains(tab.getString(R.string.submitissue_submit_error_text) + "\n- Geef een omschrijving"));
		// The rejected text stays in the field.
		assertEquals("            ", text(R.id.submitDescription));
	}

	@Test
	public void connectionErrorThenOutdatedLogin() throws Exception {
		logIn();
		open(52.1, 5.05);
		fill(5, "Iets anders dan de rest");
		// Nothing listens on this port, so the request fails to connect and the dialog asks to try
		// again.
		useUnreachableServer();
		assertTrue(submit().contains(tab.getString(R.string.submitissue_submit_try_again_text)));
		// The working server is restored, so the next refusal comes only from the outdated
		// password hash, which also ends the stored login.
		System.setProperty(RequestObject.SERVER_PROPERTY, server.getUrl());
		UserInfo.getUserInfo(tab).storePasswordHash("outdated");
		assertTrue(submit().contains(tab.getString(R.string.account_outdated_dialog_text)));
		assertFalse(UserInfo.getUserInfo(tab).isUser());
	}

	@Test
	public void submitLeavesTheUiThreadFreeWhileTheServerIsSilent() throws Exception {
		logIn();
		open(52.1, 5.05);
		fill(5, "Iets anders dan de rest");
		useSilentServer();
		long start = System.currentTimeMillis();
		// The silent server holds the connection for 2 s, so a click that returns within 1 s shows
		// the request runs off the main thread.
		view(R.id.submitSubmit).performClick();
		assertTrue(System.currentTimeMillis() - start < 1000);
		// The request ends here, once the server closes, so its result reaches no later test.
		assertTrue(waitForDialog().contains(tab.getString(R.string.submitissue_submit_try_again_text)));
	}

	@Test
	public void pickedLocationLoadsItsCategories() throws Exception {
		// No login is needed here; only the categories and location are checked.
		open(52.1, 5.05);
		view(R.id.submitChangeLocation).performClick();
		Intent picker = shadowOf(tab).getNextStartedActivityForResult().intent;
		assertEquals(ArcGISLocationPicker.class.getName(), picker.getComponent().getClassName());
		// The picker returns latitude and longitude extras; for 52.37, 4.89 the category spinner
		// ends up with four entries.
		shadowOf(tab).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("latitude", 52.37).putExtra("longitude", 4.89));
		waitFor(() -> ((Spinner) view(R.id.submitCategory)).getCount() == 4);
		assertEquals("Fietsparkeren", ((Spinner) view(R.id.submitCategory)).getItemAtPosition(2));

		// With no server reachable, a second picked point sets the location error text, and a
		// submit then marks the location as missing.
		useUnreachableServer();
		shadowOf(tab).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("latitude", 52.1).putExtra("longitude", 5.05));
		waitFor(() -> text(R.id.submitLocationText).equals(tab.getString(R.string.submitissue_location_error)));
		view(R.id.submitSubmit).performClick();
		assertTrue(marked(view(R.id.submitLocationTitle)));
	}

	@Test
	public void submitTabComesBackFromAParceledState() throws Exception {
		fix(52.1, 5.05);
		ActivityController<SubmitIssueTab> controller = Robolectric.buildActivity(SubmitIssueTab.class).setup();
		// Seven entries with the title checked at position 2 line up with the six categories, that
		// title second, which RequestManagerTest reads at a nearby point, plus one entry in front.
		waitFor(() -> ((Spinner) controller.get().findViewById(R.id.submitCategory)).getCount() == 7);
		// The state goes through a parcel, and the spinner is full right after setup with no wait
		// for background work.
		Spinner recreated = Robolectric.buildActivity(SubmitIssueTab.class).setup(parceledState(controller)).get().findViewById(R.id.submitCategory);
		assertEquals(7, recreated.getCount());
		assertEquals("Verlichting", recreated.getItemAtPosition(2));
	}

	/** A media store row with only the DATA column. */
	private static class MediaCursor extends BaseCursor {
		private final String path;

		MediaCursor(String path) {
			this.path = path;
		}

		@Override
		public int getColumnIndex(String column) {
			return 0;
		}

		@Override
		public boolean moveToFirst() {
			return true;
		}

		@Override
		public String getString(int column) {
			return path;
		}
	}

	@Test
	public void galleryPictureCanBeRemovedAndClearEmptiesTheForm() throws Exception {
		open(52.1, 5.05);
		fill(5, "Iets anders dan de rest");
		File file = writePicture(File.createTempFile("gallery", ".jpg"));
		Uri uri = Uri.parse("content://gallery.example/images/7");
		// Only this uri has a cursor, so the documents uri sent back first yields no picture and
		// the button keeps its add label.
		shadowOf(tab.getContentResolver()).setCursor(uri, new MediaCursor(file.getPath()));
		view(R.id.submitAddPicture).performClick();
		// Item 1 of the picture dialog starts a chooser that wraps a GET_CONTENT intent.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent chooser = shadowOf(tab).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(tab).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://documents.example/document/9")));
		assertEquals(tab.getString(R.string.submitissue_add_picture), text(R.id.submitAddPicture));
		shadowOf(tab).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(tab.getString(R.string.submitissue_remove_picture), text(R.id.submitAddPicture));
		// Clicking the button while a picture is set removes the picture.
		view(R.id.submitAddPicture).performClick();
		assertEquals(tab.getString(R.string.submitissue_add_picture), text(R.id.submitAddPicture));

		// Clearing resets the description, the category to position 0 and the location, and shows
		// the disabled cover again, so the next submit marks the missing type.
		view(R.id.submitClear).performClick();
		assertEquals("", text(R.id.submitDescription));
		assertEquals(0, ((Spinner) view(R.id.submitCategory)).getSelectedItemPosition());
		assertEquals(tab.getString(R.string.submitissue_location_empty), text(R.id.submitLocationText));
		assertEquals(View.VISIBLE, view(R.id.submitDisabledView).getVisibility());
		view(R.id.submitSubmit).performClick();
		assertTrue(marked(view(R.id.submitIdeaText)));
	}
}
