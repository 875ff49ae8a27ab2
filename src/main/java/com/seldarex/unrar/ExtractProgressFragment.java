/*
 * Shows the extraction progress of one archive, updated by the host activity through
 * updateTotalProgress, updateFile, showError and showComplete. The values are cached in fields, so
 * onCreateView can refill views that are inflated again, while onCreate resets them and builds the
 * starting text from the arguments. Buttons call back into the SimpleUnrarActivity captured in
 * onAttach and cleared in onDetach. Cancel asks it to stop the task, Open starts
 * FilePickerActivity on the archive path, and the warning button passes on the current task state
 * again.
 */
package com.seldarex.unrar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/*
 * Use this instance of fragment to display extract progress info.
 * Use {@link ExtractProgressFragment#newInstance} factory method to
 * create dialog instance.
 */

public class ExtractProgressFragment extends Fragment
		implements View.OnClickListener {


	private View view;
	/**
	 * Null when the host is not a SimpleUnrarActivity or after onDetach; the click handlers check
	 * it before use.
	 */
	private SimpleUnrarActivity activity;
	
	/**
	 * This field and the five below hold the last values shown, so a recreated view starts from
	 * them and not from blank.
	 */
	private String currentFileName;
	
	private String totalProgressMessage;
	private String progressPercentText;
	private int fileProgressPercent;
	private int totalProgressPercent;
	private String errorMessage;
	private int errorCount;
	private boolean done;
	private String archiveFullName;

	/* Views */
	private TextView extractProgressText; //updateFile
	private TextView currentFileLabel; //updateFile
	private TextView totalProgressLabel; // updateTotalProgress
	private ProgressBar fileProgressBar;
	private ProgressBar totalProgressBar;
	private TextView currentErrorText; // showError
	private TextView totalErrorText; // showError
	private Button cancelButton;
	private Button okButton;
	private Button openButton;
	private Button warningButton;
	private CheckBox autoCloseCheck;


	/**
	 * Creates a new progress fragment.
	 * 
	 * @param currentFileName
	 *            	name of the archive being extracted
	 * @param fileFullPath
	 *            	full path of the archive
	 * 
	 * @return A new instance of ExtractProgressFragment
	 * fragment.
	 */
	public static ExtractProgressFragment newInstance(String currentFileName,
			String fileFullPath) {

		// The argument keys must match the ones read in onCreate.
		ExtractProgressFragment fragment = new ExtractProgressFragment();
		Bundle args = new Bundle();
		args.putString("ARCHIVE_NAME", currentFileName);
		args.putString("ARCHIVE_FULL_NAME", fileFullPath);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * All state comes from the arguments bundle, which the framework keeps when it rebuilds the
	 * fragment through this constructor.
	 */
	public ExtractProgressFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		view = inflater.inflate(
				R.layout.unrar_progress_dialog_layout, container, false);
		
		AppLog.log("ExtProgFrag onCreateView()");

		// find controls
		extractProgressText = (TextView) view
				.findViewById(R.id.extract_progress_text);
		// These view fields stay null until this method runs. The update methods other than
		// showComplete check them first, but showComplete uses them directly and needs the view to
		// exist.
		currentFileLabel = (TextView) view
				.findViewById(R.id.extract_progress_file);
		totalProgressLabel = (TextView) view
				.findViewById(R.id.total_progress_text);
		totalProgressBar = (ProgressBar) view
				.findViewById(R.id.total_progress);
		fileProgressBar = (ProgressBar) view
				.findViewById(R.id.extract_progress);
		currentErrorText = (TextView) view
				.findViewById(R.id.current_error);
		totalErrorText = (TextView) view
				.findViewById(R.id.total_error);
		autoCloseCheck = (CheckBox) view
				.findViewById(R.id.auto_close_check);

		warningButton = (Button) view.findViewById(R.id.warning_action);
		warningButton.setOnClickListener(this);

		// set current values
		if (currentFileName != null) {
			currentFileLabel.setText(currentFileName);
		}

		if (totalProgressMessage != null) {
			totalProgressLabel.setText(totalProgressMessage);
		}

		// Auto close starts unchecked each time the view is built; the choice is not kept.
		autoCloseCheck.setChecked(false);
		
		// show current values
		fileProgressBar.setProgress(fileProgressPercent);
		totalProgressBar.setProgress(totalProgressPercent);

		if (progressPercentText != null) {
			extractProgressText.setText(progressPercentText);
		}

		if (errorMessage != null) {
			currentErrorText.setText(errorMessage);
		}

		// The total line is left at its layout text until the first error.
		if (errorCount > 0) {
			totalErrorText.setText(getString(R.string.total_error) + errorCount);
		}

		// assign buttons.
		okButton = (Button) view.findViewById(R.id.dialogButtonOK);
		okButton.setOnClickListener(this);

		cancelButton = (Button) view.findViewById(R.id.dialogButtonCancel);
		cancelButton.setOnClickListener(this);

		openButton = (Button) view.findViewById(R.id.open_extracted);
		openButton.setOnClickListener(this);

		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		AppLog.log("ExtProgFrag onAttach()");
		
		if (context instanceof SimpleUnrarActivity)
			activity = (SimpleUnrarActivity) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			String archiveName = args.getString("ARCHIVE_NAME");
			if (archiveName != null) {
				// Prefixing the starting text here lets the label read as a start message until
				// the first file update replaces it.
				currentFileName = getString(R.string.starting_txt)
						+ archiveName;
			}
			
			archiveFullName = args.getString("ARCHIVE_FULL_NAME");
		}

		if (currentFileName == null)
			currentFileName = getString(R.string.starting_txt);

		/* Reset values */
		fileProgressPercent = 0;
		// onCreate runs before onCreateView, so a new fragment always shows zero progress and no
		// errors.
		totalProgressPercent = 0;
		
		totalProgressMessage = getString(R.string.total_progress_txt) + "0%";
		progressPercentText = "0%";
		done = false;
		errorCount = 0;
		errorMessage = null;
	}

	public void updateTotalProgress(ProgressInfo info) {
		if (totalProgressBar != null) {
			// Type 1 means current is already a percentage. Otherwise the percentage is current
			// over total; for example, 3 of 12 gives 25.
			if (info.getType() == 1) {
				totalProgressPercent = info.getCurrent();
			}
			else {
				totalProgressPercent = (int) (((double) info.getCurrent() / (double) info.getTotal()) * 100);
			}
			totalProgressBar.setProgress(totalProgressPercent);
		}
		
		if (totalProgressLabel != null) {

			// The label follows the same split: "40%" for type 1, otherwise "3 of 12".
			if (info.getType() == 1) {
				totalProgressMessage = getString(R.string.total_progress_txt)
						+ info.getCurrent() + "%";
			}
			else {
				totalProgressMessage = getString(R.string.total_progress_txt)
						+ info.getCurrent() + " of " + info.getTotal();
			}
			totalProgressLabel.setText(totalProgressMessage);
		}
	}

	/*****************************
	 * 
	 * Set new extract file 
	 * 
	 ****************************/

	public void updateFile(String newFileName, int percent) {

		// A null or empty name is dropped along with its percent, so the bar keeps its previous
		// value.
		if (newFileName == null || newFileName.length() <= 0)
			return;

		if (currentFileLabel != null) {
			// The cache is only updated while the view exists. Values that arrive earlier are not
			// kept, unlike in showError.
			currentFileName = newFileName;
			currentFileLabel.setText(currentFileName);
		}

		if (extractProgressText != null) {
			progressPercentText = percent + "%";
			extractProgressText.setText(progressPercentText);
		}
		
		if (fileProgressBar != null) {
			fileProgressPercent = percent;
			fileProgressBar.setProgress(fileProgressPercent);
		}
	}


	public void showComplete(boolean canceled, long time) {


		// build complete message
		String completeMessage = getString(R.string.complete_time)
				+ ArchiveUtils.formatDuration(time);

		// Cancellation takes precedence: a canceled run never mentions errors, even if some
		// occurred.
		if (canceled) {
			completeMessage += " " + getString(R.string.canceled_str);
		}
		else {
			if (errorCount > 0)
				completeMessage += " " + getString(R.string.failed_or_error);			
		}
		
		currentFileLabel.setText(completeMessage);
		
		// force complete 100%
		fileProgressBar.setProgress(100);
		
		extractProgressText.setText("100%");
		
		totalProgressBar.setProgress(100);
		totalProgressLabel.setText(getString(R.string.total_progress_txt)
				+ " 100%");
		
		// show only OK button
		okButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.GONE);
		
		// INVISIBLE keeps the button's space, so the layout does not shift.
		if (!canceled)
			openButton.setVisibility(View.VISIBLE);
		else
			openButton.setVisibility(View.INVISIBLE);
		
		
		// if auto finish is checked - finish session to close
		// dialog.
		if (autoCloseCheck != null && autoCloseCheck.isChecked()) {
			// The fragment is removed right away, so a toast repeats the completion message.
			getActivity().getSupportFragmentManager().popBackStack();
			Toast.makeText(getActivity(), completeMessage, Toast.LENGTH_SHORT).show();
		}
		else {
			// With auto close off, the checkbox is hidden because it no longer has any effect.
			if (autoCloseCheck != null)
				autoCloseCheck.setVisibility(View.GONE);
		}
		
	}

	public void showError(String errorMessage, int errorCount) {

		// Both values are cached before the null checks, so errors reported while the view is gone
		// are shown once it is recreated.
		this.errorMessage = errorMessage;
		this.errorCount = errorCount;
		
		if (currentErrorText != null) {
			currentErrorText.setText(errorMessage);
		}

		if (totalErrorText != null) {
			totalErrorText.setText(getString(R.string.total_error) + errorCount);
		}

	}

	@Override
	public void onDetach() {
		
		AppLog.log("ExtProgFrag onDetach()");
		
		activity = null;
		super.onDetach();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialogButtonOK:
			// This only closes this screen; it does not touch the task.
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.dialogButtonCancel:
			if (activity == null) {
				return;
			}
			// The button is disabled so cancel is sent only once while the task winds down.
			cancelButton.setText(getString(R.string.stopping_button));
			cancelButton.setEnabled(false);
			activity.cancelTask();
			break;
		case R.id.open_extracted:
			if (activity == null)
				return;
			// The archive path comes from the arguments and is null if they gave none.
			Intent intent = new Intent(activity, FilePickerActivity.class);
			intent.putExtra("file_path", archiveFullName);
			intent.putExtra("show_extracted", 1);
			activity.startActivity(intent);
			break;
		case R.id.warning_action:
			// Hands the current state back to the activity's own state handler.
			if (activity != null)
				activity.onTaskState(activity.getTaskState());
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rechecked on every resume, since the task state may have changed while the fragment was
		// hidden.
		if (activity != null) {
			if (activity.getTaskState() > 0)
				warningButton.setVisibility(View.VISIBLE);
			else
				warningButton.setVisibility(View.INVISIBLE);
		}

	}


}
