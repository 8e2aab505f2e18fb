package com.quatelin.zip;

import com.quatelin.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip archive helpers.
 */
public class ZipUtil
{
	/**
	 * Replaces a file by a zip archive named like it plus ".zip", holding the file under its own
	 * name. The file is deleted once the archive is complete.
	 * @param f the file to archive
	 * @return the archive
	 */
	public static File zip(File f) throws Exception
	{
		File zipFile = new File(f.getPath() + ".zip");
		FileInputStream in = new FileInputStream(f);
		ZipOutputStream out = null;
		
		try
		{
			out = new ZipOutputStream(new FileOutputStream(zipFile));
			out.putNextEntry(new ZipEntry(f.getName()));
			Utils.streamCopy(in, out);
			out.closeEntry();
		}
		finally
		{
			in.close();
			
			if (out != null)
				out.close();
		}
		
		if (!f.delete())
			throw new Exception("Could not delete " + f);
		
		return zipFile;
	}
}
