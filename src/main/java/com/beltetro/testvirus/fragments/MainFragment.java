/*
 * Builds the main screen and sends the clicks of its four buttons, and of the confirmation
 * dialog's positive button, through one onClick. The two extract buttons open a confirmation
 * dialog tagged with an id. When the dialog's positive button is pressed, CustomDialog.getId()
 * picks which extraction runs, the dialog closes, and either the file path or an error is shown.
 * The parent view is set in onCreateView and read in onStart, so onStart depends on onCreateView
 * having run first.
 */
package com.beltetro.testvirus.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.beltetro.testvirus.Constants;
import com.beltetro.testvirus.R;
import com.beltetro.testvirus.Utils;
import com.quatelin.mobile.application.AndroidApplicationInspector;
import com.quatelin.mobile.gui.dialogs.CustomDialog;

import java.io.File;

public class MainFragment extends Fragment implements View.OnClickListener
{
	/**
	 * Root of the inflated layout, kept so onStart can find the container; it is null until
	 * onCreateView runs.
	 */
	private View	parent		= null;

	@Override
	public View
	onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		parent = inflater.inflate(R.layout.fragment_main, container, false);

		((Button) parent.findViewById(R.id.extractFile)).setOnClickListener(this);
		((Button) parent.findViewById(R.id.extractZipFile)).setOnClickListener(this);
		((Button) parent.findViewById(R.id.install)).setOnClickListener(this);
		((Button) parent.findViewById(R.id.openWebsite)).setOnClickListener(this); 

		return parent;
	}

	@Override
	public void
	onStart()
	{
		super.onStart();

		// The container is visible only when neither package is installed, and GONE if either one
		// is present. The check runs on every onStart, so returning from the market updates it.
		if ((!AndroidApplicationInspector.isPackageInstalled(Constants.AV_PACKAGE_NAME, this.getActivity())) &&
			(!AndroidApplicationInspector.isPackageInstalled(Constants.AV_PACKAGE_NAME_PRO, this.getActivity()))
			)
		{	this.parent.findViewById(R.id.getBelteTroContainer).setVisibility(View.VISIBLE);
		}
		else
		{	this.parent.findViewById(R.id.getBelteTroContainer).setVisibility(View.GONE);
		}
	}

	@Override
	public void
	onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.install:
				
				// startActivity throws ActivityNotFoundException if no app handles ACTION_VIEW for
				// this URI.
				this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.AV_MARKET_URI)));
				break;
			
			case R.id.extractFile:

				// These dialog ids must match the cases under positiveButton. That is how the
				// accepted dialog is told apart.
				Utils.showConfirmNotification(this.getActivity(), Constants.ID_TEST_VIRUS,
											  this.getString(R.string.deployVirusTitle),
											  this.getString(R.string.deployVirusBody),
											  this.getString(R.string.cancel),
											  this.getString(R.string.extract),
											  null, this, false);

				break;

			case R.id.extractZipFile:

				// Same flow as extractFile, but the id ID_TEST_VIRUS_ZIP routes acceptance to the
				// zip extraction below.
				Utils.showConfirmNotification(this.getActivity(), Constants.ID_TEST_VIRUS_ZIP,
											  this.getString(R.string.deployZipVirusTitle),
											  this.getString(R.string.deployZipVirusBody),
											  this.getString(R.string.cancel),
											  this.getString(R.string.extract),
											  null, this, false);

				break;

			case R.id.openWebsite: 

				this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://unsafe-page.example")));
				break;

			// Reached when the dialog's positive button is clicked, because this fragment is
			// handed to showConfirmNotification as its listener.
			case R.id.positiveButton:

				
				// A dialog id matching neither case does nothing here, and the dialog stays open.
				switch (CustomDialog.getId())
				{
					case Constants.ID_TEST_VIRUS:

						// The dialog is finished before extracting, so it closes whether
						// extraction then succeeds or throws.
						CustomDialog.instance.finish();

						try
						{
							// Any exception from extraction falls to the catch below; the file
							// path is appended to the message only on success.
							File extractedFile = Utils.extractTestVirus(this.getActivity());

							Utils.showNotification(this.getActivity(),
												   this.getString(R.string.testFileExtractedTitle),
												   this.getString(R.string.testFileExtractedBody) + "\n\n" + extractedFile.getAbsolutePath(),
												   null, false);
						}
						catch (Exception exception)
						{
							// The exception's details are discarded and the user sees only the
							// generic error text.
							Utils.showNotification(this.getActivity(),
									    		   this.getString(R.string.testFileErrorTitle),
									    		   this.getString(R.string.testFileErrorBody),
									    		   null, false);
						}

						break;
	
					case Constants.ID_TEST_VIRUS_ZIP:
	
						CustomDialog.instance.finish();

						try
						{
							// Same handling as the single-file case: the path is shown on success,
							// the generic error on any exception.
							File extractedFile = Utils.extractTestVirusZip(this.getActivity());

							Utils.showNotification(this.getActivity(),
												   this.getString(R.string.testFileExtractedTitle),
												   this.getString(R.string.testFileExtractedBody) + "\n\n" + extractedFile.getAbsolutePath(),
												   null, false);
						}
						catch (Exception exception)
						{
							Utils.showNotification(this.getActivity(),
									    		   this.getString(R.string.testFileErrorTitle),
									    		   this.getString(R.string.testFileErrorBody),
									    		   null, false);
						}

						break;
				}
			
				break;
		}
	}
}
