package com.quatelin.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Set;

/**
 * Insert utility for binary text injection
 */
public class BinaryUtils {
    // define buffer size
    private static final int BUFFER = 2048;

    /**
     * Inject string into binary at loci designated by injectTag
     *
     * @param inputFile file to inject
     * @param injectTag string to find for injection
     * @param injectStr string to inject at injectTag loci
     * @throws Exception upon I/O Error
     */
    public static void inject(File inputFile, String injectTag, String injectStr) throws Exception {
        // setup streams
        FileInputStream fis = new FileInputStream(inputFile);
        // The whole file is buffered in memory first, because the same file is then reopened for
        // writing.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        FileOutputStream fos = null;
        try {
            binaryTextReplace(fis, baos, injectTag, injectStr);
            // The input must be closed before FileOutputStream truncates the same file.
            fis.close();

            // write data to file
            fos = new FileOutputStream(inputFile);
            Utils.streamCopy(new ByteArrayInputStream(baos.toByteArray()), fos);
            fos.close();
        } finally {
            if (fis != null) fis.close();
            if (fos != null) fos.close();
            if (baos != null) baos.close();
        } // end finally
    } // end method

    /**
     * Replace string in binary at loci designated by injectTag
     *
     * @param is          inputStream representing binary data
     * @param os          outputStream to write data to
     * @param toReplace   string to find for replacement
     * @param replaceWith string to replace with
     * @throws Exception upon error
     */
    public static void binaryTextReplace(InputStream is, OutputStream os, String toReplace, String replaceWith) throws Exception {
        // setup map
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(toReplace, replaceWith);
        binaryTextReplace(is, os, map);
    } // end method

    /**
     * Replace string in binary at loci designated by injectTag
     *
     * @param is            inputStream representing binary data
     * @param os            outputStream to write data to
     * @param replacementSet map of replacement pairs
     * @throws Exception upon error
     */
    public static void binaryTextReplace(InputStream is, OutputStream os, HashMap<String, String> replacementSet) throws Exception {
        InputStreamReader isr = null;
        try {
            Set<String> key = replacementSet.keySet();
            char[] buffer = new char[BUFFER];
            for (String toReplace : key) {
                // A replacement must not be longer than its tag. With padding, every occurrence
                // then keeps its length, so all byte offsets in the file stay put.
                if (replacementSet.get(toReplace).length() > toReplace.length()) {
                    throw new Exception("Replacement string: " + replacementSet.get(toReplace) + "is longer than search string: " + toReplace);
                } // end if
            } // end for

            // define char BUFFER
            CharArrayWriter caw = new CharArrayWriter(is.available());

            // create Reader
            isr = new InputStreamReader(is, "ISO-8859-1");

            // read file
            int nread;
            while ((nread = isr.read(buffer)) != -1) {
                caw.write(buffer, 0, nread);
            } // end while
            isr.close();

            // read chars into buffer
            char[] inBuffer = caw.toString().toCharArray();

            // convert char array to string
            String data = new String(inBuffer);

            // perform in memory replacement
            for (String toReplace : key) {
                // retrieve value to be inserted
                String injectStr = replacementSet.get(toReplace);

                // pad the replacement with null chars to the length of the search string
                char[] injectBuffer = new char[toReplace.length()];
                injectStr.getChars(0, injectStr.length(), injectBuffer, 0);

                // Every occurrence is replaced. Keys are applied in HashMap order, which matters
                // if one replacement creates another key.
                data = data.replace(toReplace, new String(injectBuffer));
            } // end for

            // Chars outside ISO-8859-1 in a replacement are written as '?'.
            os.write(data.getBytes("ISO-8859-1"));
            os.flush();
        } finally {
            // The input stream is always closed here, even though the caller opened it. The output
            // stream is only flushed and stays open.
            if (is != null) is.close();
            if (isr != null) isr.close();
        } // end try/finally
    } // end method
} // end class
