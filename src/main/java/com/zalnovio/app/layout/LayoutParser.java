package com.zalnovio.app.layout;

import android.graphics.Color;

import com.zalnovio.app.layout.LayoutApplier.BorderColorApplier;
import com.zalnovio.app.layout.LayoutApplier.ColorApplier;
import com.zalnovio.app.layout.LayoutApplier.GradientBgColorApplier;
import com.zalnovio.app.layout.LayoutApplier.IconColorApplier;
import com.zalnovio.app.layout.LayoutApplier.SolidBgColorApplier;
import com.zalnovio.app.layout.LayoutApplier.TextColorApplier;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that turns the app's "colors" object into the appliers LayoutApplier uses:
 * {"tag": {"state": {"type": ..., ...}}}, one applier per tag and state.
 * States: "default", "pressed", "selected". Types and their keys (colours as "#RRGGBB" or
 * "#AARRGGBB", other numbers in pixels, handed to the applier as they are):
 * "solid": color; "gradient": colors, positions (0 to 1, one per colour), orientation
 * ("vertical", "horizontal", "diagonal", "diagonal2" or "radial"); "border": colors and widths,
 * four each in the order top, bottom, right, left, -1 for no border on that side; "text": color
 * and, for a shadow, shadowColor, blur, x and y; "icon": color.
 */
public class LayoutParser {

	private static final String[] ORIENTATIONS = { "vertical", "horizontal", "diagonal", "diagonal2", "radial" };

	private static LayoutParser mInstance;

	private LayoutParser() { }

	public static LayoutParser getInstance() {
		if (mInstance == null) {
			mInstance = new LayoutParser();
		}
		return mInstance;
	}

	/**
	 * The inner maps keep the state names as keys. An unknown state, type or orientation throws
	 * JSONException.
	 */
	public HashMap<String, HashMap<String, ColorApplier>> parse(JSONObject colors) throws JSONException {
		HashMap<String, HashMap<String, ColorApplier>> result = new HashMap<String, HashMap<String, ColorApplier>>();
		Iterator<?> tags = colors.keys();
		while (tags.hasNext()) {
			String tag = (String) tags.next();
			// Each tag's value must be an object of states, or getJSONObject throws JSONException.
			JSONObject states = colors.getJSONObject(tag);
			HashMap<String, ColorApplier> appliers = new HashMap<String, ColorApplier>();
			Iterator<?> stateNames = states.keys();
			while (stateNames.hasNext()) {
				String stateName = (String) stateNames.next();
				// The map keeps the state name, while the applier gets its attribute id, with 0
				// for default.
				appliers.put(stateName, parseApplier(states.getJSONObject(stateName), parseState(stateName)));
			}
			result.put(tag, appliers);
		}
		return result;
	}

	private int parseState(String stateName) throws JSONException {
		if (stateName.equals("default")) {
			return 0;
		} else if (stateName.equals("pressed")) {
			return android.R.attr.state_pressed;
		} else if (stateName.equals("selected")) {
			return android.R.attr.state_selected;
		}
		throw new JSONException("Unknown state " + stateName);
	}

	private ColorApplier parseApplier(JSONObject jo, int state) throws JSONException {
		String type = jo.getString("type");
		if (type.equals("solid")) {
			// A malformed colour string makes Color.parseColor throw IllegalArgumentException, not
			// JSONException, here and below.
			return new SolidBgColorApplier(Color.parseColor(jo.getString("color")), state);
		} else if (type.equals("gradient")) {
			JSONArray positions = jo.getJSONArray("positions");
			float[] positionsArr = new float[positions.length()];
			for (int i = 0; i < positionsArr.length; i++) {
				positionsArr[i] = (float) positions.getDouble(i);
			}
			return new GradientBgColorApplier(parseColors(jo.getJSONArray("colors")), positionsArr,
					parseOrientation(jo.getString("orientation")), state);
		} else if (type.equals("border")) {
			JSONArray widths = jo.getJSONArray("widths");
			// Exactly four widths are read. Fewer throw JSONException, and any extra are ignored.
			float[] widthsArr = new float[4];
			for (int i = 0; i < 4; i++) {
				widthsArr[i] = (float) widths.getDouble(i);
			}
			return new BorderColorApplier(parseColors(jo.getJSONArray("colors")), widthsArr, state);
		} else if (type.equals("text")) {
			// Absent shadow keys give -1. blur, x and y also fall back to -1 when they are not
			// numbers.
			int shadowColor = jo.has("shadowColor") ? Color.parseColor(jo.getString("shadowColor")) : -1;
			return new TextColorApplier(Color.parseColor(jo.getString("color")), (float) jo.optDouble("blur", -1),
					shadowColor, (float) jo.optDouble("x", -1), (float) jo.optDouble("y", -1), state);
		} else if (type.equals("icon")) {
			return new IconColorApplier(Color.parseColor(jo.getString("color")), state);
		}
		throw new JSONException("Unknown type " + type);
	}

	/**
	 * Each entry is a colour string, or the number -1 (no colour, for a border side).
	 */
	private int[] parseColors(JSONArray colors) throws JSONException {
		int[] result = new int[colors.length()];
		for (int i = 0; i < result.length; i++) {
			Object color = colors.get(i);
			// A number is used as it is, so -1 passes through as the no-colour mark. Anything else
			// must be a string.
			result[i] = color instanceof Number ? ((Number) color).intValue() : Color.parseColor((String) color);
		}
		return result;
	}

	private int parseOrientation(String orientation) throws JSONException {
		// The index is the orientation constant, so "radial" gives 4.
		for (int i = 0; i < ORIENTATIONS.length; i++) {
			if (ORIENTATIONS[i].equals(orientation)) {
				// The names are in the order of GradientBgColorApplier's ORIENTATION_ constants.
				return i;
			}
		}
		throw new JSONException("Unknown orientation " + orientation);
	}
}
