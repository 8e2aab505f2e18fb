/*
 * Writes the bundled test file to storage in three forms and builds the app's floating dialogs.
 * Each extractor opens the raw resource "testvrus", decrypts it with XTEA under the MD5 hash of
 * Constants.KEY, and writes the result to a temporary file, to a one-entry zip, or to a zip nested
 * inside a second zip. The dialog helpers inflate the floating_window layout, fill in the title
 * and body, wire the buttons, and give CustomDialog an id before showing it.
 */
package com.beltetro.testvirus;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatelin.crypto.Cryptography;
import com.quatelin.crypto.EncryptionScheme;
import com.quatelin.crypto.HashType;
import com.quatelin.io.FileUtil;
import com.quatelin.mobile.gui.dialogs.CustomDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Utils {

	private static final String XTN_TMP = ".tmp";
	private static final String XTN_ZIP = ".zip";
	
	/**
	 * Uses external storage when it is mounted and private app storage otherwise; the file is only
	 * named here, not created.
	 */
	public static File getRandomFile(Context context, String extension) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return new File(Environment.getExternalStorageDirectory(), FileUtil.generateFileName(extension));
		}
		
		return new File(context.getFilesDir(), FileUtil.generateFileName(extension));
	}
	
	/**
	 * Both streams are closed in finally whether or not decryption succeeds, and any exception
	 * goes on to the caller.
	 */
	public static File extractTestVirus(Context context) throws Exception {
		InputStream in = null;
		FileOutputStream out = null;
		
		final File outputFile = getRandomFile(context, XTN_TMP);
		
		try {
			in = context.getResources().openRawResource(context.getResources().getIdentifier("testvrus", "raw", context.getPackageName()));

			out = new FileOutputStream(outputFile);

			// The raw resource is stored encrypted; all three extractors derive the same key, the
			// MD5 hash of Constants.KEY.
			Cryptography crypto = new Cryptography();
			crypto.setEncryptionScheme(EncryptionScheme.XTEA);
			crypto.decrypt(in, out, Cryptography.getHash(HashType.MD5, Constants.KEY));
		} finally {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		}
		
		return outputFile;
	}
	
	/**
	 * Uses the same decryption as extractTestVirus, but writes the result as the only entry, with
	 * a generated name, of a new .zip file.
	 */
	public static File extractTestVirusZip(Context context) throws Exception {
		InputStream in = null;
		ZipOutputStream zout = null;
		
		try {
			File outFile = getRandomFile(context, XTN_ZIP);
			
			in = context.getResources().openRawResource(context.getResources().getIdentifier("testvrus", "raw", context.getPackageName()));
			zout = new ZipOutputStream(new FileOutputStream(outFile));
			zout.putNextEntry(new ZipEntry(FileUtil.generateFileName()));
			
			Cryptography crypto = new Cryptography();
			crypto.setEncryptionScheme(EncryptionScheme.XTEA);
			crypto.decrypt(in, zout, Cryptography.getHash(HashType.MD5, Constants.KEY));
			
			// Ends the single entry; the zip's central directory is written when zout is closed in
			// finally, after outFile has been picked as the return value.
			zout.closeEntry();
			
			return outFile;
		} finally {
			if (in != null)
				in.close();
			
			if (zout != null)
				zout.close();
		}
	}
	
	/**
	 * Builds the inner zip in memory, then stores its bytes as the single entry of an outer zip
	 * file, so the test file sits two archive layers deep. The whole inner archive is held in
	 * memory at once.
	 */
	public static File extractTestVirusDualZip(Context context) throws Exception {
		InputStream in = null;
		ZipOutputStream zout = null;
		// Declared final with no initial value: it is assigned once in the first try and read
		// later only when that block finished without an exception.
		final ByteArrayOutputStream bout;
		
		try {
			in = context.getResources().openRawResource(context.getResources().getIdentifier("testvrus", "raw", context.getPackageName()));
	
			bout = new ByteArrayOutputStream();
			
			zout = new ZipOutputStream(bout);
			zout.putNextEntry(new ZipEntry(FileUtil.generateFileName()));
			
			Cryptography crypto = new Cryptography();
			crypto.setEncryptionScheme(EncryptionScheme.XTEA);
			crypto.decrypt(in, zout, Cryptography.getHash(HashType.MD5, Constants.KEY));
			
			zout.closeEntry();
		} finally {
			if (in != null)
				in.close();
			
			if (zout != null)
				zout.close();
		}
		
		// The inner zip is complete only after it has been closed
		ZipOutputStream mainZout = null;
		try {
			File outFile = getRandomFile(context, XTN_ZIP);
			
			mainZout = new ZipOutputStream(new FileOutputStream(outFile));
			// The inner entry gets a .zip name, so the outer archive shows it as an archive.
			mainZout.putNextEntry(new ZipEntry(FileUtil.generateFileName(XTN_ZIP)));
			mainZout.write(bout.toByteArray());
			mainZout.closeEntry();
			
			return outFile;
		} finally {
			if (mainZout != null)
				mainZout.close();
		}
	}
	
	/**
	 * Shows a one-button message: the negative button is hidden, and the OK button takes the full
	 * width with the app's button height and weight 1. With no listener, OK just closes the
	 * current dialog. Every call uses Constants.ID_NOTIFICATION as the dialog id.
	 */
	public static void showNotification(Activity activity, String title, String body, View.OnClickListener okButtonListener, boolean isShortTouch) {
		final View view = activity.getLayoutInflater().inflate(R.layout.floating_window, null);
		
		final Button positiveButton = (Button) view.findViewById(R.id.positiveButton);
		final Button negativeButton = (Button) view.findViewById(R.id.negativeButton);
		
		((TextView)view.findViewById(R.id.title)).setText(title);
		((TextView)view.findViewById(R.id.body)).setText(body);
		
		if (okButtonListener != null) {
			positiveButton.setOnClickListener(okButtonListener);
		} else {
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CustomDialog.instance.finish();
				}
			});
		}
		
		positiveButton.setText(R.string.ok);
		
		negativeButton.setVisibility(View.GONE);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) activity.getResources().getDimension(R.dimen.buttonHeight), 1);
		positiveButton.setLayoutParams(params);
		
		CustomDialog.setId(Constants.ID_NOTIFICATION);
		CustomDialog.show(activity, view, isShortTouch);
	}
	
	/**
	 * Two-button variant with an id the caller chooses. A null listener makes that button close
	 * the dialog, and a null label keeps the button text from the layout.
	 */
	public static void showConfirmNotification(Activity activity, 
			int id, 
			String title, 
			String body, 
			String negativeBtnTxt, 
			String positiveButtonTxt, 
			View.OnClickListener negativeButtonListener, 
			View.OnClickListener positiveButtonListener, 
			boolean isShortTouch) {
		
		final View view = activity.getLayoutInflater().inflate(R.layout.floating_window, null);
		
		final Button positiveButton = (Button) view.findViewById(R.id.positiveButton);
		final Button negativeButton = (Button) view.findViewById(R.id.negativeButton);
		
		((TextView)view.findViewById(R.id.title)).setText(title);
		((TextView)view.findViewById(R.id.body)).setText(body);
		
		if (negativeButtonListener != null) {
			negativeButton.setOnClickListener(negativeButtonListener);	
		} else {
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CustomDialog.instance.finish();
				}
			});
		}
		
		if (positiveButtonListener != null) {
			positiveButton.setOnClickListener(positiveButtonListener);
		} else {
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CustomDialog.instance.finish();
				}
			});
		}
		
		if (positiveButtonTxt != null) {
			positiveButton.setText(positiveButtonTxt);
		}
		if (negativeBtnTxt != null) {
			negativeButton.setText(negativeBtnTxt);
		}
		
		CustomDialog.setId(id);
		CustomDialog.show(activity, view, isShortTouch);
	}
	
}
