package com.zalnovio.app.layout;

import com.zalnovio.app.Utils;
import com.zalnovio.app.layout.LayoutApplier.BorderColorApplier;
import com.zalnovio.app.layout.LayoutApplier.ColorApplier;
import com.zalnovio.app.layout.LayoutApplier.GradientBgColorApplier;
import com.zalnovio.app.layout.LayoutApplier.IconColorApplier;
import com.zalnovio.app.layout.LayoutApplier.SolidBgColorApplier;
import com.zalnovio.app.layout.LayoutApplier.TextColorApplier;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the style template (its colours already filled in by ColorsEngine) into the colour
 * appliers that LayoutApplier sets on tagged views.
 * <p>
 * The template is a tree of objects. An object with a "type" (bg, brdr, txt or icon) and a "data"
 * object is one style: its tag is "clr_" and the names on its path joined by "_" (appHeaderAndroid
 * then icn gives "clr_appHeaderAndroid_icn"). "data" holds one entry per state (default, clicked,
 * selected, checked, disabled):
 * <ul>
 * <li>bg: {type: "solid", color, shadow: {color, blur, x, y}} or {type: "gradient", orientation,
 * color: [{color, position}, ...]}</li>
 * <li>brdr: {top, bottom, right, left}, each {color, width}</li>
 * <li>txt: {color, shadow: {color, blur, x, y}}</li>
 * <li>icon: {color}</li>
 * </ul>
 * Colours are "#RRGGBB" or "#AARRGGBB".
 */
public class LayoutParser {

	private static final String TAG = "LayoutParser";
	/**
	 * This is the root of every tag; each nested key adds "_" and its name.
	 */
	private static final String TAG_PREFIX = "clr";

	private static final String[] BORDERS = new String[] { "top", "bottom", "right", "left" };

	/**
	 * @return style tag to (state name to applier); empty for a null template
	 */
	public static HashMap<String, HashMap<String, ColorApplier>> parse(JSONObject template) {
		HashMap<String, HashMap<String, ColorApplier>> result = new HashMap<String, HashMap<String, ColorApplier>>();
		if (template != null) {
			parseNode(template, TAG_PREFIX, result);
		}
		return result;
	}

	private static void parseNode(JSONObject node, String tag, HashMap<String, HashMap<String, ColorApplier>> result) {
		Object type = node.opt("type");
		JSONObject data = node.optJSONObject("data");
		// A style object is a leaf, so its other children are not searched for more styles.
		if (type instanceof String && data != null) {
			HashMap<String, ColorApplier> states = new HashMap<String, ColorApplier>();
			Iterator<?> stateNames = data.keys();
			while (stateNames.hasNext()) {
				String stateName = (String) stateNames.next();
				JSONObject stateJson = data.optJSONObject(stateName);
				int state = toState(stateName);
				// Unknown state names and entries that are not objects are skipped.
				if (stateJson != null && state != 0) {
					ColorApplier applier = createApplier((String) type, stateJson, state);
					if (applier != null) {
						states.put(stateName, applier);
					}
				}
			}
			// A style whose states all fail still gets an entry, holding an empty map.
			result.put(tag, states);
			return;
		}

		Iterator<?> keys = node.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			JSONObject child = node.optJSONObject(key);
			if (child != null) {
				parseNode(child, tag + "_" + key, result);
			}
		}
	}

	private static ColorApplier createApplier(String type, JSONObject json, int state) {
		if (type.equals("bg")) {
			if ("gradient".equals(json.optString("type"))) {
				JSONArray stops = json.optJSONArray("color");
				int count = (stops != null) ? stops.length() : 0;
				int[] colors = new int[count];
				float[] positions = new float[count];
				for (int i = 0; i < count; i++) {
					JSONObject stop = stops.optJSONObject(i);
					colors[i] = (stop != null) ? parseColor(stop.optString("color")) : 0;
					// A stop without "position" is spread evenly: 3 stops give 0, 0.5 and 1, and a
					// single stop gives 0.
					positions[i] = (stop != null) ? (float) stop.optDouble("position", i / Math.max(1.0, count - 1)) : 0;
				}
				// Fewer than two stops make no gradient; the result is null and that state gets no
				// applier.
				return (count >= 2) ? new GradientBgColorApplier(colors, positions, json.optInt("orientation", GradientBgColorApplier.ORIENTATION_VERTICAL), state) : null;
			}
			JSONObject shadow = json.optJSONObject("shadow");
			if (shadow != null) {
				return new SolidBgColorApplier(parseColor(json.optString("color")), state, parseColor(shadow.optString("color")),
						(float) shadow.optDouble("blur", LayoutApplier.NO_SHADOW_VALUE), (float) shadow.optDouble("x", LayoutApplier.NO_SHADOW_VALUE),
						(float) shadow.optDouble("y", LayoutApplier.NO_SHADOW_VALUE));
			}
			return new SolidBgColorApplier(parseColor(json.optString("color")), state);
		} else if (type.equals("brdr")) {
			int[] colors = new int[BORDERS.length];
			float[] widths = new float[BORDERS.length];
			for (int i = 0; i < BORDERS.length; i++) {
				JSONObject border = json.optJSONObject(BORDERS[i]);
				colors[i] = (border != null) ? parseColor(border.optString("color")) : 0;
				// A missing side gets colour 0 and width -1.
				widths[i] = (border != null) ? (float) border.optDouble("width", -1) : -1;
			}
			return new BorderColorApplier(colors, widths, state);
		} else if (type.equals("txt")) {
			JSONObject shadow = json.optJSONObject("shadow");
			if (shadow != null) {
				return new TextColorApplier(parseColor(json.optString("color")), (float) shadow.optDouble("blur", -1), parseColor(shadow.optString("color")),
						(float) shadow.optDouble("x", -1), (float) shadow.optDouble("y", -1), state);
			}
			// The value -1 is passed for blur, shadow colour, x and y when there is no shadow
			// object.
			return new TextColorApplier(parseColor(json.optString("color")), -1, -1, -1, -1, state);
		} else if (type.equals("icon")) {
			return new IconColorApplier(parseColor(json.optString("color")), state);
		}
		Utils.Log.w(TAG, "Unknown style type: " + type);
		return null;
	}

	private static int toState(String stateName) {
		if (stateName.equals("default")) {
			return android.R.attr.state_enabled;
		} else if (stateName.equals("clicked")) {
			return android.R.attr.state_pressed;
		} else if (stateName.equals("selected")) {
			return android.R.attr.state_selected;
		} else if (stateName.equals("checked")) {
			return android.R.attr.state_checked;
		} else if (stateName.equals("disabled")) {
			return android.R.attr.state_empty;
		}
		return 0;
	}

	/**
	 * A missing or unreadable colour is transparent (0).
	 */
	private static int parseColor(String color) {
		try {
			// The value is trimmed so padded colours still parse; "#RRGGBB" gets full alpha.
			return android.graphics.Color.parseColor(color.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
