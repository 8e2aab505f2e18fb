/*
 * Fixed values used across the app: the settings store name, store links, the key for the bundled
 * encrypted test file, dialog ids, the donation settings key and the donation product ids.
 */
package com.beltetro.testvirus;

public class Constants {
	
	public static final boolean DEBUG = false;
	
	public static final String CFG_SETTINGS_ID = "belteTroTestVirus";
	public static final String MARKET_URI = "market://details?id=com.beltetro.testvirus";
	public static final String AV_PACKAGE_NAME = "com.beltetro";
	public static final String AV_PACKAGE_NAME_PRO = "com.beltetro.pro";
	public static final String AV_MARKET_URI = "market://details?id="+AV_PACKAGE_NAME;
	/**
	 * The standard antivirus test string, which scanners are expected to report.
	 */
	public static final String FIND_ME = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
	
	public static final String KEY = "k2efj2flhasdfjhasdfkjh2FDKH2fkjHSDFkjh2efkjhSDF";
	
	public static final String MALICIOUS_WEBSITE_URL = "http://MaliciousWebsiteTest.com";
	
	public static final int ID_TEST_VIRUS = 6363;	
	public static final int ID_TEST_VIRUS_ZIP = 6366;	
	/**
	 * The dialog id that Utils.showNotification sets.
	 */
	public static final int ID_NOTIFICATION = 2356;
	
	/**
	 * Settings key under which DonateActivity stores the purchased product id; MainActivity hides
	 * its ad whenever the key exists. Position i in the donation screen's amount selector buys
	 * SKU_LIST[i].
	 */
	public static final String DONATION_ID = "donationId";
	
	//In app billing
	 public static final String[] SKU_LIST = { "testvirus.donate.1", "testvirus.donate.2", "testvirus.donate.5", "testvirus.donate.10", "testvirus.donate.25", "testvirus.donate.50", "testvirus.donate.100" };
	
	 //Fill out UA below...
	public static final String GOOGLE_ANALYTICS_UA = "";
	
}
