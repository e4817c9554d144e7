/*
 * Holds one comment's author name, text and date, and turns them into a Parcel and back as a
 * single Bundle, which CREATOR hands to the Parcel constructor.
 */
package nl.pelmerex.library.objects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * A comment on an issue. It travels in saved state inside a Bundle.
 */
public class Comment implements Parcelable {

	private String name;
	private String body;
	private Date date;

	public Comment() {}

	/**
	 * Reads back the Bundle that writeToParcel wrote.
	 */
	public Comment(Parcel source) {
		Bundle b = source.readBundle();
		name = b.getString("name");
		body = b.getString("body");
		// A missing key means the date was null when written; without this check getLong would
		// give 0 and the comment would come back dated at the epoch.
		date = b.containsKey("date") ? new Date(b.getLong("date")) : null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle b = new Bundle();
		b.putString("name", name);
		b.putString("body", body);
		// Only a non-null date is stored, as its millisecond time.
		if (date != null) {
			b.putLong("date", date.getTime());
		}
		dest.writeBundle(b);
	}

	public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
		public Comment createFromParcel(Parcel source) {
			return new Comment(source);
		}

		public Comment[] newArray(int size) {
			return new Comment[size];
		}
	};

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setDate(Date date) {
		this.date = date;
	}
}
