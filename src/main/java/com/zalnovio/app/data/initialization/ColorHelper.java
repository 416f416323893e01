package com.zalnovio.app.data.initialization;

import com.zalnovio.app.Utils;

import java.util.Locale;

import org.json.JSONArray;

/**
 * The colour math of the style template. ColorsEngine hands each templated colour the AMS colour
 * it names and the template's params; these functions change that colour in HSL space.
 * Colours come in as "#RRGGBB" or "#AARRGGBB" and go out as "#AARRGGBB". Hue is in degrees,
 * saturation and lightness in percent (0..100), alpha in 0..1.
 */
public class ColorHelper {

	private static final String TAG = "ColorHelper";

	/**
	 * Reads the four hsla numbers of a template "params" array; a missing or non-numeric entry
	 * reads as 0.
	 */
	public static double[] returnDoubleParams(JSONArray params) {
		double[] result = new double[4];
		// Null params give four zeros.
		for (int i = 0; params != null && i < result.length; i++) {
			result[i] = params.optDouble(i, 0);
			// optDouble can still give NaN, for example for the string "NaN", which would carry
			// through all the colour math.
			if (Double.isNaN(result[i])) {
				result[i] = 0;
			}
		}
		return result;
	}

	/**
	 * Moves the colour by the given amounts: hue turned by h degrees, saturation and lightness
	 * moved by s and l percent points, alpha moved by a. Zeros give the colour back unchanged.
	 * 
	 * @return the new colour, or null when the colour can't be read
	 */
	public static String hsla(String color, double h, double s, double l, double a) {
		double[] hsla = toHsla(color);
		if (hsla == null) {
			return null;
		}
		// Nothing is bounded here. fromHsla wraps the hue and clamps the rest, so lightness 80
		// moved by 30 ends at 100 (white), not 110.
		hsla[0] += h;
		hsla[1] += s;
		hsla[2] += l;
		hsla[3] += a;
		return fromHsla(hsla);
	}

	/**
	 * Sets the parts of the colour that params give: params holds [h, s, l, a], each a number that
	 * replaces that part, or null to keep it.
	 * 
	 * @return the new colour, or null when the colour can't be read
	 */
	public static String process_hsla(String color, JSONArray params) {
		double[] hsla = toHsla(color);
		if (hsla == null) {
			return null;
		}
		for (int i = 0; params != null && i < hsla.length; i++) {
			// Without a fallback, optDouble gives NaN for null or missing entries, so those parts
			// keep their value. For example, [null, null, 50, null] sets only lightness to 50.
			double value = params.optDouble(i);
			if (!Double.isNaN(value)) {
				hsla[i] = value;
			}
		}
		return fromHsla(hsla);
	}

	/**
	 * Threshold hsla, used to keep a colour readable over the AMS colour: when the colour's
	 * lightness is below threshold (percent) the darkParams are applied, otherwise the lightParams,
	 * both as in process_hsla.
	 */
	public static String t_hsla(String color, double threshold, JSONArray darkParams, JSONArray lightParams) {
		double[] hsla = toHsla(color);
		if (hsla == null) {
			return null;
		}
		// For example, with threshold 50, #333333 has lightness 20, so darkParams apply.
		return process_hsla(color, hsla[2] < threshold ? darkParams : lightParams);
	}

	/**
	 * @return {h, s, l, a} of a "#RRGGBB" or "#AARRGGBB" colour, or null
	 */
	private static double[] toHsla(String color) {
		int argb;
		try {
			// A null colour throws on trim and is caught here as well, giving null.
			argb = android.graphics.Color.parseColor(color.trim());
		} catch (Exception e) {
			Utils.Log.w(TAG, "Not a colour: " + color);
			return null;
		}
		// The masks drop the sign that >> keeps. Alpha below uses >>> for the same reason.
		double r = ((argb >> 16) & 0xFF) / 255.0;
		double g = ((argb >> 8) & 0xFF) / 255.0;
		double b = (argb & 0xFF) / 255.0;
		double max = Math.max(r, Math.max(g, b));
		double min = Math.min(r, Math.min(g, b));
		double l = (max + min) / 2;
		double h = 0;
		double s = 0;
		if (max != min) {
			double d = max - min;
			s = l > 0.5 ? d / (2 - max - min) : d / (max + min);
			if (max == r) {
				// Adding 6 keeps the hue from going negative when red is largest and green < blue.
				// For example, r=1, g=0, b=0.5 gives 5.5, which is 330°.
				h = (g - b) / d + (g < b ? 6 : 0);
			} else if (max == g) {
				h = (b - r) / d + 2;
			} else {
				h = (r - g) / d + 4;
			}
			h *= 60;
		}
		// For example, #FF0000 gives {0, 100, 50, 1}.
		return new double[] { h, s * 100, l * 100, ((argb >>> 24) & 0xFF) / 255.0 };
	}

	private static String fromHsla(double[] hsla) {
		// The Java % keeps the sign, so a hue turned below zero is brought back into range by
		// adding DEGREES before the second %. It is then scaled to 0..1.
		double h = ((hsla[0] % Utils.Color.DEGREES) + Utils.Color.DEGREES) % Utils.Color.DEGREES / Utils.Color.DEGREES;
		double s = clamp(hsla[1] / 100);
		double l = clamp(hsla[2] / 100);
		double a = clamp(hsla[3]);
		double r, g, b;
		// With no saturation the colour is grey: every channel equals the lightness.
		if (s == 0) {
			r = g = b = l;
		} else {
			double q = l < 0.5 ? l * (1 + s) : l + s - l * s;
			double p = 2 * l - q;
			r = hueToRgb(p, q, h + 1.0 / 3);
			g = hueToRgb(p, q, h);
			b = hueToRgb(p, q, h - 1.0 / 3);
		}
		// Locale.US keeps the hex digits ASCII whatever the default locale. For example, 0.5
		// rounds to 128, written as "80".
		return String.format(Locale.US, "#%02X%02X%02X%02X", Math.round(a * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
	}

	private static double hueToRgb(double p, double q, double t) {
		// h + 1/3 and h - 1/3 can leave 0..1, so t is wrapped back into it first.
		if (t < 0) t += 1;
		if (t > 1) t -= 1;
		if (t < 1.0 / 6) return p + (q - p) * 6 * t;
		if (t < 1.0 / 2) return q;
		if (t < 2.0 / 3) return p + (q - p) * (2.0 / 3 - t) * 6;
		return p;
	}

	private static double clamp(double value) {
		return Math.max(0, Math.min(1, value));
	}
}
