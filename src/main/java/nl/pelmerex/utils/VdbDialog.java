/*
 * Builds alert dialogs around a custom view holding an icon and a text. Its setMessage overloads
 * write into that text view, its setTitle overloads write into the builder's own message, and
 * setIcon picks the image or hides it. Each setter returns this as VdbDialog so calls can be
 * chained.
 */
package nl.pelmerex.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import nl.pelmerex.fietsersbond.R;

public class VdbDialog extends AlertDialog.Builder {
	
	private TextView text;
	private ImageView image;
	
	public enum DialogIcon {
		POSITIVE, NEGATIVE, NONE
	}
	
	public VdbDialog(Context context) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.dialog, null);
		
		// The setters write into these views, so they are looked up once when the layout is
		// inflated.
		this.image = (ImageView) view.findViewById(R.id.dialogImage);
		this.text = (TextView) view.findViewById(R.id.dialogText);
		
		setView(view);
	}
	
	public VdbDialog setTitle(CharSequence title) {
		// The title goes into the builder's message area, not the dialog's title bar.
		super.setMessage(title);
		return this;
	}
	
	public VdbDialog setTitle(int titleId) {
		super.setMessage(titleId);
		return this;
	}
	
	public VdbDialog setMessage(CharSequence message) {
		text.setText(message);
		return this;
	}
	
	public VdbDialog setMessage(int messageId) {
		text.setText(messageId);
		return this;
	}
	
	/**
	 * NONE, or any value that is not POSITIVE or NEGATIVE, hides the image.
	 */
	public VdbDialog setIcon(DialogIcon icon) {
		if (icon == DialogIcon.POSITIVE) {
			image.setVisibility(View.VISIBLE);
			image.setImageResource(R.drawable.icon_resolved);
		} else if (icon == DialogIcon.NEGATIVE) {
			image.setVisibility(View.VISIBLE);
			image.setImageResource(R.drawable.icon_noresponse);
		} else {
			image.setVisibility(View.GONE);
		}
		return this;
	}
}
