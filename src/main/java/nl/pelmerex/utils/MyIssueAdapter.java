/*
 * Shows each Issue as a list row with a type icon, title and description.
 */
package nl.pelmerex.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import nl.pelmerex.fietsersbond.R;
import nl.pelmerex.library.objects.Issue;
import nl.pelmerex.library.objects.enums.IssueType;

public class MyIssueAdapter extends ArrayAdapter<Issue> {

	private Context context;
	/**
	 * The same array handed to the superclass; getView reads rows from it directly.
	 */
	private Issue items[];
	
	public MyIssueAdapter(Context context, int textViewResourceId, Issue[] objects) {
		super(context, textViewResourceId, objects);
		this.items = objects;
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		
		// A recycled row is reused as is; only a missing one is inflated.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.myissues_item, null);
		}
		
		Issue i = items[position];
		// A null entry returns the row untouched, so a recycled row keeps its old content.
		if (i != null) {
			ImageView image = (ImageView) v.findViewById(R.id.myIssuesImage);
			TextView titel = (TextView) v.findViewById(R.id.myIssuesTitel);
			TextView description = (TextView) v.findViewById(R.id.myIssuesDescription);
			
			// Types other than IDEA and PROBLEM leave the image as it was, so a recycled row may
			// show the previous icon.
			if (i.getType() == IssueType.IDEA) {
				image.setImageResource(R.drawable.icon_idea);
			} else if (i.getType() == IssueType.PROBLEM) {
				image.setImageResource(R.drawable.icon_problem);
			}			
			titel.setText(i.getTitle());
			description.setText(i.getDescription());
		}
		return v;
	}
	
	
}
