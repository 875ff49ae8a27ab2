/*
 * Asks what to do when an extracted file already exists and reports the answer to the host
 * SimpleUnrarActivity as an overwrite mode. The file name comes from the arguments in onCreate and
 * goes into the message in onCreateView. Either button then removes the fragment from the back
 * stack.
 */
package com.seldarex.unrar;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

public class FileExistsFragment extends Fragment 
	implements View.OnClickListener {
	
	private Button okButton;
	private Button cancelButton;
	private TextView messageText;
	private Spinner choiceSpinner;
	
	private String fileName;

	private SimpleUnrarActivity activity;
	
	public static FileExistsFragment newInstance(String existingFileName) {
		FileExistsFragment fragment = new FileExistsFragment();
		Bundle args = new Bundle();
		args.putString("file_exists_file_name", existingFileName);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		View view = inflater.inflate(R.layout.file_exists_layout, container, false);
		
		messageText = (TextView) view.findViewById(R.id.file_exists_text);
		// Without a name, the message keeps its layout text.
		if (fileName != null)
			messageText.setText( getString(R.string.exists_msg, fileName) );
		
		choiceSpinner = (Spinner) view.findViewById(R.id.exists_choise);
		
		okButton = (Button) view.findViewById(R.id.dialogButtonOK);
		okButton.setOnClickListener(this);
		
		cancelButton = (Button) view.findViewById(R.id.dialogButtonCancel);
		cancelButton.setOnClickListener(this);
		
		
		
		return view;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// We need activity here.
		if (context == null)
			return;
		
		// Any other host leaves activity null, so the buttons only close the fragment.
		if (context instanceof SimpleUnrarActivity)
			activity = (SimpleUnrarActivity) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		if (args != null)
			fileName = args.getString("file_exists_file_name");
	}
	
	@Override
	public void onDetach() {
		activity = null;
		super.onDetach();
	}

	@Override
	public void onClick(View v) {
	
		switch(v.getId()) {
		case R.id.dialogButtonCancel:
			if (activity != null) {
				// Cancel still reports a mode, the fixed value 7, and also asks the activity to
				// keep broken files.
				activity.setOverwriteMode(7);
				activity.setKeepBrokenFiles(true);
			}
			break;
		case R.id.dialogButtonOK:

			if (activity != null) {
				// Spinner positions start at 0 and modes at 1, so the first choice sends mode 1.
				activity.setOverwriteMode(choiceSpinner.getSelectedItemPosition() + 1);
			}
			break;
		}
		
		// Runs for both buttons even when activity is null, so the dialog always closes.
		getActivity().getSupportFragmentManager().popBackStack();
	}
}
