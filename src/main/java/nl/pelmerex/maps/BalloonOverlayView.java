package nl.pelmerex.maps;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

import nl.pelmerex.fietsersbond.R;

/**
 * View that is overlayed on top of the {@link GoogleMapsTab}.
 * 
 * The BalloonOverlayView provides the balloon that is shown if an issue is clicked.
 * 
 */
public class BalloonOverlayView extends FrameLayout {
	private LinearLayout layout;
	private TextView title;
	private TextView snippet;

	/**
	 * BalloonOverlayView constructor.
	 * 
	 * The constructor accepts the desired bottom offset.
	 * 
	 * @param context
	 *            The {@link Context} to be used by the parent.
	 * @param balloonBottomOffset
	 *            The desired bottom offset to be used as padding.
	 */
	public BalloonOverlayView(final Context context, final int balloonBottomOffset) {
		super(context);

		// Bottom padding equal to the offset lifts the balloon above the marker; 10 px on each
		// side.
		setPadding(10, 0, 10, balloonBottomOffset);

		layout = new LinearLayout(context);
		layout.setVisibility(VISIBLE);

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with layout as root attaches the views to it and returns layout, so the
		// lookups search inside it.
		final View v = inflater.inflate(R.layout.google_balloon_overlay, layout);
		title = (TextView) v.findViewById(R.id.balloon_item_title);
		snippet = (TextView) v.findViewById(R.id.balloon_item_snippet);

		final ImageView close = (ImageView) v.findViewById(R.id.close_img_button);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Close only hides the inner layout; setData makes it visible again.
				layout.setVisibility(GONE);
			}
		});

		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;

		addView(layout, params);
	}

	/**
	 * Used to set the data to display. Both title and snippet will be checked for null values and hidden if necessary.
	 * 
	 * @param item
	 *            the {@link OverlayItem}s to show.
	 */

	public void setData(final OverlayItem item) {
		layout.setVisibility(VISIBLE);
		// A null title or snippet is hidden rather than shown as an empty line.
		if (item.getTitle() != null) {
			title.setVisibility(VISIBLE);
			title.setText(item.getTitle());
		} else {
			title.setVisibility(GONE);
		}
		if (item.getSnippet() != null) {
			snippet.setVisibility(VISIBLE);
			snippet.setText(item.getSnippet());
		} else {
			snippet.setVisibility(GONE);
		}
	}
}
