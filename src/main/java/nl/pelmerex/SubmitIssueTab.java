/*
 * Lets a signed-in user report an idea or a problem at a map location. The user picks a type, a
 * category and an optional subcategory, an optional photo, and a description of at least ten
 * characters. Choosing a location, either from the last GPS fix at start or from the picker
 * activity, clears the categories and disables input. Two background threads then fetch the
 * categories for the rounded coordinates and a street address, and procesLocationCompleted enables
 * input only when both have arrived. Submit runs validateSubmitIssue, then submitIssue snaps the
 * coordinates and sends the request on a worker thread, and submitIssueCompleted shows the outcome
 * on the UI thread. Coordinates of exactly zero mean no location throughout.
 */
package nl.pelmerex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import nl.pelmerex.fietsersbond.R;
import nl.pelmerex.library.RequestManager;
import nl.pelmerex.library.Util;
import nl.pelmerex.library.objects.Category;
import nl.pelmerex.library.objects.RequestSubmitIssueResult;
import nl.pelmerex.library.objects.enums.IssueType;
import nl.pelmerex.library.objects.exceptions.APIException;
import nl.pelmerex.library.objects.exceptions.ForbiddenException;
import nl.pelmerex.library.requests.NetworkLocation;
import nl.pelmerex.utils.ConfigurationUtil;
import nl.pelmerex.utils.UserInfo;
import nl.pelmerex.utils.UserInfoUtil;
import nl.pelmerex.utils.VdbDialog;

import org.json.JSONObject;

/**Activity that handles the Issue submission
 */
public class SubmitIssueTab extends Activity
{
	/**
	 * Fixed camera output path in external storage. Each camera capture is aimed at this one file,
	 * and onActivityResult takes the picture path from it.
	 */
	private static final File file = new File(Environment.getExternalStorageDirectory(), "picture.jpg");
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell
	 * camera, gallery and location picker results apart. They only need to differ from each other.
	 */
	private final int PICTURE_RESULT_CAMERA = 3;
	private final int PICTURE_RESULT_GALLERY = 4;
	private final int LOCATION_RESULT = 2;
	/**
	 * Bounds the loop in the category listener, so only spinner positions below this value can
	 * load a subcategory list.
	 */
	private int maxCategory = 7;
	/**
	 * Number of entries in subcategoryIds for the current category. It is zero until a category
	 * with subcategories is chosen, and while zero the subcategory listener stores nothing.
	 */
	private int maxSubCategory=0;
	private View problemButton;
	private ImageView ideaImage;
	private TextView ideaText;
	private View ideaButton;
	private ImageView problemImage;
	private TextView problemText;
	private Spinner categorySpinner;
	private Spinner subcategorySpinner;
	private ImageView miniPicture;
	private Button addPicture;
	private EditText descriptionText;
	private TextView descriptionTitle;
	private TextView locationText;
	private TextView locationTitle;
	private ImageView locationLoading;
	private ProgressDialog progressDialog;
	
	private Context context;
	
	/**
	 * Categories for the current location, in spinner order offset by one. Null before any
	 * location is known and while one is being processed, which keeps the category spinner at its
	 * placeholder.
	 */
	private Category[] categories;
	/**
	 * Null until the user taps a type button or one is restored; validateSubmitIssue rejects the
	 * form while it is null.
	 */
	private IssueType type;
	/**
	 * Set by the address thread; procesLocationCompleted reads it as the second condition for
	 * enabling input.
	 */
	private String locationAddress;
	/**
	 * Zero in both coordinates means no location; onCreate, validateSubmitIssue, the location
	 * error path and clearFields all rely on that.
	 */
	private double locationLatitude;
	private double locationLongitude;
	private String imagePath;
	/**
	 * Thumbnail size, measured from miniPicture on first use and saved with the state, so a
	 * restored picture can be scaled before the view is laid out again.
	 */
	private int imageReqWidth;
	private int imageReqHeight;
	
	private ArrayList<Integer> subcategoryIds;
	/**
	 * Id of the chosen subcategory, only meaningful while subcategoryChosen is true.
	 */
	private int subcategoryId;
	private Boolean subcategoryChosen = false;
	/**
	 * Overlay that enableFields(false) shows over the input area.
	 */
	private View disableView;
	/** Counts the chosen locations, so the threads of an earlier one leave the fields alone. */
	private volatile int locationRequest;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submitissue);
        
        // Kept for the anonymous listeners, handlers and threads below that need the activity as a
        // Context.
        context = this;
        
        // Type selection button
        ideaButton = findViewById(R.id.submitIdeaButton);
        ideaImage = (ImageView)findViewById(R.id.submitIdeaImage);
        ideaText = (TextView)findViewById(R.id.submitIdeaText);
        problemButton = findViewById(R.id.submitProblemButton);
        problemImage = (ImageView)findViewById(R.id.submitProblemImage);
        problemText = (TextView)findViewById(R.id.submitProblemText);
        
        ideaButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	// Set Layout states
            	ideaImage.setPressed(false);
            	ideaImage.setSelected(true);
            	ideaText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            	problemImage.setSelected(false);
            	problemImage.setPressed(true);
            	problemText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            	type = IssueType.IDEA;
            	
            	// Set colors
            	ideaText.setTextColor(getResources().getColor(R.color.buttonText));
            	problemText.setTextColor(getResources().getColor(R.color.buttonText));	
            }
        });
        
        problemButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	// Set Layout states
            	problemImage.setPressed(false);
            	problemImage.setSelected(true);
            	problemText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            	ideaImage.setSelected(false);
            	ideaImage.setPressed(true);
            	ideaText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            	type = IssueType.PROBLEM;
            	
            	// Set colors
            	ideaText.setTextColor(getResources().getColor(R.color.buttonText));
            	problemText.setTextColor(getResources().getColor(R.color.buttonText));
            }
        });
        
        // Category selection spinner
        categorySpinner = (Spinner)findViewById(R.id.submitCategory);
        // Sub-category selection spinner
        subcategorySpinner = (Spinner)findViewById(R.id.submitSubCategory);
        
        // Set categories in category spinner
        setCategories();
        
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int position, long id) 
			{
				// A new category drops any earlier subcategory choice, so submitIssue falls back
				// to the category title until a subcategory is selected again.
				subcategoryChosen = false;
				for(int i=0;i<maxCategory;i++)
				{
					// Spinner positions 0 and 5 get only the placeholder entry and a hidden
					// subcategory spinner. This branch repeats on each loop pass with the same
					// effect.
					if(position==0 || position==5)
					{
						ArrayAdapter<String> subcategoryadapter;
						String def[] ={getString(R.string.submitissue_subcategory_spinner_item)};
						subcategoryadapter = new ArrayAdapter<String>(context,R.layout.submitissue_spinner,def);
						subcategoryadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						subcategorySpinner.setAdapter(subcategoryadapter);
						subcategorySpinner.setVisibility(Spinner.GONE);
					}
					else
					{
						// Position i maps to categories[i-1] because setCategories puts the
						// placeholder at position 0. With maxCategory 7, positions 1 to 4 and 6
						// load a subcategory list, and positions of 7 or more match no i and leave
						// the subcategory spinner as it was.
						if(position == i)
						{
							ArrayAdapter<String> subcategoryadapter;
							subcategoryadapter = new ArrayAdapter<String>(context,R.layout.submitissue_spinner,categories[i-1].getSubTitle());
							subcategoryadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							subcategorySpinner.setAdapter(subcategoryadapter);
							subcategorySpinner.setVisibility(Spinner.VISIBLE);
							// subcategoryIds runs parallel to the subcategory spinner entries, so
							// spinner position i maps to id subcategoryIds.get(i).
							subcategoryIds = categories[i-1].getSubId();
							maxSubCategory = subcategoryIds.size();
						}
					}
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{
			}
            
        });
        
        // Choosing a subcategory stores its id and sets subcategoryChosen. Until the category
        // changes, which clears it, submitIssue sends subcategoryId instead of looking the
        // category up by title.
        subcategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,int position, long arg3)
			{
				// Only positions below maxSubCategory store an id; any other position leaves
				// subcategoryId and subcategoryChosen unchanged.
				for(int i=0;i<maxSubCategory;i++)
				{
					if(position == i)
					{
						subcategoryId = subcategoryIds.get(i);
						subcategoryChosen =true;
					}
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{
			}
        	
        });
        
        //Picture selection button
        addPicture = (Button)findViewById(R.id.submitAddPicture);
        miniPicture = (ImageView)findViewById(R.id.submitMiniPicture);

        addPicture.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	// One button both adds and removes. A non-null imagePath means a picture is
            	// attached, so a tap detaches it and restores the camera placeholder.
            	if (imagePath != null)	// Remove picture
            	{
            		imagePath = null;
            		miniPicture.setImageResource(R.drawable.submit_issue_camera);
            		addPicture.setText(getString(R.string.submitissue_add_picture));
            	}
            	else // Add picture
            	{
                    Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    Intent gallIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    gallIntent.setType("image/*");

                    // The camera is told to write the picture to the shared file, which is why
                    // onActivityResult takes the path from file rather than from the returned
                    // Intent.
                    camIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

                    final Intent camChooser = Intent.createChooser(camIntent, getString(R.string.submitissue_select_picture));
                    final Intent gallChooser = Intent.createChooser(gallIntent, getString(R.string.submitissue_select_picture));

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getString(R.string.submitissue_select_picture));
                    // Item 0 of the action array starts the camera chooser; any other item starts
                    // the gallery chooser.
                    builder.setItems(R.array.submitissue_dialog_picture_action, new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface dialog, int item) 
                        {
                            if(item == 0) startActivityForResult(camChooser, PICTURE_RESULT_CAMERA);
                            else startActivityForResult(gallChooser, PICTURE_RESULT_GALLERY);
                        }
                    });
                    builder.show();
            	}
            }
        });
        
        // Description
        descriptionTitle = (TextView)findViewById(R.id.submitDescriptionTitle);
        descriptionText = (EditText)findViewById(R.id.submitDescription);
        descriptionText.addTextChangedListener(new TextWatcher() 
        {
        	public void afterTextChanged(Editable s)
        	{	
        		// Handle title update
        		if(descriptionText.getText().toString().length()>=10)
        		{
            		descriptionTitle.setTextColor(getResources().getColor(R.color.boxText));
            		descriptionTitle.setText(getString(R.string.submitissue_description));
        		}
        	}
        		
        	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int sstart, int before, int count) {}
        });
        
        // Location
        locationText = (TextView)findViewById(R.id.submitLocationText);
        locationTitle = (TextView)findViewById(R.id.submitLocationTitle);
        locationLoading = (ImageView)findViewById(R.id.submitLocationLoading);
        
        Button changeLocation = (Button)findViewById(R.id.submitChangeLocation);
		changeLocation.setOnClickListener(new View.OnClickListener() 
		{ 
			public void onClick(View v) 
			{ 
				// onActivityResult reads the picker's latitude and longitude extras under
				// LOCATION_RESULT.
				Intent intent = ConfigurationUtil.getLocationPickerIntent(context);
				startActivityForResult(intent, LOCATION_RESULT);
			}
		 });
		
		disableView = findViewById(R.id.submitDisabledView);
        
        // Submit button
		Button submitButton = (Button)findViewById(R.id.submitSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	// Submission starts only when every check passes; validateSubmitIssue marks each
            	// failing field itself.
            	if(validateSubmitIssue())
            	{
            		submitIssue();
            	}
            }
        });
        // Clear button
        Button clearButton = (Button)findViewById(R.id.submitClear);
        clearButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
            	clearFields();
            }
        });
	    
        // Disable
		enableFields(false);
		
		if (savedInstanceState!=null)	// Set State
		{
			descriptionText.setText(savedInstanceState.getString("description"));
			type = Util.valueOfIssueType(savedInstanceState.getString("type"));
			imagePath = savedInstanceState.getString("imagePath");
			imageReqWidth = savedInstanceState.getInt("imageReqWidth");
			imageReqHeight = savedInstanceState.getInt("imageReqHeight");
			locationLatitude = savedInstanceState.getDouble("locationLatitude");
			locationLongitude = savedInstanceState.getDouble("locationLongitude");
			locationText.setText(savedInstanceState.getString("locationText"));
			// After the process ended the array comes back as Parcelable[], so it is copied.
			Parcelable[] savedCategories = savedInstanceState.getParcelableArray("categories");
			// A null saved array stays null, which keeps the form disabled below.
			categories = savedCategories == null ? null : new Category[savedCategories.length];
			if (savedCategories != null) System.arraycopy(savedCategories, 0, categories, 0, savedCategories.length);
			// The adapter must be rebuilt from the restored categories before the saved position
			// can be selected; otherwise the spinner holds only the placeholder.
			setCategories();
			categorySpinner.setSelection(savedInstanceState.getInt("category"));
			
			if (categories!=null)
			{
				enableFields(true);
			}
			
			// Restores the thumbnail from the saved path using the saved size, since miniPicture
			// has no width or height yet during onCreate.
			if (imagePath!=null)
			{
				addPicture.setText(getString(R.string.submitissue_remove_picture));
				miniPicture.setImageBitmap(getScaledBitmap(imagePath));
			}

			if (type != null)
			{
				// Re-applies the selection look of the restored type button without a click.
				if (type == IssueType.IDEA)
				{
	            	ideaImage.setSelected(true);
	            	ideaText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	            	problemImage.setPressed(true);
	            	problemText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				}
				else if (type == IssueType.PROBLEM)
				{
	            	problemImage.setSelected(true);
	            	problemText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	            	ideaImage.setPressed(true);
	            	ideaText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
				}
			}
		}
		
		// On a fresh start, or a restored state without a location, the last GPS fix seeds the
		// location if the device has one. A null fix leaves both coordinates at zero, and the user
		// must pick a location.
		if (locationLatitude == 0 && locationLongitude == 0)
		{
			LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location != null)
			{
				locationLatitude = location.getLatitude();
				locationLongitude = location.getLongitude();
				
				// The gps flag only selects which waiting text procesLocation shows.
				procesLocation(locationLatitude, locationLongitude, true);
			}
		}
    }
    
    /**
     * All checks run even after one fails, so every missing field is marked at once. Type,
     * category, location and description each set an error color, and a user who is not logged in
     * gets the login prompt. Either coordinate equal to zero counts as no location here.
     */
    private boolean validateSubmitIssue() //checks if the user filled in the criteria and gives an error if user forgot.
    {
    	boolean error = false;
    	
    	if(type == null)
    	{
    		error = true;
        	ideaText.setTextColor(getResources().getColor(R.color.boxTextError));
        	problemText.setTextColor(getResources().getColor(R.color.boxTextError));
    	}
    	
    	if(categorySpinner.getSelectedItemPosition() == 0)
    	{
    		error = true;
    		// getChildAt(0) is the spinner's visible item view, which here shows the placeholder
    		// because position 0 is selected.
    		TextView tv = (TextView) categorySpinner.getChildAt(0);
    		tv.setTextColor(getResources().getColor(R.color.boxTextError));
    	}
    		
    	if(locationLatitude == 0 || locationLongitude == 0)
    	{
    		error = true;
    		locationTitle.setTextColor(getResources().getColor(R.color.boxTextError));
    	}
    	
    	if(descriptionText.getText().toString().length()<10)
    	{
    		error = true;
    		descriptionTitle.setTextColor(getResources().getColor(R.color.boxTextError));
    		descriptionTitle.setText(getString(R.string.submitissue_description_error));
    	}

		if (!UserInfo.getUserInfo(context).isUser())
		{
			UserInfoUtil.handleLoginRequired(context, R.string.submitissue_dialog_login_required);
			error = true;			
		}
    	
    	return !error;
    }
    
    
    /**
     * Asks the server for a snapped version of the current coordinates and overwrites both fields
     * with the returned lat and lon. It runs on the submit thread and blocks there. Any failure,
     * network or JSON, is only logged and leaves the coordinates as they were, so the issue is
     * then sent with the unsnapped position.
     */
    private void snapLocation()
	{
		// Doubles are joined with Java's default formatting, for example lat=52.1&lon=5.12.
		String coordinates = "lat="+locationLatitude+"&lon="+locationLongitude;
		try
		{
			NetworkLocation  networkObject = new NetworkLocation();
			
			String response = networkObject.executeHttpGet("http://api.example/api/snapLocation?"+coordinates);	
			JSONObject snaplocation = new JSONObject(response);
			
			this.locationLatitude = snaplocation.getDouble("lat");
			this.locationLongitude = snaplocation.getDouble("lon");
		}
		catch (Exception e)
		{
			System.out.println("failed get new coordinates");
			e.printStackTrace();
		}
	}
        
    /**
     * Shows a non-cancelable progress dialog and locks orientation, then runs the request on a new
     * thread. The result, or the caught APIException, is posted to submitIssueCompleted, and the
     * buttons of the result dialogs unlock orientation again.
     */
    private void submitIssue() 
	{
		// Show dialog and fix orientation
      	progressDialog = ProgressDialog.show(context, getString(R.string.submitissue_dialog_please_wait), getString(R.string.submitissue_dialog_please_wait_text), true, false);
      	// Keeps a rotation from recreating the activity while the request is running.
      	Util.lockOrientation(this);
		Thread thread = new Thread() 
		{
			public void run() 
			{
				// Runs first on the submit thread, off the UI thread, so the request carries the
				// snapped coordinates.
				snapLocation();
				Message message = new Message();
				UserInfo userInfo = UserInfo.getUserInfo(context);
				String description = descriptionText.getText().toString();
				String title = getString(R.string.issueDefaultTitle);
				// The category title is read from the selected spinner view and matched against
				// categories by title below.
				String category = ((TextView)categorySpinner.getSelectedView()).getText().toString();
				
				int categoryId = 0;
				// Without a subcategory choice, the id comes from the first category whose title
				// matches. If none matches, categoryId stays 0 and is sent as is.
				if(!subcategoryChosen)
				{
					for(Category item : categories)
					{
						if(item.getTitle().equals(category))
						{
							categoryId = item.getId();					
							break;
						}
					}
				}
				else
				{
					categoryId =subcategoryId;
				}
									
				try 
				{
					// With a picture attached, the overload that also takes imagePath is used;
					// otherwise the one without it is used.
					if (imagePath != null && imagePath != "")
					{
						message.obj = RequestManager.submitIssue(userInfo.getUsername(), 
							userInfo.getPasswordHash(), locationLatitude, locationLongitude,type, categoryId, title, description, imagePath);						
					}
					else
					{
						message.obj = RequestManager.submitIssue(userInfo.getUsername(), 
						userInfo.getPasswordHash(), locationLatitude, locationLongitude,type, categoryId, title, description);					
					}
				} 
				catch (APIException e) 
				{
					message.obj = e;
				}
				// The handler was created with the activity on the UI thread, so the result is
				// handled there and dialogs can be shown.
				submitIssueCompleted.sendMessage(message);
			}
		};
		thread.start();
	}
				
	/**
	 * Runs on the UI thread with either an exception or a RequestSubmitIssueResult in message.obj.
	 */
	private Handler submitIssueCompleted = new Handler()
	{
		@Override
		public void handleMessage(Message message) 
		{
			// Dismiss dialog
			if(progressDialog.getWindow()!=null)
				progressDialog.dismiss();
			
			// ForbiddenException is tested before APIException. message.obj only gets exceptions
			// from the APIException catch in submitIssue, so a ForbiddenException here is also an
			// APIException and would otherwise get the generic retry dialog.
			if (message.obj instanceof ForbiddenException)
			{
				UserInfoUtil.handleForbiddenException(context);
			}			
			else if (message.obj instanceof APIException)
			{
				// Connection or API Error
				VdbDialog dialog = new VdbDialog(context);
				dialog.setTitle(R.string.submitissue_submit_try_again);
				dialog.setMessage(R.string.submitissue_submit_try_again_text);
				dialog.setIcon(VdbDialog.DialogIcon.NEGATIVE);
				dialog.setNeutralButton(getString(R.string.submitissue_submit_try_again_oke), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					}
				});
				dialog.show();	
			}
			else if (message.obj.getClass() == RequestSubmitIssueResult.class)
			{
				RequestSubmitIssueResult result = (RequestSubmitIssueResult)message.obj;
				if (!result.isSuccess())
				{
					// Server error (Submission error)
					String submissionError = getString(R.string.submitissue_submit_error_text);
					// Each server error value becomes its own bullet line. For errors {a: x, b:
					// y}, the message is the error text followed by "\n- x\n- y", in the map's
					// iteration order.
					Map<String, String> errors = result.getErrors();
					Iterator<Entry<String, String>> it = errors.entrySet().iterator();
					while(it.hasNext())
					{
						Entry<String, String> item = it.next();
						submissionError += "\n- " + item.getValue();
					}
					
					VdbDialog dialog = new VdbDialog(context);
					dialog.setTitle(R.string.submitissue_submit_error);
					dialog.setMessage(submissionError);
					dialog.setIcon(VdbDialog.DialogIcon.NEGATIVE);
					dialog.setNeutralButton(getString(R.string.submitissue_submit_try_again_oke), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						}
					});
					dialog.show();
					
					// Returning keeps the form filled, so the user can correct it and send again.
					return;
				}
				else
				{
					// Submission succes
					VdbDialog dialog = new VdbDialog(context);
					dialog.setTitle(R.string.submitissue_submit_succes);
					dialog.setMessage(R.string.submitissue_submit_succes_text);
					dialog.setIcon(VdbDialog.DialogIcon.POSITIVE);
					dialog.setPositiveButton(getString(R.string.submitissue_submit_succes_show), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id) {
							// Go to the issue page
							Intent i = new Intent().setClass(context, MainActivity.class);
							i.setAction("myIssues");
							context.startActivity(i);
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						}
					});
					dialog.setNegativeButton(getString(R.string.submitissue_submit_succes_oke), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						}
					});
					dialog.show();
					
					// Clear fields
					clearFields();
				}
			}
		}
	};
	
	/**
	 * Clears the categories and disables input, then starts two threads, one for categories and
	 * one for the address. They may finish in either order, and each posts to
	 * procesLocationCompleted. Input is enabled only once both the categories and the address are
	 * set. Threads of a location that a newer one has replaced set nothing.
	 */
	private void procesLocation(double locationLatitude, double locationLongitude, boolean gps)
	{
		if(gps)
			locationText.setText(R.string.submitissue_location_gps);
		else
			locationText.setText(R.string.submitissue_location_processing);
		
		// Clearing both results first is what lets procesLocationCompleted wait for the pair,
		// since it enables input only when neither is null.
		locationAddress = null;
		categories = null;
		setCategories();

		enableFields(false);
		
		locationLoading.setVisibility(View.VISIBLE);
		locationLoading.startAnimation(AnimationUtils.loadAnimation(this, R.anim.loading_animation));
		// The incremented value identifies this location. For example, choosing A gives request 1
		// and then choosing B gives request 2, so A's threads see locationRequest 2 and return.
		final int request = ++locationRequest;
		
		// Get the categories
		Thread thread = new Thread() 
		{
			public void run() 
			{
				// Round coordinates and request categories
				double roundedLatitude = Math.round(locationLatitude * 10000d) / 10000d;
				double roundedLongitude = Math.round(locationLongitude * 10000d) / 10000d;
				
				try 
				{
					Category[] found = RequestManager.getCategories(roundedLatitude, roundedLongitude);
					if (request != locationRequest)
						return;
					categories = found;
					procesLocationCompleted.sendEmptyMessage(0);
				} 
				catch (APIException e) 
				{
					if (request != locationRequest)
						return;
					Message message = new Message();
					message.obj = e;
					procesLocationCompleted.sendMessage(message);
				}
			}
		};
		thread.start();
		
		// Get the address
		Thread threadAddress = new Thread() 
		{
			public void run() 
			{
				Geocoder geocoder = new Geocoder(getBaseContext());
				String street = null;
				String city = null;
				
				try 
				{
					List<Address> addresses = geocoder.getFromLocation(locationLatitude, locationLongitude, 1);
					
					if (addresses.size() > 0)
					{
						// The first non-empty address line becomes street and the second becomes
						// city with every digit removed; later lines are ignored. For example,
						// lines "Main 1" and "1234 AB Town" give street "Main 1" and city "AB
						// Town".
						for (int line = 0; line <= addresses.get(0).getMaxAddressLineIndex(); line++) 
						{
							if (addresses.get(0).getAddressLine(line).length() > 0)
							{
								if(street==null)
									street = addresses.get(0).getAddressLine(line).trim();
								else if(city==null)
									city = addresses.get(0).getAddressLine(line).replaceAll("\\d", "").trim();
							}
						}
					}
				} 
				catch (IOException e) 
				{
					// No error handling
				}
				
				if (request != locationRequest)
					return;
				// After a geocoder IOException, or when no line is non-empty, both parts stay null
				// and the unknown-location text is used, so a current request always sets a
				// non-null locationAddress.
				if(street!=null && street!="" || city!=null && city!="")
					locationAddress = street + ", " + city;
				else
					locationAddress = getString(R.string.submitissue_location_unknown);
				procesLocationCompleted.sendEmptyMessage(0);
			}
		};
		threadAddress.start();
	}

	/**
	 * Gets two messages per location, one from each thread, in either order. An APIException from
	 * the category request ends processing: the coordinates go back to zero so validation rejects
	 * the form until a new location is chosen, and input stays disabled. Otherwise nothing happens
	 * until both categories and locationAddress are set; the second arrival then shows the
	 * address, enables input and fills the category spinner.
	 */
	private Handler procesLocationCompleted = new Handler()
	{
		public void handleMessage(Message message) 
		{
			if (message.obj != null && message.obj instanceof APIException)
			{
				locationText.setText(R.string.submitissue_location_error);
				locationLoading.setVisibility(View.GONE);
				locationLoading.clearAnimation();
				locationLatitude = 0;
				locationLongitude = 0;
			}
			else if (categories!=null && (locationAddress!=null && locationAddress!= ""))
			{
				locationTitle.setTextColor(getResources().getColor(R.color.boxText));
				locationText.setText(locationAddress);
				locationLoading.setVisibility(View.GONE);
				locationLoading.clearAnimation();
				
				enableFields(true);
				
				// Rebuilds the category list from the categories that just arrived.
				setCategories();
			}
		}
	};
	
	@Override
    protected void onSaveInstanceState(Bundle outState) 
	{
		// Writes the keys onCreate reads back, and leaves type out while it is null. Categories
		// travel as a Parcelable array, which onCreate copies back into a Category array.
		super.onSaveInstanceState(outState);
	    if(type != null)
	    	outState.putString("type", type.name());
	    outState.putParcelableArray("categories", categories);
	    // Only the spinner position is saved, so restoring it needs the same categories order,
	    // which the saved array provides.
	    outState.putInt("category", categorySpinner.getSelectedItemPosition());
	    outState.putString("description", descriptionText.getText().toString());
	    outState.putString("imagePath", imagePath);
	    outState.putInt("imageReqWidth", imageReqWidth);
	    outState.putInt("imageReqHeight", imageReqHeight);
	    outState.putDouble("locationLatitude", locationLatitude);
	    outState.putDouble("locationLongitude", locationLongitude);
	    outState.putString("locationText", locationText.getText().toString());
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled or failed results are ignored, leaving the form as it was.
        if (resultCode == RESULT_OK)
        {
	        if (requestCode == PICTURE_RESULT_GALLERY || requestCode == PICTURE_RESULT_CAMERA)
	        {        	
	            Uri selectedImageUri = null;
	            if(requestCode == PICTURE_RESULT_GALLERY)
	            {
	                // A gallery result gives a content Uri that getPath turns into a file path; a
	                // null path leaves no picture attached.
	                selectedImageUri = data.getData();
	                imagePath = getPath(selectedImageUri);
	            }
	            else if (requestCode == PICTURE_RESULT_CAMERA)
	            {
	            	// The camera was given this file as EXTRA_OUTPUT, so the path comes from there
	            	// and data is not read.
	            	selectedImageUri = Uri.fromFile(file);
	            	imagePath = file.getPath();
	            }
	            
	            if(selectedImageUri!= null && imagePath!=null)
	            {
	            	addPicture.setText(getString(R.string.submitissue_remove_picture));
	            	miniPicture.setImageBitmap(getScaledBitmap(imagePath));
	            }
	        }
	        else if (requestCode == LOCATION_RESULT)
	        {
	        	// Missing extras keep the current coordinates, and processing runs again for them.
	        	locationLatitude = data.getDoubleExtra("latitude", locationLatitude);
	        	locationLongitude = data.getDoubleExtra("longitude", locationLongitude);
	        
	        	procesLocation(locationLatitude, locationLongitude, false);
	        }	        
        }
    }
    
    @Override
	public void onBackPressed() 
	{ 
	       // Back is handed to the parent activity that hosts this one, rather than finishing this
	       // activity.
	       getParent().onBackPressed(); 
	}
	
	private Bitmap getScaledBitmap(String pathName)
	{		
		// The view size is measured only once; later pictures reuse it, including after a restore.
		if (imageReqWidth == 0 || imageReqHeight == 0)
		{
			imageReqWidth = miniPicture.getWidth();
			imageReqHeight = miniPicture.getHeight();
		}
		
		return Util.getBitmap(pathName, imageReqWidth, imageReqHeight);
	}
    
    /**
     * Resolves a content Uri to a file path through the media DATA column of the first row.
     */
    private String getPath(Uri uri) 
    {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        // A provider without the DATA column or without a row gives no path, and no picture.
        int columnIndex = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (columnIndex < 0 || !cursor.moveToFirst())
        	return null;
        return cursor.getString(columnIndex);
    }
    
	private void resetTypeButtons()//resets the idea and problem buttons to their normal state
	{		  	
		ideaText.setTextColor(getResources().getColor(R.color.buttonText));
    	ideaText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
    	ideaImage.setPressed(false);
    	ideaImage.setSelected(false);
    	problemText.setTextColor(getResources().getColor(R.color.buttonText));
    	problemText.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
    	problemImage.setPressed(false);
    	problemImage.setSelected(false);
	}
	
	/**
	 * Rebuilds the category spinner with a placeholder at position 0, so category i sits at
	 * position i+1. With no categories, only the placeholder is shown.
	 */
	private void setCategories()
	{
		if (categories!=null)
		{
			String[] titles = new String[categories.length+1];
			String[] subtitles= new String[categories.length+1];
			titles[0] = getString(R.string.submitissue_category_spinner_item);
			subtitles[0] =  getString(R.string.submitissue_subcategory_spinner_item);
			for(int i = 0; i < categories.length; i++)
			{
				titles[i+1] = categories[i].getTitle();
			}
			
		    ArrayAdapter<String> categoryadapter = new ArrayAdapter<String>(context,R.layout.submitissue_spinner, titles);		
		    categoryadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    	categorySpinner.setAdapter(categoryadapter);	
		}
		else
		{
			ArrayAdapter<String> categoryadapter;
			String[] def = {getString(R.string.submitissue_category_spinner_item)};
			categoryadapter = new ArrayAdapter<String>(context,R.layout.submitissue_spinner, def);
			categoryadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			categorySpinner.setAdapter(categoryadapter);
		}
	}
	
	/**
	 * Disabling also shows disableView over the form. The type buttons, subcategory spinner and
	 * location button are not changed here.
	 */
	private void enableFields(boolean enabled)	//enable or disables the input fields to get this in a pretty page view.
	{
		categorySpinner.setClickable(enabled);
		categorySpinner.setFocusable(enabled);
		addPicture.setEnabled(enabled);
		addPicture.setFocusable(enabled);
		descriptionText.setClickable(enabled);
		descriptionText.setFocusable(enabled);
		descriptionText.setFocusableInTouchMode(enabled);
		
		if(enabled)
			disableView.setVisibility(View.GONE);
		else
			disableView.setVisibility(View.VISIBLE);
	}
	
	//clears all textfields, wipes user inputs
	private void clearFields()
	{		
		// Coordinates go back to zero and input is disabled, so a new location must be chosen
		// before the next issue. The categories themselves are kept until a new location replaces
		// them.
		type = null;
		resetTypeButtons();
		imagePath = null;
		miniPicture.setImageResource(R.drawable.submit_issue_camera);
		addPicture.setText(getString(R.string.submitissue_add_picture));
		descriptionTitle.setTextColor(getResources().getColor(R.color.boxText));
		descriptionTitle.setText("Omschrijving");
		descriptionText.setText("");
		// Selecting position 0 puts the placeholder back, and its view is then recolored because
		// validateSubmitIssue may have given it the error color.
		categorySpinner.setSelection(0);
		TextView tv = (TextView) categorySpinner.getChildAt(0);
		tv.setTextColor(getResources().getColor(R.color.buttonText));
		locationTitle.setTextColor(getResources().getColor(R.color.boxText));
		locationText.setText(R.string.submitissue_location_empty);
		locationLoading.setVisibility(View.GONE);
		locationLoading.clearAnimation();
		locationLatitude = 0;
		locationLongitude = 0;
		
		enableFields(false);
	}
}
