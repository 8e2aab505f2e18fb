/*
 * Keeps a text document in memory and answers dotted-path lookups such as a.b.c by finding nested
 * <a>, <b> and <c> tags in a lowercased copy, then slicing the original text at those offsets.
 * getFirst caches filtered results, and setFirst rewrites an existing tag's content or appends the
 * missing tags. getNext and getAfter walk repeated tags through a cursor kept per key. Lookup
 * results pass through the attached ResultFilters in the order they were attached.
 */
package com.quatelin.xml;

import com.quatelin.gui.UpdateableObject;
import com.quatelin.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Vector;

public class SimpleDocument{
	/**
	 * Charset used to decode streamed input in load(InputStream).
	 */
	public static volatile String ENCODING = "UTF-8";
	public static final String NL = System.getProperty("line.separator");
	public static String TOKEN = ".";
	/**
	 * Regex form of the path separator, needed because split takes a pattern.
	 */
	public static String TOKEN_REG = "\\.";	

	private String rawXml = null;
	/**
	 * Lowercased copy used for every tag search; its offsets are used to slice rawXml, so both are
	 * always updated together.
	 */
	private String rawXmlL = null;
	/**
	 * Per-key getNext cursor: the Subset of the outermost tag last matched for that key.
	 */
	private HashMap<String, Subset> lastIdx = new HashMap<String, Subset>();	
	/**
	 * Node last returned by getNext or getAfter; getAfter resumes searching from its end.
	 */
	private Subset lastNode = null;
	private Vector<ResultFilter> filterList = new Vector<ResultFilter>();
	private UpdateableObject updateableObject = null;
	/**
	 * Holds filtered getFirst results. A failed lookup stores null, and later calls return that
	 * null. It is cleared whenever the content or the filters change (load, setFirst, attaching or
	 * clearing filters).
	 */
	private HashMap<String, String> cache = new HashMap<String, String>();

	public SimpleDocument() {
		rawXml = "";
		rawXmlL = "";
	}

	public SimpleDocument(final InputStream in) throws Exception {
		load(in);
	}

	public SimpleDocument(final String doc) {
		load(doc);
	}

	public SimpleDocument(final URL url) throws Exception {
		load(url);
	}

	public void setUpdateableOjbect(final UpdateableObject update) {
		updateableObject = update;
	}

	public UpdateableObject getUpdateableObject() {
		return updateableObject;
	}	
	
	public void set(final URL url) throws Exception {
		load(url);
	}
	
	public void set(final String data) throws Exception {
		load(data);
	}

	public void set(final InputStream data) throws Exception {
		load(data);
	}
	/**
	 * The connection stream is closed even if reading fails.
	 */
	public void load(final URL url) throws Exception {

		InputStream in = null;
		try {
			URLConnection con = url.openConnection();
			con.setDoInput(true);
			in = con.getInputStream();
			load(in);
		} finally {
			if (in != null) in.close();
		}

	}
 
	/**
	 * A null string leaves the current content and cache untouched.
	 */
	public void load(final String data) {
		if(data != null){
			rawXml = data;
			rawXmlL = data.toLowerCase();
			cache.clear();
		}
	}
 
	/**
	 * Copies the whole stream into memory, decodes it with ENCODING and closes the stream in every
	 * case.
	 */
	public void load(final InputStream data) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Utils.streamCopy(data, out, updateableObject);
			load(out.toString(ENCODING));
		} finally {
			if (data != null)
				data.close();
		}
	}
	
	/**
	 * Each token searches only inside the previous match, so "App.Name" on
	 * "<app><name>X</name></app>" gives "X". Any missing tag throws inside get, and the key's
	 * result is cached and returned as null.
	 */
	public String getFirst(String key){
		String s = null;
		if(cache.containsKey(key)){
			s = cache.get(key);
		}else{
			try{
				key = key.toLowerCase();
				Subset found = new Subset();
				String[] tokens = key.split(TOKEN_REG);
				for(int i = 0; i < tokens.length; i++){
					found = get(found,tokens[i]);
				}
				cache.put(key, processFilters(found.value()));
				return processFilters(found.value());
			}catch(Exception e){
				cache.put(key,null);
			}
		}

		return s;

	}
	
	/**
	 * Example: setFirst("a.c","v") on "<a><b/></a>" matches <a>, fails on c with i=1, and inserts
	 * NL+"\t<c>v</c>"+NL just before </a>. The value is inserted as given, without filters.
	 */
	public void setFirst(String key, String value) throws Exception{
	
		key = key.toLowerCase();
		Subset pfound = null;
		Subset found = new Subset();
		String[] tokens = key.split(TOKEN_REG);
		int i = 0;
		for(i = 0; i < tokens.length; i++){
			// A missing tag ends the search; the tags from here on are created below
			try{ found = get(found,tokens[i]); }catch(Exception e){ found = new Subset(); }
			if(found.start != -1 && found.end != -1){
				pfound = found;
			}
			else break;
		}

		if(found.start == -1 || found.end == -1){
			// Build the missing nested tags, indented by depth
			String insertS = "";
			String insertE = "";	
			String tabs = "";
			for(int t = 0; t < i; t++) tabs += "\t";
			for(; i < tokens.length; i++){
				insertS += NL+tabs+"<"+tokens[i]+">";
				insertE = "</"+tokens[i]+">"+NL + insertE;
				if(i != tokens.length - 1 )insertE = tabs+insertE;
				tabs +="\t";
				
			}
			if(pfound == null){
				rawXml = rawXml + insertS + value + insertE;
			}else{
				rawXml = rawXml.substring(0,pfound.end) + insertS + value + insertE + rawXml.substring(pfound.end);
				
			}
			
		}else{

			rawXml = rawXml.substring(0,found.start)+value+rawXml.substring(found.end);
		}

		// Every offset and cached value may have shifted, so both are rebuilt.
		rawXmlL = rawXml.toLowerCase();
		cache.clear();
	}	
	
	public SimpleDocument getNode(String key){
		return new SimpleDocument(getFirst(key));
	}
	
	public void resetCursor(){
		lastIdx.clear();
		lastNode = null;
	}
	/**
	 * Repeated calls with the same key resume at the end of the last outer match, so
	 * "<i>1</i><i>2</i>" gives "1", then "2", then null. resetCursor restarts every key.
	 */
	public String getNext(String key){
		String s = null;
		try{
			key = key.toLowerCase();
			Subset found = new Subset();
			if(lastIdx.keySet().contains(key)){
				found = lastIdx.get(key);
				// The stored Subset is changed in place, and an end of -1 puts no upper bound on
				// the search.
				found.start = found.end;
				found.end = -1;
			}
			String[] tokens = key.split(TOKEN_REG);
			for(int i = 0; i < tokens.length; i++){
				found = get(found,tokens[i]);
				if(found.start == -1) break;
				if(i == 0){
					lastIdx.put(key,found);
				}
			}
			lastNode = found;
			return processFilters(found.value());
		}catch(Exception e){}

		return s;

	}
	
	/**
	 * Searches from the end of the last returned node, or from the document start when there is
	 * none, and replaces that key's getNext cursor.
	 */
	public String getAfter(String key){
		String s = null;
		try{
			key = key.toLowerCase();
			Subset found = new Subset();
			if(lastNode != null){
				// A fresh Subset, so the getNext cursor that may share lastNode is left as it is
				found.start = lastNode.end;
			}
			String[] tokens = key.split(TOKEN_REG);
			for(int i = 0; i < tokens.length; i++){
				found = get(found,tokens[i]);
				if(found.start == -1) break;
				if(i == 0){
					lastIdx.put(key,found);
				}
			}
			lastNode = found;
			return processFilters(found.value());
		}catch(Exception e){}

		return s;

	}
	
	public String getCurrentNode(){
		return processFilters(rawXml);
	}
	
	/**
	 * Drains getNext for the name, so it continues from any existing cursor for that name. Each
	 * node shares this document's filter objects.
	 */
	public Vector<SimpleDocument> getNodes(String nodeName){
		Vector<SimpleDocument> nodes = new Vector<SimpleDocument>();
		
		while(true){
			String doc = getNext(nodeName);
			if(doc == null) break;
			SimpleDocument node = new SimpleDocument();
			node.load(doc);
			node.attachFilters(this.getAttachedFilters());
			nodes.add(node);
			
		}
		return nodes;
	}
	
	/**
	 * The cache is cleared because cached values were filtered with the old list.
	 */
	public void attachFilter(ResultFilter filter){
		filterList.add(filter);
		cache.clear();
	}
	
	public void attachFilters(Vector<ResultFilter> filters){
		filterList.addAll(filters);
		cache.clear();
	}

	public Vector<ResultFilter> getAttachedFilters(){
		return filterList;
	}	
	
	public void clearFilters(){
		filterList.removeAllElements();
		cache.clear();
	}
	
	public String getRawString(){
		return rawXml;
	}
	
	public String toString(){
		return getCurrentNode();
		
	}
	
	private String processFilters(String result){
		for(ResultFilter filter : filterList){
			result = filter.filter(result);
		}
		return result;
	}
	
	// Finds the content range of the tag named key, searching from pair.start and bounded by pair.end
	private Subset get(Subset pair, String key) throws Exception{
		Subset found = new Subset();
		found.start = rawXmlL.indexOf("<"+key+">",pair.start);
		if(found.start != -1){
			found.start += ("<"+key+">").length();
			if(pair.end == -1 || found.start < pair.end){
				found.end = rawXmlL.indexOf("</"+key+">",found.start);
			}
		}
		if(!found.hasValue())
			throw new Exception();
		return found;
	}
	
	
	/**
	 * Offsets into rawXml, where -1 means unset.
	 */
	private class Subset{
		public static final int NOTFOUND = -1;
		public int start = -1;
		public int end = -1;
		
		public boolean hasValue(){
			return start == -1 || end == -1 ? false : true; 
		}
		
		public String value(){
			return rawXml.substring(start,end);
		}
		
	}
	
}
