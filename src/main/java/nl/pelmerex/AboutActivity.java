package nl.pelmerex;

import android.app.Activity;
import android.os.Bundle;

import nl.pelmerex.fietsersbond.R;

/**
 * Deze activity toont de informatie over de app.
 */
public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
