package com.quatelin.net;

import com.quatelin.gui.UpdateableObject;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * <b>DownloadableFile</b> extends a {@link File} that can download from a
 * supplied {@link URL} if one is provided.
 * 
 * Files are downloaded to a temporary file then swapped with the destination.
 * 
 * Convenience methods to download given a source and any file information.
 * 
 */
public class DownloadableFile extends File {
  private static final int ATTEMPTS = 3;

  private static String TMP_XTN = ".tms";

  private URL source = null;

  private boolean status = false;

  public DownloadableFile(String fname, URL source) {
    super(fname);
    setSource(source);
  }

  /**
   * Requests the file be downloaded if possible. The source {@link URL} must be supplied,
   * or nothing is downloaded. Downloads the file using {@link NetworkManager}'s downloadFile
   * method.
   *
   */
  public boolean download() {
    return download(null, ATTEMPTS); 
  }
  /**
   * Requests the file be downloaded if possible. The source {@link URL} must be supplied,
   * or nothing is downloaded. Downloads the file using NetworkManager's downloadFile
   * method.
   * 
   */
  public boolean download(UpdateableObject progress) {
    return download(progress, ATTEMPTS); 
  }
  public boolean download(UpdateableObject progress, int attempts) {
    // The local flag is returned while the field feeds isDownloaded(). Both end false on failure.
    boolean status = true;
    File tmp = null;
    
    try {
      // Create our parent dirs
      this.getAbsoluteFile().getParentFile().mkdirs();
      
      // Get a temporary file
      tmp = new File(this.getPath() + TMP_XTN);
      
      // Download
      NetworkManager.getInstance().downloadFile(source, tmp, progress);
      
      // Delete our file if it exists
      delete();
      
      // Rename to our file
      if (!tmp.renameTo(this)) throw new IOException("Could not rename " + tmp + " to " + this);
      
      this.status = true;
    } catch (Exception e) {
      this.status = status = false;
      // A partial download is not left behind
      if (tmp != null) tmp.delete();
      if (--attempts > 0) return download(progress, attempts);
    }
    
    return status;
  }
  
  /**
   * Sets the source {@link URL} of the file
   * @param source
   */
  public void setSource(URL source) {
    this.source = source;
  }
  
  /**
   * @return {@link URL} source that the file will download if downloaded
   */
  public URL getSource() {
    return this.source;
  }
  
  /**
   * The {@link DownloadableFile} #status can be checked
   * @return true if the file was downloaded, else false.
   */
  public boolean isDownloaded() {
    return status;
  }
}
