/*
 * Holds caller-registered key/value pairs and uses them either to replace getTag()-wrapped keys in
 * text or to build a query-style string.
 */
package com.quatelin.xml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;

public class GenericFilter extends ResultFilter{
	private HashMap<String, String> replacementSet = new HashMap<String, String>();

	public GenericFilter(){
		super();
	}
	
	/**
	 * A null value is stored as empty, and registering an existing key overwrites its value.
	 */
	public void registerSet(String key, String val) throws Exception{
		if(key == null)  throw new Exception("Null key");
		
		if(val == null) val = "";

		replacementSet.put(key,val);
	}

	public void updateReferences(){}
	
	/**
	 * Each pair becomes key=value& in HashMap iteration order; for example {a=1} gives "a=1&", and
	 * no pairs give "".
	 */
	public String asGetArgs(){
		String urlString = "";
	    for (Iterator<String> iter = replacementSet.keySet().iterator(); iter.hasNext();) {
	          String key = iter.next();
	          urlString += key + "=" + replacementSet.get(key) + "&";

	       }
		return urlString;
	}
	
	/**
	 * A null input is returned as null, and keys are applied in HashMap order.
	 */
	public String filter(String idata){
		String in = idata;
		if(in != null){
			String tag = this.getTag();
		    for (Iterator<String> iter = replacementSet.keySet().iterator(); iter.hasNext();) {
		          String key = iter.next();
		    	in = in.replaceAll(tag + key + tag, Matcher.quoteReplacement(replacementSet.get(key)));
		       }
		}
		return in;		

	}
}
