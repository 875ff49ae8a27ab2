/*
 * Asks the user where a missing archive volume is and passes the answer to the hosting
 * SimpleUnrarActivity. The missing path arrives in the arguments bundle and is read in onCreate.
 * onCreateView then cuts it down to its file name, which is used both for the message and for the
 * picker's extension filter. Browse starts FilePickerActivity with request code 1, and its result
 * fills the text field. OK submits that text; Cancel submits an empty string and asks to keep
 * broken files; both then pop the back stack.
 */
package com.seldarex.unrar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

public class NextVolumeFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onAttach only when the host is a SimpleUnrarActivity, and cleared in onDetach; while
     * it is null, the OK and Cancel buttons submit nothing but still close the fragment.
     */
    private SimpleUnrarActivity activity;
    private TextView missingVolumeText;
    /**
     * Holds the full path from the arguments after onCreate, but only the file name once
     * onCreateView has run, so later users such as launchFilePicker see the shortened form.
     */
    private String volumePath;
    private EditText sourceEdit;
    private Button browseButton;
    private Button okButton;
    private Button cancelButton;

    /**
     * An empty public constructor is needed because Android recreates fragments through it; the
     * path is passed in the arguments instead.
     */
    public NextVolumeFragment() {

    }

    /**
     * get fragment instance
     */
    public static NextVolumeFragment newInstance(String volumePath) {
        NextVolumeFragment fragment = new NextVolumeFragment();
        Bundle args = new Bundle();
        // Stored in the arguments so the path survives recreation; onCreate reads it back under
        // the same key.
        args.putString("volume_path_for_file", volumePath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout
                .next_volume_layout, container, false);
        missingVolumeText = (TextView) v.findViewById(R.id.next_volume_file);
        if (null != volumePath) {
            // Keeps the text after the last '/', e.g. "/sdcard/a.part2.rar" becomes "a.part2.rar";
            // a path without '/' is kept whole, since lastIndexOf returns -1.
            volumePath = volumePath.substring(volumePath.lastIndexOf('/') + 1);
            missingVolumeText.setText(getString(R.string.vol_missing_txt, volumePath));
        }

        sourceEdit = (EditText) v.findViewById(R.id.next_volume_src);
        browseButton = (Button) v.findViewById(R.id.browse_button);
        browseButton.setOnClickListener(this);
        okButton = (Button) v.findViewById(R.id.dialogButtonOK);
        okButton.setOnClickListener(this);
        cancelButton = (Button) v.findViewById(R.id.dialogButtonCancel);
        cancelButton.setOnClickListener(this);
        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Matches the request code passed to startActivityForResult in launchFilePicker.
                case 1: //File picked from FilePicker
                    String filePicked = data.getStringExtra("file_path");
                    if (filePicked != null && sourceEdit != null) {
                        sourceEdit.setText(filePicked);
                    }
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context != null && context instanceof SimpleUnrarActivity) {
            activity = (SimpleUnrarActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            volumePath = bundle.getString("volume_path_for_file");
        }
    }

    /**
     * Launch FilePicker to find file volume
     */
    public void launchFilePicker(String volumePath) {
        Intent intent = new Intent(getActivity(), FilePickerActivity.class);
        String rootPath = SettingsActivity.getDefaultDirectory(getActivity());
        intent.putExtra("file_path", rootPath);
        ArrayList<String> extensions = new ArrayList<>();
        extensions.add(".rar");
        // Takes the text from the last '.', so "a.r00" gives ".r00" and the filter becomes
        // [".rar", ".r00"], while "a.part2.rar" gives ".rar" alone.
        String currentName = volumePath.substring(volumePath.lastIndexOf('.'));
        if (!currentName.equals(".rar")) {
            extensions.add(currentName);
        }

        intent.putExtra("accepted_file_extensions", extensions);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onDetach() {
        activity = null;
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.browse_button:
                launchFilePicker(volumePath);
                break;
            case R.id.dialogButtonOK:
                // An empty field submits nothing, yet the fragment is still popped below.
                String submitString = sourceEdit.getText().toString();
                if (submitString != null && submitString.length() > 0) {
                    if (activity != null) {
                        activity.submitVolume(submitString);
                    }
                }
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.dialogButtonCancel:
                if (activity != null) {
                    // An empty string is the answer passed to the activity when the user declines
                    // to supply the volume.
                    activity.submitVolume("");
                    activity.setKeepBrokenFiles(true);
                }
                getActivity().getSupportFragmentManager().popBackStack();
                break;
        }
    }
}
