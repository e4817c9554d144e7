/*
 * Carries one issue's fields, from its position and status to its vote count and image urls, and
 * turns them into a Parcel and back. writeToParcel packs every field into one Bundle under a key
 * named after the field, and the Parcel constructor, reached through CREATOR, reads each key back,
 * so the two key sets must stay in step. The enums travel as their constant names and the date as
 * milliseconds, left out when null.
 */
package nl.pelmerex.library.objects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import nl.pelmerex.library.Util;
import nl.pelmerex.library.objects.enums.IssueStatus;
import nl.pelmerex.library.objects.enums.IssueType;

/**
 * An issue as the API returns it. It travels in intents and saved state inside a Bundle.
 */
public class Issue implements Parcelable {

	private int id;
	private String title;
	private String description;
	private String category;
	private IssueType type;
	private double latitude;
	private double longitude;
	private IssueStatus status;
	private String statusDescription;
	private String name;
	private Date date;
	private int votes;
	private String imageUrl;
	private String imageThumbnailUrl;

	public Issue() {}

	/**
	 * Reads back the Bundle that writeToParcel wrote.
	 */
	public Issue(Parcel source) {
		// With named keys the fields can be read in any order; a key that was never written gives
		// the Bundle's default, 0 for numbers and null for strings.
		Bundle b = source.readBundle();
		id = b.getInt("id");
		title = b.getString("title");
		description = b.getString("description");
		category = b.getString("category");
		// The type and status come back through Util from the constant name writeToParcel stored,
		// which is null when the field was null.
		type = Util.valueOfIssueType(b.getString("type"));
		latitude = b.getDouble("latitude");
		longitude = b.getDouble("longitude");
		status = Util.valueOfIssueStatus(b.getString("status"));
		statusDescription = b.getString("statusDescription");
		name = b.getString("name");
		// Without the key check a null date would return as new Date(0), since getLong gives 0 for
		// a missing key.
		date = b.containsKey("date") ? new Date(b.getLong("date")) : null;
		votes = b.getInt("votes");
		imageUrl = b.getString("imageUrl");
		imageThumbnailUrl = b.getString("imageThumbnailUrl");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Bundle b = new Bundle();
		b.putInt("id", id);
		b.putString("title", title);
		b.putString("description", description);
		b.putString("category", category);
		// Stored by name so the Bundle holds only strings; a null type is written as null instead
		// of calling name() on it.
		b.putString("type", type == null ? null : type.name());
		b.putDouble("latitude", latitude);
		b.putDouble("longitude", longitude);
		b.putString("status", status == null ? null : status.name());
		b.putString("statusDescription", statusDescription);
		b.putString("name", name);
		// The constructor reads the absence of this key as a null date.
		if (date != null) {
			b.putLong("date", date.getTime());
		}
		b.putInt("votes", votes);
		b.putString("imageUrl", imageUrl);
		b.putString("imageThumbnailUrl", imageThumbnailUrl);
		// The whole Bundle is one value in the Parcel, matching the single readBundle in the
		// constructor.
		dest.writeBundle(b);
	}

	/**
	 * Android uses this to rebuild an Issue from a Parcel, such as when getParcelableExtra reads
	 * it from an intent.
	 */
	public static final Parcelable.Creator<Issue> CREATOR = new Parcelable.Creator<Issue>() {
		public Issue createFromParcel(Parcel source) {
			return new Issue(source);
		}

		public Issue[] newArray(int size) {
			return new Issue[size];
		}
	};

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public IssueType getType() {
		return type;
	}

	public void setType(IssueType type) {
		this.type = type;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public IssueStatus getStatus() {
		return status;
	}

	public void setStatus(IssueStatus status) {
		this.status = status;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getVotes() {
		return votes;
	}

	public void setVotes(int votes) {
		this.votes = votes;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getImageThumbnailUrl() {
		return imageThumbnailUrl;
	}

	public void setImageThumbnailUrl(String imageThumbnailUrl) {
		this.imageThumbnailUrl = imageThumbnailUrl;
	}
}
