package com.rennetix.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static accessors over the app's default SharedPreferences file. Every setter writes with
 * commit(), which blocks until the value is written to disk. Getters never return null for a
 * missing key; they return a fixed default instead.
 */
public class PrefsStore {

	/**
	 * Package-visible keys can be read directly through getPrefs by other classes in this package.
	 */
	static final String KEY_SESSION = "session";
	private static final String KEY_AMOUNT="amount";
	private static final String KEY_VPA="vpa";
	private static final String KEY_DESC="desc";
	private static final String KEY_FRAGMENT_TYPE="fragmentType";
	private static final String KEY_USER="user";
	private static final String KEY_NAME = "name";
	private static final String KEY_CUST_NO = "custNo";
	private static final String KEY_WALLET_PROVIDER = "walletProvider";
	private static final String KEY_MODULAR_VERSION = "modularVersion";
	private static final String KEY_BHARAT_QR_DATA = "bharatQR_Data";
	private static final String KEY_BHARAT_QR_STATIC_DATA = "bharatQR_StaticData";
	static final String KEY_MERCHANT= "merchant";
	static final String KEY_PAYPRO_MID="paypromid";
	static final String KEY_VERSION="version";
	static final String KEY_JSON="json";
	private static final String KEY_MODULAR_APP_VERSION="modularAppVersion";
	/**
	 * This key has the same value, "json", as KEY_JSON, so setJson and setJsonAlt write the same
	 * entry. getJson returns "" when it is absent, while getJsonAlt returns "-".
	 */
	static final String KEY_JSON_LEGACY="json";

	private static final String KEY_TERMS_FLAG = "termsFlag";
	private static final String KEY_KIOSK_FLAG = "kioskFlag";



	/**
	 * Stored in the shared file, so the flag survives restarts until it is set again.
	 */
	public static void setKioskFlag(BaseLocationActivity context, boolean kioskFlag) {
		SharedPreferences.Editor editor = PrefsStore.getPrefs(context).edit();
		editor.putBoolean(KEY_KIOSK_FLAG, kioskFlag);
		editor.commit();
	}

	/**
	 * Reads false until setKioskFlag has been called at least once.
	 */
	public static boolean getKioskFlag(BaseLocationActivity context) {
		return getPrefs(context).getBoolean(KEY_KIOSK_FLAG, false);
	}

	/**
	 * All callers, whether they pass an Activity or the application context, share this single
	 * per-package file.
	 */
	static SharedPreferences getPrefs(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context);
	}


	/**
	 * Set Json Data
	 * @param context
	 * @param jSONString
	 */
	public static void setJson(Context context, String jSONString) {
		SharedPreferences.Editor editor = PrefsStore.getPrefs(context).edit();
		editor.putString(KEY_JSON, jSONString);
		editor.commit();
	}

	/**
	 * Get Json Data
	 * @param context
	 */
	public static String getJson(Context context) {
		return getPrefs(context).getString(KEY_JSON, "");
	}
	
	/**
	 * Set Merchant Id /Username
	 * @param context Context
	 * @param merchantId String
	 */
	public static void setMerchant(Context context, String merchantId) {
		SharedPreferences.Editor editor = PrefsStore.getPrefs(context).edit();
		editor.putString(KEY_MERCHANT, merchantId);
		editor.commit();
	}
	
	public static String getMerchant(Context context) {
		return getPrefs(context).getString(KEY_MERCHANT, "");
	}
	
	/**
	 * Set Session Field
	 * @param context
	 * @param session
	 */
	public static void setSession(Activity context, String session) {
		SharedPreferences.Editor editor = PrefsStore.getPrefs(context).edit();
		editor.putString(KEY_SESSION, session);
		editor.commit();
	}
	
	/**
	 * Get Session
	 * @param context
	 */
	public static String getSession(Context context) {
		return getPrefs(context).getString(KEY_SESSION, "");
	}
	
	/**
	 * Set Paypro Messaging Id
	 * @param context Context
	 * @param paypromid String
	 */
	public static void setPaypromid(Activity context, String paypromid) {
		SharedPreferences.Editor editor = PrefsStore.getPrefs(context).edit();
		editor.putString(KEY_PAYPRO_MID, paypromid);
		editor.commit();
	}
	
	
	/**
	 * Get Paypro Messaging Id
	 * @param context Context
	 */
	public static String getPaypromid(Context context) {
		return getPrefs(context).getString(KEY_PAYPRO_MID, "");
	}
	
	/**
	 * Set Server Version
	 * @param context Context
	 * @param serverVersionCode
	 */
	public static void setVersion(Activity context, String serverVersionCode) {
		SharedPreferences.Editor editor = PrefsStore.getPrefs(context).edit();
		editor.putString(KEY_VERSION, serverVersionCode);
		editor.commit();
	}
	
	/**
	 * Get Application Server Version
	 * @param context Context
	 */
	public static String getVersion(Context context) {
		return getPrefs(context).getString(KEY_VERSION, "");
	}

	/**
	 * Set Amount, Vpa and Description Field
	 * @param activity
	 * @param amount
	 * @param vpa
	 * @param desc
	 */
	public static void setTransactionDetails(Activity activity,String amount,String vpa,String desc) {
		SharedPreferences.Editor editor = PrefsStore.getPrefs(activity).edit();
		// Amount and description use the same keys as setPaymentDetails, so whichever runs last
		// wins. The VPA entry is not cleared when setPaymentDetails runs.
		editor.putString(KEY_AMOUNT, amount);
		editor.putString(KEY_VPA, vpa);
		editor.putString(KEY_DESC, desc);
		editor.commit();
	}

	/**
	 * Get Vpa of transaction
	 * @param context
	 * @return VPA
	 */
	public static String getVpa(Context context) {
		return getPrefs(context).getString(KEY_VPA, "");
	}

	/**
	 * Get Amount
	 * @param context
	 */
	public static String getAmount(Context context) {
		return getPrefs(context).getString(KEY_AMOUNT, "");
	}
	public static String getDesc(Context context) {
		// A missing description reads as "-", not "". Callers testing for "" will not detect the
		// unset case.
		return getPrefs(context).getString(KEY_DESC, "-");

	}
	public static void setUser(Activity context, String user) {
		SharedPreferences.Editor editor = PrefsStore.getPrefs(context).edit();
		editor.putString(KEY_USER, user);
		editor.commit();
	}

	public static String getUser(Activity context) {
		return getPrefs(context).getString(KEY_USER, "");

	}

	/**
	 * Set Fragment Type of transaction
	 * @param activity
	 * @param fragmentType
	 */
	public static void setFragmentType(Activity activity,String fragmentType) {
		SharedPreferences.Editor editor = PrefsStore.getPrefs(activity).edit();
		editor.putString(KEY_FRAGMENT_TYPE, fragmentType);
		editor.commit();
	}

	/**
	 * Get Transaction fragment Type
	 * @param activity
	 */
	public static String getFragmentType(Activity activity) {
		return getPrefs(activity).getString(KEY_FRAGMENT_TYPE, "");

	}
	
	/**
	 * Set Terms and Conditions Flag
	 * @param activity
	 * @param termsFlag
	 */
	public static void setTermsFlag(BaseLocationActivity activity, Boolean termsFlag) {
		SharedPreferences.Editor editor = PrefsStore.getPrefs(activity).edit();
		// termsFlag is unboxed here, so passing null throws NullPointerException.
		editor.putBoolean(KEY_TERMS_FLAG, termsFlag);
		editor.commit();
	}

	/**
	 * Get Terms and Conditions Flag
	 * @param activity
	 */
	public static boolean getTermsFlag(BaseLocationActivity activity) {
		// Reads false until terms have been stored.
		return getPrefs(activity).getBoolean(KEY_TERMS_FLAG, false);

	}

	/**
	 * Set Name
	 * @param activity
	 * @param name
	 */
	public static void setName(Activity activity, String name) {
		SharedPreferences.Editor editor = PrefsStore.getPrefs(activity).edit();
		editor.putString(KEY_NAME, name);
		editor.commit();
	}

	/**
	 * Get Name
	 * @param context
	 */
	public static String getName(Context context) {
		return getPrefs(context).getString(KEY_NAME, "");
	}
	/**
	 * Get Customer Register Mobile No.
	 * @param context
	 */
	public static String getCustNo(Context context) {
		// Only setPaymentDetails writes this key.
		return getPrefs(context).getString(KEY_CUST_NO, "");
	}
	/**
	 * Get Wallet Provider
	 * @param context
	 */
	public static String getWalletProvider(Context context) {
		// Defaults to "-" when no provider has been stored.
		return getPrefs(context).getString(KEY_WALLET_PROVIDER, "-");
	}
	/**
	 * Set Payment Detils
	 * @param activity
	 * @param amount
	 * @param phoneNo1
	 * @param desc
	 */
	public static void setPaymentDetails(Activity activity, String amount, String phoneNo1, String desc) {
		// Overwrites the amount and description left by setTransactionDetails and stores the phone
		// number as custNo.
		SharedPreferences.Editor editor = PrefsStore.getPrefs(activity).edit();
		editor.putString(KEY_AMOUNT, amount);
		editor.putString(KEY_CUST_NO, phoneNo1);
		editor.putString(KEY_DESC, desc);
		editor.commit();
	}

	/**
	 * Set Json
	 * @param activity
	 * @param json
	 */
	public static void setJsonAlt(Activity activity, String json) {
		SharedPreferences.Editor editor = PrefsStore.getPrefs(activity).edit();
		editor.putString(KEY_JSON_LEGACY, json);
		editor.commit();
	}
	/**
	 * Get Json Data
	 * @param context
	 */
	public static String getJsonAlt(Context context) {
		return getPrefs(context).getString(KEY_JSON_LEGACY, "-");
	}

	/**
	 * Set Wallet Provider
	 * @param activity
	 * @param walletProvider
	 */
	public static void setWalletProvider(Activity activity, String walletProvider) {
		SharedPreferences.Editor editor = PrefsStore.getPrefs(activity).edit();
		editor.putString(KEY_WALLET_PROVIDER, walletProvider);
		editor.commit();
	}

	/**
	 * Set Modular Version
	 * @param activity
	 * @param modularVersion
	 */
	public static void setModularVersion(Activity activity, String modularVersion) {
		SharedPreferences.Editor editor = PrefsStore.getPrefs(activity).edit();
		editor.putString(KEY_MODULAR_VERSION, modularVersion);
		editor.commit();
	}
	/**
	 * Get Modular version
	 * @param context
	 */
	public static String getModularVersion(Context context) {
		return getPrefs(context).getString(KEY_MODULAR_VERSION, "");
	}
	
	/**
	 * Set Modular App Version
	 * @param activity
	 * @param modularVersion
	 */
	public static void setModularAppVersion(Activity activity, String modularVersion) {
	SharedPreferences.Editor editor = PrefsStore.getPrefs(activity).edit();
	editor.putString(KEY_MODULAR_APP_VERSION, modularVersion);
	editor.commit();
	}

	/**
	 * Get Modular App version
	 * @param context
	 */
	public static String getModularAppVersion(Context context) {
	return getPrefs(context).getString(KEY_MODULAR_APP_VERSION, "");
	}

	/**
	 * Set Bharat QR
	 * @param context
	 * @param bharatQR_Data
	 */
	public static void setBharatQrData(Context context,String bharatQR_Data) {
		SharedPreferences.Editor editor = PrefsStore.getPrefs(context).edit();
		editor.putString(KEY_BHARAT_QR_DATA, bharatQR_Data);
		editor.commit();
	}

	/**
	 * Get Bharat QR
	 * @param context
	 */
	public static String getBharatQrData(Context context) {
		// A missing entry reads as "NA". The static QR getter below defaults to "" instead.
		return getPrefs(context).getString(KEY_BHARAT_QR_DATA, "NA");
	}

	/**
	 * Set Bharat QR static data
	 * @param context
	 * @param bharatQR_Data
	 */
	public static void setBharatQrStaticData(Context context,String bharatQR_Data) {
		SharedPreferences.Editor editor = PrefsStore.getPrefs(context).edit();
		editor.putString(KEY_BHARAT_QR_STATIC_DATA, bharatQR_Data);
		editor.commit();
	}

	/**
	 * Get Bharat QR static data
	 * @param context
	 */
	public static String getBharatQrStaticData(Context context) {
		return getPrefs(context).getString(KEY_BHARAT_QR_STATIC_DATA, "");
	}
}
