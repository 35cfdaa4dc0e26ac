package com.zalnovio.app;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This singleton represents the localization data and provides a number of
 * useful methods to use it.
 */
public class LocalizationManager {
	private static final String STRINGS_DICTIONARY = "stringsDictionary";
	private static final String IS_RTL = "isRtl";
	private static final String DECIMAL_SYMBOL = "_decimalSymbol";
	private static final String DIGIT_GROUP_SYMBOL = "_digitGroupingSymbol";
	/**
	 * Lazily created and not synchronized; intended for use from the main thread.
	 */
	private static LocalizationManager sInstance;
	private JSONObject mStringsDictionary;
	private DecimalFormatSymbols mDecimalFormatSymbols;
	private boolean mIsRtl;

	private LocalizationManager() {
	};

	/**
	 * Gets the singleton instance of the LocalizationManager
	 * 
	 * @return the singleton instance of the LocalizationManager
	 */
	public static LocalizationManager getInstance() {
		if (sInstance == null) {
			sInstance = new LocalizationManager();
		}
		return sInstance;
	}

	/**
	 * Sets the relevant data for localization.
	 * 
	 * @param localizationData
	 *            a json object containing the entire localization data.
	 * @throws JSONException
	 *             if the object contains invalid data.
	 */
	public void setLocalizationData(JSONObject localizationData) throws JSONException {
		// Must run before any other method; until then the dictionary is null and lookups throw
		// NullPointerException.
		mStringsDictionary = localizationData.getJSONObject(STRINGS_DICTIONARY);

		mDecimalFormatSymbols = new DecimalFormatSymbols();
		// Only the first character is used; an empty value throws StringIndexOutOfBoundsException.
		mDecimalFormatSymbols.setDecimalSeparator(mStringsDictionary.getString(DECIMAL_SYMBOL).charAt(0));
		mDecimalFormatSymbols.setGroupingSeparator(mStringsDictionary.getString(DIGIT_GROUP_SYMBOL).charAt(0));

		mIsRtl = localizationData.getBoolean(IS_RTL);
	}

	/**
	 * Returns a translated strings associated with the given key, and replaces
	 * the given keys with the corresponding string.
	 * 
	 * @param key
	 *            the key to look up for a translated string
	 * @param replacements
	 *            a set of replacements for the given string; the set is
	 *            represented as a HashMap, whose key is a text to be replaced
	 *            and value is the text to replace the key with
	 * @return a string matching the key with replacements applied, if needed,
	 *         or an empty string if the key is not found.
	 */
	// TODO use StringBuilder?
	public String getTranslatedString(String key, HashMap<String, String> replacements) {
		// optString returns "" for a missing key, so rv is never null here.
		String rv = mStringsDictionary.optString(key);
		if (rv != null && replacements != null) {
			for (String cur : replacements.keySet()) {
				// Keys and values are taken literally. Example: {name} with name to Bob becomes Bob.
				rv = rv.replace("{" + cur + "}", replacements.get(cur));
			}
		}
		return rv;
	}

	/**
	 * Returns a localized string representation of a given float.
	 * 
	 * @param number
	 *            the float to represent as a string.
	 * @return a localized, string representation of the given number.
	 */
	public String formatNumber(float number) {
		// Groups by three and keeps up to three fraction digits without padding. Example:
		// 1234567.5f gives 1,234,567.5 with comma grouping and a dot separator.
		NumberFormat formatter = new DecimalFormat("###,###,###,###,###.###", mDecimalFormatSymbols);
		return formatter.format(number);
	}

	/**
	 * Returns a localized string representation of a given int.
	 * 
	 * @param number
	 *            the int to represent as a string.
	 * @return a localized, string representation of the given number.
	 */
	public String formatNumber(int number) {
		// Same pattern as the float overload; an int never has a fraction part.
		NumberFormat formatter = new DecimalFormat("###,###,###,###,###.###", mDecimalFormatSymbols);
		return formatter.format(number);
	}

	/**
	 * Returns <code>true</code> if the app should display its layout in right to
	 * left mode, or <code>false</code> if the layout should be displayed in
	 * left to right mode
	 * 
	 * @return <code>true</code> if the app should display its layout in right to
	 *         left mode, or <code>false</code> if the layout should be
	 *         displayed in left to right mode
	 */
	public boolean isRtl() {
		return mIsRtl;
	}

}
