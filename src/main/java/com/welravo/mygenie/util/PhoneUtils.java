/*
 * Reads SIM, subscriber and operator details from TelephonyManager and SubscriptionManager, and
 * reshapes phone-number strings. The number helpers work on strings alone. normalizePhoneNumber
 * strips an international prefix and a matching country code, or a single trunk zero, then hands
 * the rest to removeFormattingChars; it gets the code's length from StringUtils.digitCount.
 * addCountryCode prepends "+code". The device queries each take a Context and, where a value can
 * be empty, fall back from SIM data to network data or to an empty string or zero.
 */
package com.welravo.mygenie.util;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.List;

public class PhoneUtils {
	public static int getSimState(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager.getSimState();
	}

	/**
	 * Removes spaces, plus signs, dashes, parentheses, asterisks and hashes, so "+1 (555)
	 * 123-4567" becomes "15551234567"; null or empty input is returned as given.
	 */
	public static String removeFormattingChars(String phoneAddress) {
		if (!TextUtils.isEmpty(phoneAddress)) {
			phoneAddress = phoneAddress.replace(" ", "");
			phoneAddress = phoneAddress.replace("+", "");
			phoneAddress = phoneAddress.replace("-", "");
			phoneAddress = phoneAddress.replace("(", "");
			phoneAddress = phoneAddress.replace(")", "");
			phoneAddress = phoneAddress.replace("*", "");
			phoneAddress = phoneAddress.replace("#", "");
		}

		return phoneAddress;
	}

	public static String normalizePhoneNumber(String phoneAdress,
			int countryCallingIdNumeric) {
        // Inputs shorter than four characters skip prefix handling and are only reduced to digits
        // and dots; phoneAdress must not be null.
        if (phoneAdress.length() < 4) {
            return removeFormattingChars(phoneAdress.replaceAll("[^\\d.]", ""));
        }

		// For country code 91 this is 2, so the two digits after the prefix are compared with
		// "91".
		int countryCodeLength = StringUtils.digitCount(countryCallingIdNumeric);
		// With code 91, "+919876543210" loses the "+" and then "91", leaving "9876543210";
		// "+449876" keeps "449876" because its code does not match.
		if (phoneAdress.substring(0, 1).compareTo("+") == 0) {
			phoneAdress = phoneAdress.substring(1);
			if (phoneAdress.substring(0, countryCodeLength).compareTo(
					String.valueOf(countryCallingIdNumeric)) == 0)
				phoneAdress = phoneAdress.substring(countryCodeLength);

		} else if (phoneAdress.substring(0, 2).compareTo("00") == 0) {
			// A "00" prefix is treated like "+", so "00919876543210" becomes "9876543210".
			phoneAdress = phoneAdress.substring(2);
			if (phoneAdress.substring(0, countryCodeLength).compareTo(
					String.valueOf(countryCallingIdNumeric)) == 0)
				phoneAdress = phoneAdress.substring(countryCodeLength);
		} else if (phoneAdress.substring(0, 1).compareTo("0") == 0) {
			// check if second char is also 0

			if (phoneAdress.substring(1, 2).compareTo("0") != 0)
				phoneAdress = phoneAdress.substring(1);
		}

		// The final pass keeps only digits and dots, then strips formatting. Earlier, a single
		// leading zero not followed by another zero was dropped, so "09876543210" ends as
		// "9876543210".
		return removeFormattingChars(phoneAdress.replaceAll("[^\\d.]", ""));
	}

    public static String addCountryCode(String mobileNumber, int countryCode) {
        // Adds "+countryCode" unless the number already starts with it, and strips formatting from
        // the rest: "98765 43210" with 91 becomes "+919876543210". A number starting with "91" but
        // no plus still gets the prefix. Null or empty input passes through unchanged.
        String countryCodeStr = "+" + countryCode;

        if (!TextUtils.isEmpty(mobileNumber)
                && !mobileNumber.startsWith(countryCodeStr)) {
            mobileNumber = countryCodeStr + removeFormattingChars(mobileNumber);
        }
        return mobileNumber;
    }

    public static boolean isSimActiveOrMultiSim(Context context) {

        // From API 22 on, an active subscription or any SIM state other than absent counts as
        // true; earlier versions rely on the SIM state alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager subManager = SubscriptionManager.from(context);
            return subManager.getActiveSubscriptionInfoCount() > 0 || getSimState(context) != TelephonyManager.SIM_STATE_ABSENT;
        } else {
            return getSimState(context) != TelephonyManager.SIM_STATE_ABSENT;
        }
    }

    public static boolean isGsmOrCdmaPhone(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int phoneType = tm.getPhoneType();
        // True for every radio type reported other than PHONE_TYPE_NONE.
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    public static String getDeviceId(Context context) {
        
        // Returns an empty string, never null, when the context, the telephony service or the
        // reported id is missing.
        if( context==null )
        {
            return "";
        }
        
             TelephonyManager telephonyManager = (TelephonyManager) context
                     .getSystemService(Context.TELEPHONY_SERVICE);

             if( telephonyManager==null ){
                 return "";
             }
             String deviceId = telephonyManager.getDeviceId();

             if( TextUtils.isEmpty(deviceId) ){
                 deviceId = "";
             }
             return deviceId;
     }

    public static String getSimCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Prefers the SIM's ISO country, then the network's, and uppercases it, so "in" becomes
        // "IN"; the result is empty when neither is known.
        String countryCode = tm.getSimCountryIso();
        if( TextUtils.isEmpty(countryCode) ){
            countryCode = tm.getNetworkCountryIso();
        }

        if( TextUtils.isEmpty(countryCode) ){
            countryCode = "";
        }
        countryCode = countryCode.toUpperCase();
        return countryCode;
    }

    /**
     * Return the MDN of the phone, an empty string if it cannot be determined.
     * @param context
     * @return
     */
    public static String getPhoneNumber(Context context){
        // On API 22 and later, the first active subscription with a non-empty number wins; a null
        // or empty list falls through to the line-1 number, and an empty string is returned when
        // that is empty too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager subManager = SubscriptionManager.from(context);
            List<SubscriptionInfo> activeList = subManager.getActiveSubscriptionInfoList();
            if (activeList != null && activeList.size() > 0) {
                for (SubscriptionInfo info : activeList) {
                    if (!TextUtils.isEmpty(info.getNumber())) {
                        return info.getNumber();
                    }
                }
            }
        }

        TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        //android device MDN sometimes contains "+CountryCode"
        return (TextUtils.isEmpty(phoneMgr.getLine1Number()))?"":phoneMgr.getLine1Number();
    }

	public static int getSimOperatorCode(Context context) {
		TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int operatorCode = 0;
        // The SIM operator string (MCC followed by MNC) is parsed as one integer. When it is empty
        // or parses to zero or less, the network operator string is tried. A non-numeric value
        // throws NumberFormatException.
        if(!TextUtils.isEmpty(phoneMgr.getSimOperator()) && null != phoneMgr.getSimOperator())
        	operatorCode = Integer.parseInt(phoneMgr.getSimOperator());
        if(operatorCode <= 0 ){
        	if(!TextUtils.isEmpty(phoneMgr.getNetworkOperator()))
        	{
        		operatorCode = Integer.parseInt(phoneMgr.getNetworkOperator());
        	}
        	
        }
		return operatorCode;
	}

    public static String getOperatorName(Context context) {
        String operatorName = null;
        TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        operatorName = phoneMgr.getSimOperatorName();

        // Falls back to the network operator name when the SIM operator name is empty, so the
        // result may still be empty.
        if (TextUtils.isEmpty(operatorName)) {
            operatorName = phoneMgr.getNetworkOperatorName();
        }
        return operatorName;
    }

    /**
	 * get the current mobile country code.
	 * @param context context
	 * @return mcc
	 */
	public static int getMobileCountryCode(Context context) {
		final TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operatorstr = phoneMgr.getNetworkOperator();
		int mcc = 0;
		if (!TextUtils.isEmpty(operatorstr)) {
			try {
				// The first three characters of the network operator string are the MCC; any parse
				// failure, including a string shorter than three characters, is printed and leaves
				// 0.
				mcc = Integer.parseInt(operatorstr.substring(0,3));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return mcc;
	}

	/**
	 * get the current mobile network code.
	 * @param context context
	 * @return mnc
	 */
	public static int getMobileNetworkCode(Context context) {
		final TelephonyManager phoneMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operatorstr = phoneMgr.getNetworkOperator();
		int mnc = 0;
		if (!TextUtils.isEmpty(operatorstr)) {
			try {
				// Everything after the first three characters is the MNC; failures are printed and
				// leave 0.
				mnc = Integer.parseInt(operatorstr.substring(3));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mnc;
	}

}
