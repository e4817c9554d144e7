/*
 * Shows one issue that comes from the intent or from saved state: onCreate picks the button layout
 * by whether the issue has an image URL, and setValues fills the fields and then starts the
 * comments and the thumbnail. Voting, commenting, loading comments and loading the thumbnail each
 * run their request on a new background thread. That thread puts the result or the caught
 * exception in Message.obj and posts it to a Handler, so views are changed only in handleMessage.
 * The vote and comment flows share progressDialog and the orientation lock: each submit method
 * sets both, and its handler releases them. The comments array is saved with the issue, so a
 * recreated activity can show the comments without fetching them again.
 */
package nl.pelmerex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;

import nl.pelmerex.fietsersbond.R;
import nl.pelmerex.library.RequestManager;
import nl.pelmerex.library.Util;
import nl.pelmerex.library.objects.Comment;
import nl.pelmerex.library.objects.Issue;
import nl.pelmerex.library.objects.RequestErrorResult;
import nl.pelmerex.library.objects.enums.IssueStatus;
import nl.pelmerex.library.objects.enums.IssueType;
import nl.pelmerex.library.objects.exceptions.APIException;
import nl.pelmerex.library.objects.exceptions.ForbiddenException;
import nl.pelmerex.utils.UserInfo;
import nl.pelmerex.utils.UserInfoUtil;

public class IssueActivity extends Activity {
	
	private Context context;
	private Issue issue;
	private ProgressDialog progressDialog;
	private ImageView commentsLoading;
	
	/**
	 * Comments loaded for the issue. Null means they are not loaded yet, and getComments uses that
	 * to choose between fetching and showing them. The array is also written to the saved state.
	 */
	private Comment[] comments;
	
	/**
	 * Receives the outcome of submitVote. ForbiddenException is tested before APIException, so an
	 * object that matches both goes to the forbidden handling instead of the generic error toast.
	 */
	private Handler submitVoteCompleted = new Handler() {
        @Override
        public void handleMessage(Message msg) {        
        	// Releases the orientation lock set in submitVote, so rotation works again once the
        	// request has ended.
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        	
        	if (progressDialog.getWindow() != null) {
        		progressDialog.dismiss();
        	}
        	
        	if( msg.obj instanceof ForbiddenException ) {
	    		UserInfoUtil.handleForbiddenException(context);
	    	} else if( msg.obj instanceof APIException ) {
	    		Toast.makeText(context, context.getString(R.string.issue_dialog_vote_error), Toast.LENGTH_LONG).show();	    		
	    	} else if( msg.obj.getClass() == RequestErrorResult.class ) {
	    		RequestErrorResult result = (RequestErrorResult) msg.obj;
	    		
	    		if( result.isSuccess() ) {
	    			Toast.makeText(context, context.getString(R.string.issue_dialog_vote_confirmation), Toast.LENGTH_LONG).show();
	    		} else {
	    			Toast.makeText(context, context.getString(R.string.issue_dialog_vote_error), Toast.LENGTH_LONG).show();
	    		}
	    	}
        }
    };
    
    /**
     * Same flow as submitVoteCompleted, except on either failure path. There the typed text is
     * read back from the message's data bundle and the comment dialog reopens with it, so the user
     * does not lose what they wrote.
     */
    private Handler submitCommentCompleted = new Handler() {
        @Override
        public void handleMessage(Message msg) {        
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        	
        	if (progressDialog.getWindow() != null) {
        		progressDialog.dismiss();
        	}
        	
        	if( msg.obj instanceof ForbiddenException ) {
	    		UserInfoUtil.handleForbiddenException(context);	    		
	    	} else if( msg.obj instanceof APIException ) {
	    		Toast.makeText(context, context.getString(R.string.issue_dialog_comment_error), Toast.LENGTH_LONG).show();
	    		String comment = msg.getData().getString("comment");
	    		showSubmitCommentDialog(comment);
	    	} else if( msg.obj.getClass() == RequestErrorResult.class ) {
	    		RequestErrorResult result = (RequestErrorResult) msg.obj;
	    		
	    		if( result.isSuccess() ) {
	    			Toast.makeText(context, context.getString(R.string.issue_dialog_comment_confirmation), Toast.LENGTH_LONG).show();
	    		} else {
	    			Toast.makeText(context, context.getString(R.string.issue_dialog_comment_error), Toast.LENGTH_LONG).show();
	    			String comment = msg.getData().getString("comment");
		    		showSubmitCommentDialog(comment);
	    		}
	    	}
        }
    };
    
    /**
     * Always hides the spinner that loadComments started. An APIException adds a centred error
     * line to the comments layout, and a Comment[] is stored in comments and rendered. A null obj
     * leaves the layout empty.
     */
    private Handler getCommentsCompleted = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	commentsLoading.clearAnimation();
    		commentsLoading.setVisibility(View.GONE);
        	
        	if (msg.obj != null) {        		
        		LinearLayout commentLayout = (LinearLayout) findViewById(R.id.issueCommentsLayout);
        		int textColor = getResources().getColor (R.color.boxText);
	        	
	        	if( msg.obj instanceof APIException ) {
	        		TextView text = new TextView(context);
	        		text.setText(context.getString(R.string.issue_comments_error));
	        		text.setTextColor(textColor);
	        		text.setGravity(Gravity.CENTER_HORIZONTAL);
	        		commentLayout.addView(text);
	        	} else if( msg.obj.getClass() == Comment[].class ) {
	        		comments = (Comment[]) msg.obj;
	        		showComments();
	        	}
        	}
        }
    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.issue);
		
		context = this;
		
		commentsLoading = (ImageView) findViewById(R.id.issueCommentsLoading);
		
		// Restored state takes precedence over the intent. Restoring comments here lets
		// getComments skip the network fetch.
		if (savedInstanceState != null) {
			issue = savedInstanceState.getParcelable("issue");
			// After the process ended the array comes back as Parcelable[], so it is copied.
			Parcelable[] savedComments = savedInstanceState.getParcelableArray("comments");
			comments = savedComments == null ? null : new Comment[savedComments.length];
			if (savedComments != null) System.arraycopy(savedComments, 0, comments, 0, savedComments.length);
		} else {
			issue = getIntent().getParcelableExtra("issue");			
		}
		
		// Without an issue the activity has nothing to show, so it closes before any view reads
		// from it.
		if (issue == null) {
			finish();
			return;
		}
		
		LinearLayout container = (LinearLayout) findViewById(R.id.issueMainView);

		// Index 1 makes the button bar the second child of the main view. The image variant is
		// chosen by the same null check on the image URL that setValues uses before loading the
		// thumbnail.
		if (issue.getImageUrl() == null) {
			container.addView(getLayoutInflater().inflate(
					R.layout.issue_buttons_no_image, null), 1);
		} else {
			container.addView(
					getLayoutInflater().inflate(R.layout.issue_buttons_image,
							null), 1);
		}

		Button iSubmitVote = (Button) findViewById(R.id.issueSubmitVote);
		Button iSubmitComment = (Button) findViewById(R.id.issueSubmitComment);
		Button iShare = (Button) findViewById(R.id.issueShare);

		iSubmitVote.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showSubmitVoteDialog();
			}
		});

		iSubmitComment.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showSubmitCommentDialog();
			}
		});
		
		iShare.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) {
				// The share text is the string resource with the issue id appended directly. For
				// an id of 42, "42" is added right after the resource text with no separator.
				String message = context.getString(R.string.issue_dialog_share_message) + issue.getId();
				String title = context.getString(R.string.issue_dialog_share_title);
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(Intent.createChooser(sendIntent, title));
			}
		});

		setValues();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {		
		super.onSaveInstanceState(outState);
		// The comments array is saved even while it is null, and onCreate restores it as null, so
		// an unfinished load is started again.
		outState.putParcelable("issue", issue);
		outState.putParcelableArray("comments", comments);
	}

	/**
	 * Fills the views from issue and picks the status icon. It then makes the main view visible
	 * and starts the comments, plus the thumbnail only when there is an image URL.
	 */
	private void setValues() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

		ImageView iStatusImage = (ImageView) findViewById(R.id.issueStatusImage);
		TextView iTitle = (TextView) findViewById(R.id.issueTitle);
		TextView iCategory = (TextView) findViewById(R.id.issueCategory);
		TextView iStatus = (TextView) findViewById(R.id.issueStatus);
		TextView iName = (TextView) findViewById(R.id.issueName);
		TextView iDate = (TextView) findViewById(R.id.issueDate);
		TextView iDescription = (TextView) findViewById(R.id.issueDescription);
		TextView iVoteCount = (TextView) findViewById(R.id.issueVoteCount);

		iTitle.setText(issue.getTitle());
		iCategory.setText(issue.getCategory());
		iName.setText(issue.getName());
		// The date is shown as day, month and four-digit year, separated by dashes.
		iDate.setText(dateFormat.format(issue.getDate()));
		iDescription.setText(issue.getDescription());
		iStatus.setText(issue.getStatusDescription());
		// The label and the count are joined by one space. For seven votes the text ends in " 7".
		iVoteCount.setText(context.getString(R.string.issue_comments_number_of_votes) + " " + issue.getVotes());

		// Closed and resolved issues get the resolved icon whatever their type. Other issues get
		// an icon by type. A type other than PROBLEM or IDEA leaves the image as the layout set
		// it.
		if (issue.getStatus() == IssueStatus.CLOSED
				|| issue.getStatus() == IssueStatus.RESOLVED) {
			iStatusImage.setImageDrawable(getResources().getDrawable(
					R.drawable.icon_resolved));
		} else {
			if (issue.getType() == IssueType.PROBLEM) {
				iStatusImage.setImageDrawable(getResources().getDrawable(
						R.drawable.icon_problem));
			} else if (issue.getType() == IssueType.IDEA) {
				iStatusImage.setImageDrawable(getResources().getDrawable(
						R.drawable.icon_idea));
			}
		}
		
		findViewById(R.id.issueMainView).setVisibility(View.VISIBLE);
		
		getComments();
		
		if (issue.getImageUrl() != null) {
			getImageThumbnail();
		}
	}
	
	/**
	 * Clicking the thumbnail opens PictureActivity with the full image URL. Only the smaller
	 * thumbnail URL is downloaded here, on a background thread.
	 */
	private void getImageThumbnail() {
		final ImageView imageView = (ImageView) findViewById(R.id.issuePhotoThumbnail);
		imageView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent().setClass(context, PictureActivity.class);
				intent.putExtra("url", issue.getImageUrl());
				startActivity(intent);
			}
		});
		
		final Handler completed = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	// Only a Drawable replaces the image. A download exception, or a null from
            	// createFromStream, is ignored, and the view keeps what it showed before.
            	if( msg.obj instanceof Drawable ) {
            		imageView.setImageDrawable( (Drawable) msg.obj );
            		imageView.setBackgroundColor(Color.TRANSPARENT);
            	}
            }
		};
		
		new Thread() {
            public void run() {
        		Message message = new Message();
        		
        		try {
        			URL url = new URL( issue.getImageThumbnailUrl() );
					InputStream input = (InputStream) url.getContent();
					message.obj = Drawable.createFromStream(input, "web");
					input.close();
				} catch (Exception e) {
	        		message.obj = e;
				}
        		
        		completed.sendMessage(message);
            }  
        }.start();
	}

	/**
	 * Voting requires a logged-in user. Otherwise the login-required handling runs with the
	 * vote-specific text. Confirming calls submitVote, and cancelling only closes the dialog.
	 */
	private void showSubmitVoteDialog() {
		UserInfo userInfo = UserInfo.getUserInfo(context);
		
		if( userInfo.isUser() ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(context.getString(R.string.issue_dialog_vote_question));
			builder.setPositiveButton(context.getString(R.string.issue_dialog_vote_yes), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			        submitVote();
			    }
			});
			
			builder.setNegativeButton(context.getString(R.string.issue_dialog_vote_no), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			        dialog.cancel();
			    }
			});
			
			builder.show(); 	
		} else {
			UserInfoUtil.handleLoginRequired(context, R.string.issue_dialog_vote_login_required);
		}
	}

	private void submitVote() {
		// The progress dialog is indeterminate and not cancelable, so it stays until
		// submitVoteCompleted dismisses it. The orientation stays locked until that handler
		// switches back to sensor orientation.
		progressDialog = ProgressDialog.show(context, context.getString(R.string.issue_please_wait), context.getString(R.string.issue_dialog_vote_please_wait), true, false);
		Util.lockOrientation(this);
		
		// The request runs off the main thread. Its result, or the APIException it threw, reaches
		// submitVoteCompleted through message.obj.
		new Thread() {
            public void run() {
            	Message message = new Message();
            	
            	UserInfo userInfo = UserInfo.getUserInfo(context);
            	
				try {
					message.obj = RequestManager.submitVote(userInfo.getUsername(), userInfo.getPasswordHash(), issue.getId());
				} catch (APIException e) {
					message.obj = e;
				}
            	
            	submitVoteCompleted.sendMessage(message);
            } 
        }.start();
	}

	private void showSubmitCommentDialog() {
		showSubmitCommentDialog("");
	}
	
	/**
	 * comment prefills the input, which restores the text after a failed submit. The positive
	 * button with empty text does nothing, so no empty comment is sent.
	 */
	private void showSubmitCommentDialog(final String comment) {
		UserInfo userInfo = UserInfo.getUserInfo(context);
		
		if( userInfo.isUser() ) {
			LayoutInflater factory = LayoutInflater.from(this);
		    final View layout = factory.inflate(R.layout.dialog_commet, null);
		    final EditText input = (EditText) layout.findViewById(R.id.issueCommentInput);
		    input.setText(comment);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(context.getString(R.string.issue_dialog_comment_question));
			builder.setPositiveButton(context.getString(R.string.issue_dialog_comment_yes), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	if(input.getText().toString().length() > 0)
			    		submitComment(input.getText().toString());
			    }
			});
			
			builder.setNegativeButton(context.getString(R.string.issue_dialog_comment_no), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			        dialog.cancel();
			    }
			});
			
			builder.setView(layout);
			builder.show(); 	
		} else {
			UserInfoUtil.handleLoginRequired(context, R.string.issue_dialog_comments_login_required);
		}
	}

	
	/**
	 * The comment is attached to the message, so the handler can reopen the dialog with it when the
	 * comment was not placed.
	 */
	private void submitComment(final String comment) {
		// Same dialog and orientation handling as submitVote. Both are undone in
		// submitCommentCompleted.
		progressDialog = ProgressDialog.show(context, context.getString(R.string.issue_please_wait), context.getString(R.string.issue_dialog_comment_please_wait), true, false);
		Util.lockOrientation(this);		
		
		new Thread() {
            public void run() {
            	Message message = new Message();
            	// The text goes in the message data, apart from obj, so the handler can read it
            	// whatever obj holds.
            	Bundle data = new Bundle ();
            	data.putString("comment", comment);
            	message.setData(data);
            	
            	UserInfo userInfo = UserInfo.getUserInfo(context);
            	
				try {
					message.obj = RequestManager.submitComment(userInfo.getUsername(), userInfo.getPasswordHash(), issue.getId(), comment);
				} catch (APIException e) {
					message.obj = e;
				}
            	
            	submitCommentCompleted.sendMessage(message);
            } 
        }.start();
	}
	
	/**
	 * For each comment it adds two TextViews to the comments layout: the name in bold with a
	 * colon, and the body followed by a newline that leaves a gap. An empty array shows a centred
	 * no-comments line instead.
	 */
	private void showComments() {
		LinearLayout commentLayout = (LinearLayout) findViewById(R.id.issueCommentsLayout);
		int textColor = getResources().getColor (R.color.boxText);
		
		if (comments == null || comments.length > 0) {
        	for(Comment comment : comments) {
        		TextView commentName = new TextView(context);
        		commentName.setText(comment.getName() +":");
        		commentName.setTextColor(textColor);
        		commentName.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        		
        		TextView commentBody = new TextView(context);
        		commentBody.setText(comment.getBody() + "\n");
        		commentBody.setTextColor(textColor);
        		
        		commentLayout.addView(commentName);
        		commentLayout.addView(commentBody);
        	}				
		} else {
			TextView text = new TextView(context);
    		text.setText(context.getString(R.string.issue_comments_no_comments));
    		text.setTextColor(textColor);
    		text.setGravity(Gravity.CENTER_HORIZONTAL);
    		commentLayout.addView(text);
		}
	}
	
	/**
	 * Shows the spinner and fetches the comments on a background thread.
	 */
	private void loadComments() {
		commentsLoading.startAnimation(AnimationUtils.loadAnimation(this, R.anim.loading_animation));
		commentsLoading.setVisibility(View.VISIBLE);
		
		new Thread() {
            public void run() {
            	Message message = new Message();
            	
				try {
					// If the request throws, obj carries the exception, and the handler shows the
					// error line.
					message.obj = RequestManager.getComments(issue.getId());
				} catch (APIException e) {
					message.obj = e;
				}
            	
				getCommentsCompleted.sendMessage(message);
            } 
		}.start();
	}
	
	/**
	 * Comments that are already loaded, for example after a restore, are shown straight away. They
	 * are fetched only when comments is null.
	 */
	private void getComments() {
		if ( comments != null) {
			showComments();
		} else {
			loadComments();
		}
	}
}
