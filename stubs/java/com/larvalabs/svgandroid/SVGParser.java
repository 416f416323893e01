/*
 * Plain stand-in for svg-android's SVGParser (an SVG renderer, not served). It reads the root
 * size (width/height, else the viewBox) and records only the document's rect and circle
 * elements, filled with their fill colour (black when none is given); every other element is
 * skipped. A document it cannot read gives null.
 */
package com.larvalabs.svgandroid;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

public class SVGParser {

	private static final int DEFAULT_SIZE = 24;

	public static SVG getSVGFromResource(Resources resources, int resId) {
		return getSVGFromInputStream(resources.openRawResource(resId));
	}

	public static SVG getSVGFromInputStream(InputStream in) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			Picture picture = null;
			Canvas canvas = null;
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			int event;
			while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (canvas == null) {
					if (!"svg".equals(name)) {
						return null;
					}
					float[] box = viewBox(parser.getAttributeValue(null, "viewBox"));
					int width = (int) number(parser.getAttributeValue(null, "width"), box != null ? box[2] : DEFAULT_SIZE);
					int height = (int) number(parser.getAttributeValue(null, "height"), box != null ? box[3] : DEFAULT_SIZE);
					picture = new Picture();
					canvas = picture.beginRecording(width, height);
					if (box != null && box[2] > 0 && box[3] > 0) {
						canvas.scale(width / box[2], height / box[3]);
						canvas.translate(-box[0], -box[1]);
					}
				} else if ("rect".equals(name) || "circle".equals(name)) {
					paint.setColor(fill(parser.getAttributeValue(null, "fill")));
					if ("rect".equals(name)) {
						float x = number(parser.getAttributeValue(null, "x"), 0);
						float y = number(parser.getAttributeValue(null, "y"), 0);
						canvas.drawRect(x, y, x + number(parser.getAttributeValue(null, "width"), 0),
								y + number(parser.getAttributeValue(null, "height"), 0), paint);
					} else {
						canvas.drawCircle(number(parser.getAttributeValue(null, "cx"), 0),
								number(parser.getAttributeValue(null, "cy"), 0),
								number(parser.getAttributeValue(null, "r"), 0), paint);
					}
				}
			}
			if (picture == null) {
				return null;
			}
			picture.endRecording();
			return new SVG(picture);
		} catch (Exception e) {
			// svg-android's getSVGFromInputStream throws SVGParseException when it cannot parse
			// the document; this stub returns null instead.
			return null;
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	private static float[] viewBox(String value) {
		if (value == null) {
			return null;
		}
		String[] parts = value.trim().split("[\\s,]+");
		if (parts.length != 4) {
			return null;
		}
		float[] box = new float[4];
		for (int i = 0; i < 4; i++) {
			box[i] = number(parts[i], 0);
		}
		return box;
	}

	private static float number(String value, float fallback) {
		if (value == null) {
			return fallback;
		}
		try {
			return Float.parseFloat(value.replaceAll("[a-z%]+$", "").trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static int fill(String value) {
		if (value == null || "none".equals(value)) {
			return "none".equals(value) ? Color.TRANSPARENT : Color.BLACK;
		}
		try {
			return Color.parseColor(value);
		} catch (IllegalArgumentException e) {
			return Color.BLACK;
		}
	}
}
