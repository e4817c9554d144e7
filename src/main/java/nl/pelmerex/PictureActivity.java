package nl.pelmerex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.InputStream;
import java.net.URL;

import nl.pelmerex.fietsersbond.R;

/**
 * Deze activity toont een foto van een melding in de originele vorm en met zoom.
 */

public class PictureActivity extends Activity{
	
	private Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture);
		// Ontvang de url naar de afbeelding
		final String url = getIntent().getStringExtra("url");
		// Without a url there is nothing to load, so the activity closes and no dialog or thread
		// is started.
		if(url == null) { 
			finish();
		}
		else {
			context = this;
			final ImageViewTouch imageView = (ImageViewTouch) findViewById(R.id.picture);
			// Toon een progress dialog tijdens het laden van de afbeelding
			final ProgressDialog progressDialog = ProgressDialog.show(
					context, 
					getString(R.string.picture_loading_please_wait), 
						getString(R.string.picture_loading_text), 
					true,
					true);
		
			// The dialog was created cancelable (last argument true). Cancelling it closes the
			// whole activity, and a result that arrives later is never shown.
			progressDialog.setOnCancelListener (
				new OnCancelListener() {					
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				}
			);

			final Handler completed = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// Only dismiss while the dialog still has a window, for example after it was
					// cancelled.
					if (progressDialog.getWindow() != null) { 
						progressDialog.dismiss();
					}
					// An exception, or a null from createFromStream, ends here with a toast and
					// closes the activity.
					if (msg.obj instanceof Drawable) {
						// Geef de afbeelding weer in de zoombare view
						imageView.setImageDrawable((Drawable) msg.obj);
						imageView.setBackgroundColor(Color.TRANSPARENT);
					}
					else {
						// Als er een fout is opgetreden:
						Toast.makeText(context, R.string.picture_loading_error, Toast.LENGTH_LONG).show();
						finish();
					}	
				}
			};

			// Laad de afbeelding op de achtergrond via een stream
			new Thread() {
				@Override
				public void run() {
					Message message = new Message();
					try {
						// The cast below assumes the URL content is an InputStream. A different
						// content type throws ClassCastException, which the catch turns into the
						// error path.
						Object content = new URL(url).getContent();
						message.obj = Drawable.createFromStream((InputStream)content, "web");
						((InputStream)content).close();
					} catch (Exception e) {
						message.obj = e;
					}
					completed.sendMessage(message);
				}
			}.start();
		}
	}
}
