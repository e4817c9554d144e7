package nl.pelmerex.library.objects;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A subcategory with a title and an id.
 * 
 */
public class SubCategory implements Parcelable {
	
	 private String subtitle;
	 private int subid;
	 
		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The fields travel inside a Bundle under the keys "title" and "id". The Parcel
			// constructor reads those same keys, so renaming a key on one side loses the value.
			Bundle b = new Bundle();
			b.putString("title", subtitle);
			b.putInt("id", subid);
			dest.writeBundle(b);
		}
		
		/**
		 * This field is needed for Android to be able to create new objects,
		 * individually or as arrays.
		 */
		public static final Parcelable.Creator<SubCategory> CREATOR = new Parcelable.Creator<SubCategory>() {
			public SubCategory createFromParcel(Parcel source) {
				return new SubCategory(source);
			}
		
			public SubCategory[] newArray(int size) {
				return new SubCategory[size];
			}
		};
	
		public SubCategory(){}
		
		/**
		 * Ctor from Parcel, reads the fields back from the written bundle
		 */
		public SubCategory(Parcel source) {
			// This reads back the single Bundle that writeToParcel wrote.
			Bundle b = source.readBundle();
			subtitle = b.getString("title");
			subid = b.getInt("id");
				
		}
		
		/**
		 * Returns the title of the current subcategory
		 * @return string with title of subcategory
		 */
		public String getSubTitle() {
			return subtitle;
		}

		/**
		 * Sets subcategory title
		 * @param title of subcategory
		 */
		public void setSubTitle(String title) {
			this.subtitle = title;
		}

		/**
		 * Returns the id of the current subcategory
		 * @return id of subcategory
		 */
		public int getSubId() {
			return subid;
		}

		/**
		 * Sets subcategory id
		 * @param subid id of subcategory
		 */
		public void setSubId(int subid) {
			this.subid= subid;
		}

}
