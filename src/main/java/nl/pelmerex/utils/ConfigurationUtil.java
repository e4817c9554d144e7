/*
 * Chooses between the ArcGIS and Google map screens from the mapType string resource: "arcgis" in
 * any letter case picks ArcGIS, and any other value picks Google. Both methods apply the same
 * test, one for the map tab and one for the location picker.
 */
package nl.pelmerex.utils;

import android.content.Context;
import android.content.Intent;

import nl.pelmerex.fietsersbond.R;
import nl.pelmerex.maps.ArcGISLocationPicker;
import nl.pelmerex.maps.ArcGISMapsTab;
import nl.pelmerex.maps.GoogleLocationPicker;
import nl.pelmerex.maps.GoogleMapsTab;

public class ConfigurationUtil {
	
	public static Intent getMapsIntent(Context context) {
		if (context.getString(R.string.mapType).equalsIgnoreCase("arcgis")) {
			return new Intent().setClass(context, ArcGISMapsTab.class);
		} else {
			return new Intent().setClass(context, GoogleMapsTab.class);
		}
	}

	public static Intent getLocationPickerIntent(Context context) {
		if (context.getString(R.string.mapType).equalsIgnoreCase("arcgis")) {
			return new Intent().setClass(context, ArcGISLocationPicker.class);
		} else {
			return new Intent().setClass(context, GoogleLocationPicker.class);
		}
	}
	
}
