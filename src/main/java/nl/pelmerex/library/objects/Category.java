package nl.pelmerex.library.objects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A category with its subcategories; the subcategory titles and ids are two parallel lists. It
 * travels in saved state inside a Bundle.
 */
public class Category implements Parcelable {

	private int id;
	private String title;
	private ArrayList<String> subTitle = new ArrayList<String>();
	private ArrayList<Integer> subId = new ArrayList<Integer>();

	public Category() {}

	/**
	 * Reads back the Bundle that writeToParcel wrote.
	 */
	public Category(Parcel source) {
		Bundle b = source.readBundle();
		id = b.getInt("id");
		title = b.getString("title");
		subTitle = b.getStringArrayList("subTitle");
		subId = b.getIntegerArrayList("subId");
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
		b.putStringArrayList("subTitle", subTitle);
		b.putIntegerArrayList("subId", subId);
		dest.writeBundle(b);
	}

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		public Category createFromParcel(Parcel source) {
			return new Category(source);
		}

		public Category[] newArray(int size) {
			return new Category[size];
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

	public ArrayList<String> getSubTitle() {
		return subTitle;
	}

	/**
	 * Adds a subcategory title; setSubId adds its id at the same position.
	 */
	public void setSubTitle(String subTitle) {
		this.subTitle.add(subTitle);
	}

	public ArrayList<Integer> getSubId() {
		return subId;
	}

	public void setSubId(int subId) {
		this.subId.add(subId);
	}
}
