package nl.pelmerex.library;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

import nl.pelmerex.library.objects.enums.IssueStatus;
import nl.pelmerex.library.objects.enums.IssueType;

/**
 * Utility methods
 * 
 */
public class Util {

	/**
	 * Matches the enum name ignoring case. A null or unknown string gives UNKNOWN instead of
	 * throwing, as valueOf would.
	 */
	public static IssueStatus valueOfIssueStatus(String type) {
		for (IssueStatus t : IssueStatus.values()) {
			if (t.name().equalsIgnoreCase(type))
				return t;
		}

		return IssueStatus.UNKNOWN;
	}

	/**
	 * Unmatched or null input falls back to PROBLEM.
	 */
	public static IssueType valueOfIssueType(String type) {
		for (IssueType t : IssueType.values()) {
			if (t.name().equalsIgnoreCase(type))
				return t;
		}

		return IssueType.PROBLEM;
	}

	/**
	 * Keeps the screen in the orientation it has now, so a rotation does not recreate the activity
	 * while a request runs under its progress dialog.
	 */
	public static void lockOrientation(Activity activity) {
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Get a bitmap from the given image file path.
	 * 
	 * @param filePath
	 *            The given image file path
	 * @return a bitmap
	 */
	public static Bitmap getBitmap(String filePath) {
		// Limits of 0 and 0 turn scaling off and decode at full size.
		return getBitmap(filePath, 0, 0);
	}

	/**
	 * Get a bitmap from the given image file path with the given maximum width
	 * and height.
	 * 
	 * @param filePath
	 *            The given image file path
	 * @param maxWidth
	 *            The maximum width
	 * @param maxHeight
	 *            The maximum height
	 * @return a scaled bitmap
	 */
	public static Bitmap getBitmap(String filePath, int maxWidth, int maxHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSize = 1;

		// Scaling applies only when both limits are nonzero and one dimension is exceeded. For
		// example, 4000x3000 with a 1024x1024 limit gives round(3000/1024) = 3, and BitmapFactory
		// rounds that down to a power of two.
		if ((maxWidth != 0 && maxHeight != 0) && (height > maxHeight || width > maxWidth)) {
			if (width > height) {
				inSize = Math.round((float) height / (float) maxHeight);
			} else {
				inSize = Math.round((float) width / (float) maxWidth);
			}
		}
		options.inSampleSize = inSize;
		options.inJustDecodeBounds = false;

		final Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);

		Matrix matrix = null;

		try {
			final ExifInterface exif = new ExifInterface(filePath);
			// A missing tag reads as 0, which is not ORIENTATION_NORMAL, so a matrix without
			// rotation is still built. Mirrored orientations get no rotation either.
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

			if (orientation != ExifInterface.ORIENTATION_NORMAL) {
				matrix = new Matrix();

				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					matrix.postRotate(90);
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					matrix.postRotate(180);
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					matrix.postRotate(270);
				}
			}
		} catch (IOException e) {
		}

		// When the EXIF data cannot be read, matrix stays null and the decoded bitmap is returned
		// unrotated.
		Bitmap rotatedBitmap = null;

		// A failed decode leaves bitmap null, and that null is returned.
		if (matrix != null && bitmap != null) {
			rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);

		} else {
			rotatedBitmap = bitmap;
		}

		return rotatedBitmap;
	}
}
