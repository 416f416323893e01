package com.zalnovio.app.pages.map;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.zalnovio.app.Utils;

import java.util.List;
import java.util.Locale;

/**
 * Gives the map display for the app's map state (AppDataImpl: 0 Kindle, 1 Google Maps v1,
 * 2 Google Maps v2, 3 external). No in-app map renderer is part of this build, so every state
 * gets the external display, which opens the markers in the device's maps app.
 */
public class MapFactory {
	private static final String TAG = "MapFactory";

	/**
	 * One display with no state of its own serves every caller.
	 */
	private static final IMapDisplay sExternalMapDisplay = new ExternalMapDisplay();

	/**
	 * The map state is not read, so every value, including unknown ones, gets the shared external
	 * display.
	 */
	public static IMapDisplay getMapDisplayInstance(int mapState) {
		return sExternalMapDisplay;
	}

	public static IMapDisplay getExternalMapDisplay() {
		return sExternalMapDisplay;
	}

	/**
	 * Starts a geo: intent centred on the marker and naming it (a geo: URI holds one place);
	 * with several markers it lists their titles first and opens the one chosen. Answers the
	 * started intent or the shown list, or null when there is no marker or no maps app.
	 */
	private static class ExternalMapDisplay implements IMapDisplay {

		@Override
		public Object showMap(final FragmentActivity activity, final String title, final List<MapMarker> markers) {
			if (activity == null || markers == null || markers.isEmpty()) {
				return null;
			} else if (markers.size() == 1) {
				return open(activity, title, markers.get(0));
			}
			String[] titles = new String[markers.size()];
			for (int i = 0; i < titles.length; i++) {
				titles[i] = Utils.Strings.isBlankString(markers.get(i).getTitle()) ? markers.get(i).getAddress() : markers.get(i).getTitle();
				if (titles[i] == null) {
					// Only a null address falls back to the coordinates. Locale.US keeps dot
					// decimals, e.g. "52.520000,13.405000".
					titles[i] = String.format(Locale.US, "%f,%f", markers.get(i).getLatitude(), markers.get(i).getLongitude());
				}
			}
			return new AlertDialog.Builder(activity).setTitle(title).setItems(titles, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// showMap has already returned the dialog, so the intent started by a pick is
					// not passed back.
					open(activity, title, markers.get(which));
				}
			}).show();
		}

		private Intent open(FragmentActivity activity, String title, MapMarker marker) {
			// Locale.US keeps the decimal point a dot in the geo: URI whatever the device
			// language.
			String point = String.format(Locale.US, "%f,%f", marker.getLatitude(), marker.getLongitude());
			String label = marker.getTitle();

			if (Utils.Strings.isBlankString(label)) {
				// The label falls back from the marker title to its address, then to the list
				// title.
				label = !Utils.Strings.isBlankString(marker.getAddress()) ? marker.getAddress() : title;
			}

			String query = point;

			if (!Utils.Strings.isBlankString(label)) {
				// This gives "lat,lng(label)", e.g. "52.520000,13.405000(Station)". It is encoded
				// whole into q.
				query += "(" + label + ")";
			}

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + point + "?q=" + Uri.encode(query)));

			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Utils.Log.w(TAG, "No maps app to show the markers", e);
				return null;
			}

			return intent;
		}
	}
}
