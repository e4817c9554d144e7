package nl.pelmerex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import nl.pelmerex.fietsersbond.R;

/**
 * Deze activity toont de splash screen.
 */
public class SplashActivity extends Activity{

	private Handler myHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.splash);
		// The application context is used because the Intent is built after this activity may be
		// finishing.
		final Context ctx = getApplicationContext(); 
		// Wacht 1,5 seconde (genoeg tijd om de splashscreen weer te geven)
		myHandler = new Handler() {
			@Override
			public void handleMessage (Message myMessage) {
				// Hou bij hoe vaak de app gestart is
				SharedPreferences prefs = getSharedPreferences("VDB", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				// Counts every launch. Only the first launch (count 1) starts MainActivity with
				// the "welcome" action.
				int count = prefs.getInt("counter",0) +1;
				editor.putInt("counter", count);
				editor.commit(); 
				// Start de MainActivity, bij de eerste start met de welcome-actie
				Intent i = new Intent().setClass(ctx, MainActivity.class);
				if (count == 1) {
					i.setAction("welcome");
				} 
				startActivity(i);
				// Finishing keeps the splash screen out of the back stack.
				finish();
			}
		};  
		// The start is delayed by 1500 ms, so the splash layout stays visible.
		myHandler.sendEmptyMessageDelayed(0, 1500);  
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the splash screen before the delay has passed starts nothing.
		myHandler.removeMessages(0);
	}

}
