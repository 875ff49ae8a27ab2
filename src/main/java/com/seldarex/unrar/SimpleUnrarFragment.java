/*
 * Hosts the main unrar form, with an archive path, a destination path and a keep-broken-names
 * checkbox, and keeps one ArchiveHandler for the chosen archive: a RarFile for ".rar" names, a
 * ZipExtractor otherwise. Archives arrive from the file picker, from search, from a VIEW intent,
 * or from a content URI that is first copied to a temp file. Picker, browser and search results
 * come back through onActivityResult, keyed by request codes 1, 5, 44 and 46. Extraction goes
 * through a storage permission check (request 35) and ends in startExtractService, which hands
 * paths and options to SimpleUnrarService. The activity reference is set in onAttach and cleared
 * in onDetach, so most paths check it for null first.
 */
package com.seldarex.unrar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

@SuppressWarnings("unused")
public class SimpleUnrarFragment extends Fragment implements View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener {

    private EditText archiveField, destField;
    private Button browseButton, browseDestButton, extractButton, listButton;
    private TextView detailsView, commentView;
    private CheckBox brokenCheck;
    /**
     * Set only when the host is a SimpleUnrarActivity and reset to null in onDetach; background
     * callbacks test it before touching the UI.
     */
    private SimpleUnrarActivity activity;
    /**
     * Current handler. Picker, search and intent paths replace it, while openArchive only builds
     * one when it is null.
     */
    private ArchiveHandler archive;

    /**
     * Builds a handler only when none exists yet and the path is not empty, so a handler made
     * earlier is reused. A path ending in ".rar" (in any case) opens as RarFile; any other path
     * opens as ZipExtractor.
     */
    private void openArchive() {
        if (activity != null && archive == null && archiveField != null && archiveField.getText().toString().length() > 0) {
            try {
                if (archiveField.getText().toString().toLowerCase().endsWith(".rar"))
                {
                    archive = new RarFile(activity, archiveField.getText().toString());
                } else {
                    archive = new ZipExtractor(activity, archiveField.getText().toString());
                }
                // Archive details load before the destination is applied, so the info thread
                // starts as soon as the handler exists.
                loadArchiveInfo();

                // A destination the user already entered overrides the handler's own default; when
                // the field is empty, it is filled from the handler instead.
                if (destField != null && destField.getText().toString().length() > 0) {
                    archive.setDestPath(destField.getText().toString());
                } else {
                    destField.setText(archive.getDestPath());
                    destField.setSelection(destField.getText().length());
                }

                // This only turns the flag on; startExtractService later sets it from the checkbox
                // either way.
                if (brokenCheck != null && brokenCheck.isChecked())
                    archive.setKeepBroken(true);

            } catch (Exception e) {
                // If a constructor throws, archive stays null, and the extract button then shows
                // its "reselect" toast.
                e.printStackTrace();
            }
        } else if (activity != null && archiveField != null && archiveField.getText().toString().length() == 0) {
            Toast.makeText(activity, R.string.select_rar_txt, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.simple_unrar_fragment, container, false);
        // Touching empty parts of the form makes the destination field read-only again through
        // onTouch.
        view.setOnTouchListener(this);

        archiveField = (EditText) view.findViewById(R.id.rar_src);
        destField = (EditText) view.findViewById(R.id.rar_dest);
        destField.setOnLongClickListener(this);

        browseButton = (Button) view.findViewById(R.id.browse_button);
        browseButton.setOnClickListener(this);

        browseDestButton = (Button) view.findViewById(R.id.browse_dest_button);
        browseDestButton.setOnClickListener(this);

        detailsView = (TextView) view.findViewById(R.id.details_view);
        commentView = (TextView) view.findViewById(R.id.comment_view);

        extractButton = (Button) view.findViewById(R.id.extract_button);
        extractButton.setOnClickListener(this);

        listButton = (Button) view.findViewById(R.id.list_button);
        listButton.setOnClickListener(this);

        brokenCheck = (CheckBox) view.findViewById(R.id.broken_check);
        // Relies on onAttach having already set activity. The intent is cleared after handling so
        // a rebuilt view does not load the same VIEW intent a second time.
        Intent i = activity.getIntent();
        if (i != null && Intent.ACTION_VIEW.equals(i.getAction())) {
            handleIncomingIntent(i);
            activity.setIntent(null);
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Code 1 is the archive picker. The destination defaults to the archive's parent
            // folder, for example "/x/y/a.rar" gives "/x/y".
            if (requestCode == 1) {
                String a = data.getStringExtra("file_path");
                archiveField.setText(a);
                destField.setText(a.substring(0,
                        a.lastIndexOf('/')));
                destField.setSelection(destField.getText().length());
                brokenCheck.setChecked(false);

                try {
                    // The old handler is closed before it is replaced, so only one stays open.
                    if (archive != null)
                        archive.close();
                    if (a.toLowerCase().endsWith(".rar")) {
                        archive = new RarFile(activity, a);
                    } else {
                        archive = new ZipExtractor(activity, a);
                    }
                    loadArchiveInfo();

                } catch (IOException e) {
                    e.printStackTrace();
                }

            } else if (requestCode == 5) {
                String a = data.getStringExtra("file_path");
                destField.setText(a);
                destField.setSelection(destField.getText().length());

                if (archive != null)
                    archive.setDestPath(a);

            } else if (requestCode == 44) {
                ArrayList<String> fileList = data.getStringArrayListExtra("selected_files");
                String[] fileNames = fileList.toArray(new String[fileList.size()]);
                openArchive();

                if (activity != null && archive != null) {
                    archive.setSelectedFiles(fileNames);

                    // This path asks for read and write together, and the answer arrives in
                    // onRequestPermissionsResult under code 35.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                            ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 35);
                    } else {
                        startExtractService();
                    }
                }

            } else if (requestCode == 46) {
                String a = data.getStringExtra("extra_archive_name");
                archiveField.setText(a);
                destField.setText(a.substring(0,
                        a.lastIndexOf('/')));
                destField.setSelection(destField.getText().length());

                try {
                    if (archive != null)
                        archive.close();
                    if (activity != null && a.toLowerCase().endsWith(".rar")) {
                        archive = new RarFile(activity, a);
                    } else if (activity != null) {
                        archive = new ZipExtractor(activity, a);
                    }
                    loadArchiveInfo();

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        // super runs for every result, including ones with other codes or a cancelled result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 35) {
            // continue only if every requested permission was granted
            boolean granted = grantResults.length > 0;
            // An empty grantResults, which the platform returns when the request is interrupted,
            // leaves granted false, so nothing starts.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED)
                    granted = false;
            }
            if (granted) {
                startExtractService();
            } else {
                Toast.makeText(activity, "Simple Unrar can't write on your external storage. Operation will not continue.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // With any other host, activity stays null and the fragment's actions do nothing.
        if (context instanceof SimpleUnrarActivity) {
            activity = (SimpleUnrarActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (activity != null) {
            if (item.getItemId() == R.id.menu_search) {
                Intent intent = new Intent(activity, SearchActivity.class);
                intent.putExtra("current_dir", SettingsActivity.getDefaultDirectory(activity));
                // The chosen archive comes back in onActivityResult under code 46.
                startActivityForResult(intent, 46);

            } else if (item.getItemId() == R.id.menu_recent) {
                startActivity(new Intent(activity, RecentActivity.class));

            } else if (item.getItemId() == R.id.menu_settings) {
                startActivity(new Intent(activity, SettingsActivity.class));
            }
        }
        // The super result is returned even after handling, so the item is not marked as consumed
        // here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Needs a non-null archive. It is called directly when permission is already held, or after
     * code 35 is granted.
     */
    public void startExtractService() {
        if (activity != null) {
            // The checkbox is read at start time, so its current state wins over any earlier
            // setKeepBroken call.
            archive.setKeepBroken(brokenCheck.isChecked());
            Intent i = new Intent(activity, SimpleUnrarService.class);
            i.putExtra("ARCHIVE_INFO_COMMAND", 1);
            i.putExtra("ARCHIVE_INFO_FILE_NAME", archive.getArchivePath());
            i.putExtra("ARCHIVE_INFO_DEST_NAME", archive.getDestPath());
            // Carries the entries chosen in the browser, or whatever the handler holds when none
            // were chosen.
            i.putExtra("ARCHIVE_INFO_SELECTED_FILES", archive.getSelectedFiles());
            i.putExtra("ARCHIVE_INFO_KEEP_BROKEN_NAME", archive.isKeepBroken());
            activity.startService(i);
        }
    }

    public void openArchivePicker() {
        if (activity == null) return;

        Intent intent = new Intent(activity, FilePickerActivity.class);
        String filePath = archiveField.getText().toString();
        // The picker opens in the parent folder of an existing archive path and falls back to the
        // configured default folder otherwise.
        if (filePath != null && filePath.length() > 0) {
            File f = new File(filePath);
            if (f.exists())
                intent.putExtra("file_path", f.getParentFile().getAbsolutePath());
            else
                intent.putExtra("file_path", SettingsActivity.getDefaultDirectory(activity));
        } else {
            intent.putExtra("file_path", SettingsActivity.getDefaultDirectory(activity));
        }

        // Limits the picker to the two formats this fragment can open.
        ArrayList<String> extensionList = new ArrayList<>();
        extensionList.add(".rar");
        extensionList.add(".zip");

        intent.putExtra("accepted_file_extensions", extensionList);
        startActivityForResult(intent, 1);
    }

    public void openDestPicker() {
        if (activity == null) return;

        Intent intent = new Intent(activity, FilePickerActivity.class);
        String filePath = destField.getText().toString();
        if (filePath != null && filePath.length() > 0) {
            File f = new File(filePath);
            // Unlike the archive picker, the path itself is used, since the destination is a
            // folder.
            if (f.exists())
                intent.putExtra("file_path", f.getAbsolutePath());
            else
                intent.putExtra("file_path", SettingsActivity.getDefaultDirectory(activity));
        } else {
            intent.putExtra("file_path", SettingsActivity.getDefaultDirectory(activity));
        }
        // Switches the picker to choosing a folder; its result returns under code 5.
        intent.putExtra("pick_directory", 1);
        startActivityForResult(intent, 5);
    }

    public void lockDestField() {
        // Acts only if any of the three flags is still set, then clears all three and hides the
        // soft keyboard.
        if (activity != null && destField != null  &&
                (destField.isFocusable() || destField.isFocusableInTouchMode() ||
                        destField.isClickable())) {
            destField.setFocusable(false);
            destField.setFocusableInTouchMode(false);
            destField.setClickable(false);

            ((InputMethodManager) activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    destField.getWindowToken(), 0);
        }
    }

    public String getDestPath() {
        return destField != null ? destField.getText().toString() : "";
    }

    public void handleIncomingIntent(Intent i) {
        Uri u = i.getData();
        if (u == null) return;

        // File URIs use their path directly, content URIs are copied first by UriCopyTask, and
        // other schemes are ignored.
        String scheme = u.getScheme();
        if (scheme == null) {
            return;

        } else if (scheme.equals(ContentResolver.SCHEME_FILE)) {
            String p = u.getPath();
            archiveField.setText(p);
            // The destination defaults to the folder that holds the file.
            destField.setText(p.substring(0, p.lastIndexOf('/')));
            destField.setSelection(destField.getText().length());
            try {
                if (activity != null && p.toLowerCase().endsWith(".rar"))
                    archive = new RarFile(activity, u.getPath());
                else if (activity != null)
                    archive = new ZipExtractor(activity, u.getPath());

                loadArchiveInfo();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else if (scheme.equals(ContentResolver.SCHEME_CONTENT) &&
                activity != null) {
            new UriCopyTask().execute(u);
        }
    }

    @SuppressLint("SetTextI18n")
    public void loadArchiveInfo() {
        // Details are shown only for RAR handlers; ZIP archives leave the details view unchanged.
        if (archive != null && archive.isRar()) {
            // getArchiveInfo runs off the main thread, and the views are changed only inside
            // runOnUiThread, since Android views must be updated on the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final RarFileInfo info = (RarFileInfo) archive.getArchiveInfo();
                    // activity is read again here, so a fragment detached while the thread ran
                    // shows nothing.
                    if (activity != null && info != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (detailsView != null) {
                                    detailsView.setText(Html.fromHtml(info.getString(activity)));

                                    // The comment block appears only when the archive has a
                                    // comment.
                                    if (commentView != null && info.comment != null)
                                        commentView.setText(Html.fromHtml("<b>" +
                                                activity.getString(R.string.comment) +
                                                "</b><br>" + info.comment));
                                }
                            }
                        });
                    }
                }
            }, "Getting Info...").start();
        }
    }

    @Override
    public void onDetach() {
        // Clearing this lets pending tasks and threads see that the fragment is detached.
        activity = null;
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        // Any button press first makes the destination field read-only again.
        lockDestField();

        switch (v.getId()) {
            case R.id.browse_button:
                openArchivePicker();
                break;

            case R.id.extract_button:
                openArchive();

                // Read after openArchive, which may have filled an empty field from the handler's
                // default destination.
                String destPath = getDestPath();
                if (destPath.length() == 0) {
                    if (activity != null)
                        Toast.makeText(activity, R.string.select_dest_txt, Toast.LENGTH_SHORT).show();
                } else if (archive != null) {
                    if (destPath.length() > 0)
                        archive.setDestPath(destPath);

                    if (activity != null) {
                        // Unlike the code 44 path, only write permission is requested here.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                                ActivityCompat.checkSelfPermission(activity,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 35);
                        } else {
                            startExtractService();
                        }
                    }
                } else {
                    if (activity != null)
                        Toast.makeText(activity, "Something is wrong. Please reselect the file.", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.list_button:
                openArchive();

                destPath = getDestPath();
                if (destPath.length() == 0) {
                    if (activity != null)
                        Toast.makeText(activity, R.string.select_dest_txt, Toast.LENGTH_SHORT).show();
                } else if (archive != null && !archive.isRar()) {
                    if (activity != null)
                        Toast.makeText(activity, R.string.not_supported, Toast.LENGTH_LONG).show();
                } else if (archive != null && activity != null) {
                    // The browser returns the chosen entries under code 44, and extraction then
                    // starts from onActivityResult.
                    Intent intent = new Intent(activity, ArchiveBrowserList.class);
                    intent.putExtra("file_name", archive.getArchivePath());
                    startActivityForResult(intent, 44);
                }
                break;

            case R.id.browse_dest_button:
                openDestPicker();
                break;
        }
    }

    // long click on the destination path toggles whether the field can be edited
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.rar_dest) {
            // With either path empty, the long click is consumed but the field stays locked.
            if (archiveField != null && archiveField.getText().length() == 0)
                return true;
            else if (destField != null && destField.getText().length() == 0)
                return true;

            // Toggles editing: a fully locked field becomes editable, and any other state is
            // locked.
            if (!destField.isFocusable() && !destField.isFocusableInTouchMode() && !destField.isClickable()) {
                destField.setFocusable(true);
                destField.setFocusableInTouchMode(true);
                destField.setClickable(true);
            } else {
                destField.setFocusable(false);
                destField.setFocusableInTouchMode(false);
                destField.setClickable(false);
            }
            return true;
        }
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        lockDestField(); // lock textbox again
        // Returning false lets the touch continue to the view's normal handling.
        return false;
    }

    @Override
    public void onPause() {
        // The destination is made read-only again before super.onPause().
        lockDestField(); // lock textbox again
        super.onPause();
    }

    /**
     * Copies a content URI into a temp file on a background thread, then builds the handler from
     * that file on the main thread.
     */
    private class UriCopyTask extends AsyncTask<Uri, Void, Boolean> {
        ProgressDialog progressDialog;
        File tempFile;
        /**
         * Reset in onPreExecute and then set from the MIME type during the copy.
         */
        boolean isRarArchive;

        /**
         * Returns false when the fragment is detached or when any step throws, including opening
         * the stream.
         */
        protected Boolean copyUriToTemp(Uri... uris) {
            Uri u = uris[0];
            try {
                if (activity == null)
                    return false;

                ContentResolver cr = activity.getContentResolver();
                String mime = cr.getType(u);
                // A MIME type containing "rar" selects a RAR handler; any other type is treated as
                // ZIP.
                isRarArchive = mime.contains("rar");

                // The file name is "temp_" plus the current time in milliseconds, with an
                // extension that matches the type chosen above.
                tempFile = new File(ArchiveUtils.getTempDir(activity) + "temp_" +
                        System.currentTimeMillis() + (isRarArchive ? ".rar" : ".zip"));

                if (!tempFile.getParentFile().exists())
                    tempFile.getParentFile().mkdirs();

                // Both streams are closed however the copy ends.
                try (InputStream in = activity.getContentResolver().openInputStream(u);
                     OutputStream out = new FileOutputStream(tempFile)) {

                    int DEFAULT_BUFFER_SIZE = 1024 * 4;
                    byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

                    int length;
                    // read returns -1 at end of stream, and only the bytes actually read are
                    // written on each pass.
                    while ((length = in.read(buffer)) != -1)
                        out.write(buffer, 0, length);

                    out.flush();
                }
                // Reached only after both streams have closed, so the file is complete before the
                // handler opens it.
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }

        protected void onCopyResult(Boolean copied) {
            // Dismissing can throw if the window is gone, so that failure is logged and ignored.
            try {
                if (progressDialog != null)
                    progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (copied) {
                try {
                    if (activity != null && isRarArchive) {
                        archive = new RarFile(activity, tempFile);
                    } else if (activity != null) {
                        archive = new ZipExtractor(activity, tempFile);
                    }

                    loadArchiveInfo();
                    // The field shows the temp path, and the destination is cleared, so the user
                    // has to choose one before extracting.
                    if (archiveField != null)
                        archiveField.setText(tempFile.getAbsolutePath());
                    if (destField != null) {
                        destField.setText("");
                        destField.setSelection(destField.getText().length());
                    }
                } catch (Exception e) {
                    if (activity != null)
                        Toast.makeText(activity, R.string.error_txt, Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            } else {
                if (activity != null)
                    Toast.makeText(activity, R.string.error_txt, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Boolean doInBackground(Uri... params) {
            return copyUriToTemp(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onCopyResult(result);
        }

        @Override
        protected void onPreExecute() {
            if (activity != null) {
                try {
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setIndeterminate(true);
                    // Not cancelable, so the dialog stays up until onCopyResult dismisses it.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            isRarArchive = false;
        }
    }
}
