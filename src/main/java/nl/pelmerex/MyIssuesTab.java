package nl.pelmerex;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;

import nl.pelmerex.fietsersbond.R;
import nl.pelmerex.library.RequestManager;
import nl.pelmerex.library.objects.Issue;
import nl.pelmerex.library.objects.exceptions.APIException;
import nl.pelmerex.library.objects.exceptions.ForbiddenException;
import nl.pelmerex.utils.MyIssueAdapter;
import nl.pelmerex.utils.UserInfo;
import nl.pelmerex.utils.UserInfoUtil;

/**
 * Toon de lijst met alle meldingen van de ingelogde gebruiker
 */
public class MyIssuesTab extends ListActivity{
	
	/**
	 * Kept so the anonymous listener and handler below can reach this activity, since `this`
	 * inside them is the inner object.
	 */
	private Context context;
    private ListView listView;
    private ImageView loadingSpinner;
    private View loadingView;
    private View loginView;
    private View emptyView;
    private View errorView;
    private MyIssueAdapter adapter;
    private Issue[] issues;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myissues);
        context = this;
        
        // Zoek de layers op
        loadingSpinner = (ImageView) findViewById(R.id.myIssuesLoadingSpinner);
        loadingView = findViewById(R.id.myIssuesLoading);
        loginView = findViewById(R.id.myIssuesLogin);
        emptyView = findViewById(R.id.myIssuesEmpty);
        errorView = findViewById(R.id.myIssuesError);
        
        // Stel de listview in met een onClickListener
        listView = getListView();
        listView.setOnItemClickListener(
        	new OnItemClickListener() {
        		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        			Intent i = new Intent().setClass(context, IssueActivity.class);
        			// The adapter items must be Parcelable for this cast; IssueActivity reads the
        			// issue under the "issue" key.
        			i.putExtra("issue", (Parcelable) adapter.getItem(position));
        			startActivity(i);
        		}
       		}
       	);
        
        // Bekijk of de gebruiker is ingelogd:
        UserInfo userInfo = UserInfo.getUserInfo(context);
        // * Als de gebruiker is ingelogd, herstel de vorige lijst met meldingen:
        if(savedInstanceState != null && userInfo.isUser()) {
        	String hash = savedInstanceState.getString("hash");
        	// A list saved under another login is not shown
        	if(hash != null && userInfo.getPasswordHash().equals(hash)) {
        		try {
        			// Herpak de vorige lijst
		        	issues = (Issue[]) savedInstanceState.getParcelableArray("issues");
					adapter = new MyIssueAdapter(context, R.layout.myissues_item, issues);
					setListAdapter(adapter);
        		} catch (Exception e) {
        			// Negeer; de lijst wordt in onResume opnieuw opgehaald
        		}
        	}
        }
	}
	
	@Override
	public void onResume() {
    	super.onResume();
    	// The list is fetched on every resume, so it follows logins, logouts and new issues made
    	// in other tabs.
    	getMyIssues();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The password hash is saved next to the list, so onCreate can compare it with the login
		// that is current after recreation.
		outState.putParcelableArray("issues", issues);
		outState.putString("hash", UserInfo.getUserInfo(context).getPasswordHash());
	}
	
	/**
	 * Haal de huidige lijst met meldingen van de ingelogde gebruiker op de achtergrond op
	 */
    private void getMyIssues() {
    	// Bekijk of de gebruiker is ingelogd
    	final UserInfo userInfo = UserInfo.getUserInfo(context);
    	if(userInfo.isUser()) {
    		// Als de gebruiker is ingelogd: haal de huidige lijst met meldingen stilletjes op
    		
    		// Show the animated loading spinner
    		if(issues == null) {
	    		// The spinner only shows when no list is on screen yet. An existing list stays
	    		// visible while it is refreshed.
	    		Animation animation = AnimationUtils.loadAnimation(this, R.anim.loading_animation);
	    		loadingSpinner.startAnimation(animation);
	    		loadingView.setVisibility(View.VISIBLE);
    		}
			loginView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			errorView.setVisibility(View.GONE);
    		
    		// Start een achtergrondproces
			new Thread() {
				@Override
				public void run() {
					// obj carries either the Issue[] result or the caught APIException. Other
					// exceptions are not caught and end the thread without a message.
					Message message = new Message();
					try {
						// Haal de huidige lijst met meldingen van de gebruiker op
						message.obj = RequestManager.getIssuesUser(userInfo.getUsername(), userInfo.getPasswordHash());
					} catch (APIException e) {
						message.obj = e;
					}
					// The handler was created on the UI thread, so handleMessage runs there and
					// may change views.
					getMyIssuesCompleted.sendMessage(message);
				}
			}.start();
    	}
    	else {
    		// Toon een beschrijving dat de gebruiker moet inloggen om deze tab te kunnen bekijken
    		loginView.setVisibility(View.VISIBLE);
    		loadingView.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			errorView.setVisibility(View.GONE);
    		listView.setAdapter(null);
    		// Clearing the list makes the next fetch show the spinner and keeps a stale list out
    		// of the saved state.
    		issues = null;
    	}
    }
    
    /**
	 * Deze handler wordt uitgevoerd als de API een reactie heeft gegeven op het ophalen van
	 * alle eigen meldingen, of als er een fout is opgetreden
	 */
	private Handler getMyIssuesCompleted = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Verberg de loading layer
			loadingView.setVisibility(View.GONE);
			
			// A null result only hides the loading layer, and no other layer is shown.
			if(msg.obj != null) {
				// This check must come before APIException. A ForbiddenException only gets here
				// through the APIException catch, so it is a subclass and the later branch would
				// also match it.
				if (msg.obj instanceof ForbiddenException) {
					// De gebruiker is uitgelogd, toon de layer met de uitleg waarom dit niet werkt
					UserInfoUtil.handleForbiddenException(context);
					loginView.setVisibility(View.VISIBLE);
					listView.setAdapter(null);
					issues = null;
				}
				else if (msg.obj instanceof APIException) {
					errorView.setVisibility(View.VISIBLE);
					listView.setAdapter(null);
					issues = null;
				}
				else if(msg.obj.getClass() == Issue[].class) {
					// Toon het resultaat in een lijst
					issues = (Issue[]) msg.obj;
					// An empty result shows the empty layer. issues is reset to null, so the next
					// load shows the spinner again.
					if(issues.length > 0) {
						adapter = new MyIssueAdapter(context, R.layout.myissues_item, issues);
						setListAdapter(adapter);
					}
					else {
						emptyView.setVisibility(View.VISIBLE);
						listView.setAdapter(null);
						issues = null;
					}
				}
			}
		}
	};
	
	 @Override
    public void onBackPressed()
    {
 		// Back is handed to the hosting activity. getParent() is null when this activity is not
 		// embedded.
 		getParent().onBackPressed();
    }
}
