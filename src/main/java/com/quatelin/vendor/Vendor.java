/*
 * Replaces vendor placeholders in text with values read from a vendor document. filter builds the
 * placeholder table on its first non-null call. get loads the document lazily, trying the
 * classpath and then the file path each time loading has failed.
 */
package com.quatelin.vendor;

import com.quatelin.xml.ResultFilter;
import com.quatelin.xml.SimpleDocument;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.regex.Matcher;

public class Vendor extends ResultFilter {
	/**
	 * Pairs of a regex pattern (the placeholder word wrapped in getTag() on both sides) and the
	 * document key that supplies its value; null until the first non-null filter call.
	 */
	private String[][] REFERENCE_KEYS = null;
	private SimpleDocument vendor = new SimpleDocument();
	private String VENDOR_DOC = "/data/vendor.cfg";
	private boolean isLoaded = false;
	
	/**
	 * Stores the path first, so later retries from get load from the same path.
	 */
	public void initialize(String config) {
		VENDOR_DOC = config;
		initialize();
	}

	// Loads the vendor document from the classpath, falling back to the file system
	public void initialize(){
		try{
			InputStream in = Vendor.class.getResourceAsStream(VENDOR_DOC);
			vendor.load(in);
		}catch(Exception e){
			try{
				InputStream in = new FileInputStream(VENDOR_DOC);
				vendor.load(in);
			}catch(Exception e2){
				isLoaded = false;
				return;
				
			}
		}
		try{
			isLoaded = true;
		}catch(Exception e){
			isLoaded = false;
		}
	}
	
	/**
	 * Each placeholder is applied as a regex pattern, and quoteReplacement makes any $ or \ in the
	 * looked-up value literal. A null input gives an empty string.
	 */
	public String filter(final String idata){
		String in = idata;
		if(in != null){
			if(REFERENCE_KEYS == null)
				updateReferences();

			for(int i = 0; i < REFERENCE_KEYS.length; i++){
				in = in.replaceAll(REFERENCE_KEYS[i][0],  Matcher.quoteReplacement(get(REFERENCE_KEYS[i][1])));
			}
		}else in = "";

		return in;		
	}
	
	/**
	 * While nothing is loaded, each call makes one more load attempt, so lookups keep retrying
	 * until a load succeeds and give an empty string until then.
	 */
	private String get(String data){
		String results;
		if(isLoaded){
			results = vendor.getFirst(data);
		}else{
			initialize();
			if(isLoaded)
				results = vendor.getFirst(data);
			else results = "";
		}
		// A key missing from the document gives an empty value
		return results == null ? "" : results;

	}
	protected void updateReferences(){
		REFERENCE_KEYS = new String[][]{
				{this.getTag() + "VENDORNAME" + this.getTag(),"vendor.name"},
				{this.getTag() + "SUPPORTEMAIL" + this.getTag(),"vendor.email.support"},
				{this.getTag() + "APPNAME" + this.getTag(),"vendor.app.name"},
				{this.getTag() + "HOMEPAGE" + this.getTag(),"vendor.homepage"},
				{this.getTag() + "LICENSEPAGE" + this.getTag(),"vendor.licensepage"}
				};
	}
}
