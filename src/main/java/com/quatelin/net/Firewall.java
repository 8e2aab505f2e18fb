package com.quatelin.net;

import com.quatelin.types.Types;
import com.quatelin.xml.SimpleDocument;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * The Firewall class will check the current network against a white-list XML
 * file to detect if the device connecting is able to access normal web sites.
 * If not, then the resolution for the problem is returned in the form of a link
 * or an APN resource.
 * <p>
 * The white-list is read from <b>/data/firewalls.xml</b> by default, first as a
 * class resource and then as a file.
 * </p>
 * 
 */
public class Firewall {
  /**
   * Status of device is unknown at this time! Could be an issue with <i>/data/firewalls.xml</i>
   */
  public static final int UNKNOWN = 3;
  /**
   * Status of device when it is not found in the <i>/data/firewalls.xml</i> file
   */
  public static final int NOT_FOUND = 4;
  /**
   * Status of device when it is found and the status is not whitelisted, but some issues need to be resolved to provide complete access.
   */
  public static final int NOT_WHITELISTED_ISSUES = 2;
  /**
   * The firewall is not whitelisted, but there exists no issues at this time
   */
  public static final int NOT_WHITELISTED_OK = 1;
  /**
   * The firewall is fully whitelisted, and there exists no current issues
   */
  public static final int WHITELISTED = 0;
  
  /**
   * See {@link Types.SearchType}
   * <p>
   * NOTE: CONTAINS type comparison is used by default, so please proofread the white-list
   * if NOT_WHITELISTED_ISSUES and resulting links are not correct on a given
   * network.
   */
  public static Types.SearchType VERIFICATION_TYPE = Types.SearchType.CONTAINS;
  
  private static final String DEFAULT_LINK = "default_link";
  private static final String DEFAULT_RESOURCE = "default_resource";
  private static final String FW_NAME_NODE = "name";
  private static final String FW_DELIM = "name_delimeter";
  private static final String FW_RES = "resource";
  private static final String FW_LINK = "link";
  private static final String FW_STATUS = "status";
  private static final String FW_NODE = "firewall";

  // name delimiter, can be overridden by the white-list document
  private static String FW_NAME_DELIM = "::";
  // default location for document, can be set
  private static String WL_FILE = "/data/firewalls.xml";

  private static SimpleDocument wldoc = null;
  private static FirewallXMLFilter filter = new FirewallXMLFilter();

  private int status = NOT_FOUND;
  private String link = "";
  private String name = "";
  private String resource = "";

  /**
   * Sets the file location and checks the name supplied
   * 
   * @param file - Location to the white-list data file
   * @param name - the name of the current firewall
   * @return {@link Firewall} an instance of the firewall information
   * @throws Exception
   */
  public static Firewall isWhitelisted(String file, String name) throws Exception {
    // WL_FILE is static, so this affects later calls too. A new path drops the loaded document.
    if (!file.equals(WL_FILE)) wldoc = null;
    WL_FILE = file;
    return isWhitelisted(name);
  }
  
  /**
   * Is this firewall white-listed
   * 
   * @param name
   *          the name of the current firewall
   */
  public static Firewall isWhitelisted(String name) throws Exception {
    if(wldoc == null) {
      // The classpath is tried first, then the filesystem path.
      InputStream in = Firewall.class.getResourceAsStream(WL_FILE);
      if (in == null) {
        in = new FileInputStream(WL_FILE);
      }
      try {
        wldoc = new SimpleDocument(in);
      } finally {
        in.close();
      }
    }
    
    // Set the name_delimeter
    String name_delim = wldoc.getFirst(FW_DELIM);
    if(name_delim != null && !(name_delim.equals(""))) {
      // A delimiter set by the document stays in the static for all later lookups.
      FW_NAME_DELIM = name_delim;
    }
    
    Firewall fwall = new Firewall();
    fwall.setName(name);
    boolean found = false;
    // The caller's original name is kept by setName. Only the comparison uses the lower-cased,
    // trimmed form.
    name = name.toLowerCase().trim();
    
    wldoc.resetCursor();
    for(SimpleDocument fnode : wldoc.getNodes(FW_NODE)) {
      String fwName = fnode.getFirst(FW_NAME_NODE);
      
      // Get name and check against it
      if(fwName != null) {
        // split treats the delimiter as a regular expression.
        String[] names = fwName.split(FW_NAME_DELIM);
        for (String iname : names) {
          iname = iname.trim();
          
          // compare
          boolean verbFound = true;
          // Since name is already lower-cased, EXACT only matches entries written in lower case.
          // CONTAINS matches either way round, e.g. "guest" matches "guest-wifi". An empty segment
          // matches every name.
          switch(VERIFICATION_TYPE) {
            case EXACT:
              verbFound = name.equals(iname);
              break;
            case EXACT_NOCASE:
              verbFound = name.equalsIgnoreCase(iname);
              break;
            default: {
              // lowercase
              iname = iname.toLowerCase();
              verbFound = (name.indexOf(iname) > -1 || iname.indexOf(name) > -1);
              break;
            }
          }
          
          if (verbFound) {
            // Node found!
            try {
              // A missing or non-numeric status becomes UNKNOWN.
              fwall.setStatus(Integer.parseInt(fnode.getFirst(FW_STATUS)));
            } catch (Exception e) {
              // couldnt parse, set unknown
              fwall.setStatus(UNKNOWN);
            }
            fwall.setLink(fnode.getFirst(FW_LINK));
            fwall.setResource(fnode.getFirst(FW_RES));
            found = true;
            // This exits only the name loop. The node loop continues, so the last matching node
            // wins.
            break;
          }
        }
      } // EOF name if
    }
    
    // Unmatched names get the document-wide default link and resource.
    if(!found) {
      fwall.setStatus(NOT_FOUND);
      fwall.setLink(wldoc.getFirst(DEFAULT_LINK));
      fwall.setResource(wldoc.getFirst(DEFAULT_RESOURCE));
    }

    return fwall;
  }

  public int getStatus() {
    return status;
  }

  public String getName() {
    return name;
  }

  public String getLink() {
    String link;
    try {
      // The single-argument filter passes no language, so the link comes back unchanged. On any
      // exception the raw link is used.
      link = filter.filter(this.link);
    } catch (Exception e) {
      link = this.link; 
    }
    return link;
  }
  
  public String getResource() {
    return this.resource;
  }
  
  public String toString() {
    return getName();
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setLink(String link) {
    this.link = link;
  }
  
  public void setResource(String res) {
    this.resource = res;
  }

}
