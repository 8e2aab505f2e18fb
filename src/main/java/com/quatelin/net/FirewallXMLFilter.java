/*
 * Replaces an ISO placeholder, built lazily from the tag around "ISO", with a language code; with
 * no language, or the one-argument filter, text returns unchanged.
 */
package com.quatelin.net;

import com.quatelin.xml.ResultFilter;

public class FirewallXMLFilter extends ResultFilter {
 
  private String ISO_CODE = null;
  
  public FirewallXMLFilter() {
  }
  
  @Override
  public String filter(String result) {
    return filter(result, null);
  }
  
  public String filter(String result, String lang) {
    if(ISO_CODE == null) {
      updateReferences();
    }

    if(result == null || lang == null) {
      return result;
    }
    
    return result.replaceAll(ISO_CODE, lang);
  }

  @Override
  protected void updateReferences() {
    ISO_CODE = getTag() + "ISO" + getTag();
  }

}
