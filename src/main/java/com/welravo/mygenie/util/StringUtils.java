/*
 * String checks and helpers: an input filter that drops listed special characters, digit counting,
 * cleanup of nulls and "null" text, and format checks for JSON, URLs, emails, six-character codes
 * and store links. isBlank relies on cleanString, which relies on isNull; the other checks stand
 * alone.
 */
package com.welravo.mygenie.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.EditText;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringUtils {
    
    public  static  InputFilter specialCharFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Rejects an insert only when its whole text is a substring of the list, such as one
            // listed character or an empty string; returning "" drops it, while null keeps it.
            // Text with a listed character among other characters passes.
            if (source != null && "~#^|$%&*!₹".contains("" + source)) {
                return "";
            }
            return null;
        }
    };

	/**
	 * Counts decimal digits through log10, e.g. 91 gives 1.96 + 1 = 2; zero yields -infinity,
	 * which casts to Integer.MIN_VALUE, and negative input yields NaN, which casts to 0.
	 */
	public static int digitCount(int number) {
		return (int) (Math.log10(number) + 1);
	}
	
    public static boolean isNull(String x) {
        if (x == null)
            return true;
        else
            return false;
    }
    
    /**
     * Clears each field in order and returns true; false comes only from a NumberFormatException.
     */
    public static boolean clearTexts(EditText... fields){
        try{
            for(EditText field : fields)
                field.setText("");
            return true;
        }catch (NumberFormatException nfe){
            return false;
        }
    }
    
    public static String cleanString(String x) {

        if (TextUtils.isEmpty(x)) {
            return "";
        }
        // Every occurrence of "null" is removed, even inside words, so "nullable" becomes "able";
        // the result is then trimmed.
        x = x.replaceAll("null", "");
        if (isNull(x)) {
            return "";
        }
        return x.trim();
    }
    
    public static boolean isMultiDigit(int number) {
        return number > 9;
    }
    
    public static boolean isBlank(String x) {
        // True for null, empty or whitespace-only text, and for text made only of "null" and
        // spaces: "null null" cleans to "".
        if (isNull(x) == false) {
            x = cleanString(x);
            if (x.equalsIgnoreCase("") || x.isEmpty())
                return true;
            else
                return false;
        } else
            return true;
    }
    
    public static boolean isSixCharAlphanumeric(String str){
    	return str.matches("[a-zA-Z0-9]{6}");
    }
    
    public static boolean isValidJson(String text){
		// Accepts text that parses as a JSON object or, failing that, as a JSON array.
		try {
			new JSONObject(text);
            return true;
		} catch (JSONException ex) {
			try {
				new JSONArray(text);
                return true;
			} catch (JSONException ex1) {
                return false;
			}
		}
	}

    public static boolean isValidUrl(String urlToCheck) {
        try {
            // Only checks that java.net.URL accepts the protocol and syntax; no connection is
            // made.
            new URL(urlToCheck);
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    public static boolean isValidEmail(String mail) {

        Pattern pattern;
        Matcher matcher;
        String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

        pattern = Pattern.compile(EMAIL_PATTERN);

        matcher = pattern.matcher(mail);
        return matcher.matches();
    }
    
    public static boolean isPlayStoreLink(String link) {

        // Matching ignores case and can occur anywhere in the link; http, https and market forms
        // all count.
        return !TextUtils.isEmpty(link) && (link.toLowerCase().contains("http://play.google.com/store/apps/details?id=") || link.toLowerCase().contains("https://play.google.com/store/apps/details?id=")
                || link.toLowerCase().contains("market://details?id="));
    }

    public static boolean isPlayStoreLinkNoHttps(String link) {

        return !TextUtils.isEmpty(link) && (link.toLowerCase().contains("http://play.google.com/store/apps/details?id=") ||  link.toLowerCase().contains("market://details?id="));
    }

}
