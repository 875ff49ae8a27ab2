package com.seldarex.unrar;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Asks for the password of an encrypted file, passes it to the activity, then closes itself.
 * Cancel passes an empty password, which the archive takes as none.
 */
public class PasswordFragment extends Fragment
	implements View.OnClickListener {

	private EditText passwordField;

	private String fileName;

	private SimpleUnrarActivity activity;

	/**
	 * @param fileName	name of the file that asked for a password, as the service keeps it
	 * @param archivePath	path of the archive being extracted
	 */
	public static PasswordFragment newInstance(String fileName, String archivePath) {
		PasswordFragment fragment = new PasswordFragment();
		Bundle args = new Bundle();
		args.putString("password_file_name", fileName);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.password_layout, container, false);

		if (fileName != null)
			((TextView) view.findViewById(R.id.password_text)).setText(getString(R.string.password_msg, fileName));

		passwordField = (EditText) view.findViewById(R.id.password_field);
		view.findViewById(R.id.dialogButtonOK).setOnClickListener(this);
		view.findViewById(R.id.dialogButtonCancel).setOnClickListener(this);
		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof SimpleUnrarActivity)
			activity = (SimpleUnrarActivity) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null)
			fileName = args.getString("password_file_name");
	}

	@Override
	public void onDetach() {
		activity = null;
		super.onDetach();
	}

	@Override
	public void onClick(View v) {
		if (activity != null)
			activity.submitPassword(v.getId() == R.id.dialogButtonOK ? passwordField.getText().toString() : "");
		getActivity().getSupportFragmentManager().popBackStack();
	}
}
