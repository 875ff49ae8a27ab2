/*
 * Shows a browsable list of the device's folders and files, so the caller can pick a file or a
 * directory, or open files directly in the extracted-files mode. The picked path goes back to the
 * caller as the "file_path" extra of the result Intent. currentDir and rootDir are shared state:
 * refreshFileList lists currentDir into fileList, which the adapter shows, and moving up never
 * goes past rootDir. On API 21+ the SD card menu item asks for a Storage Access Framework tree,
 * and onActivityResult hands it to resolveWritableRoot. That method maps the tree to a file-system
 * path and saves it, so getSavedSdCardPath can reuse it later. onCreate sets mode, filters and
 * rootDir before onResume first calls refreshFileList.
 */
package com.seldarex.unrar;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilePickerActivity
    extends AppCompatActivity
    implements View.OnClickListener, AdapterView.OnItemClickListener {
  /**
   * Upper bound for navigation: going back and the up entry stop here instead of going on to the
   * parent directory.
   */
  protected File rootDir;
  protected File currentDir;
  /**
   * The adapter holds this same list, so it is cleared and refilled in place, followed by
   * notifyDataSetChanged. Putting a new list here would leave the adapter showing the old one.
   */
  protected ArrayList<File> fileList;
  protected FilePickerListAdapter adapter;
  /**
   * Filename suffixes for ExtensionFilter. An empty array lets only directories through, except in
   * mode 547, where no filter is used.
   */
  protected String[] acceptedExtensions;
  protected boolean showHiddenFiles = false;
  /**
   * Finds which secondary storage root a granted tree belongs to. It creates a timestamped hidden
   * document through the tree, then checks each root path for a file of that name. For a root that
   * shows it, it deletes the document, saves the tree URI and the volume-id-to-root mapping, and
   * returns the root. It returns null if there are no secondary roots, if createDocument returns
   * null, or if no root shows the file.
   */
  @TargetApi(21) private String resolveWritableRoot(Uri uri) {
    List<String> roots = getExternalStorageRoots();
    if (roots.size() == 0) {
      return null;
    }
    String docId = DocumentsContract.getTreeDocumentId(uri);
    String volId = getVolumeId(docId);
    // The millisecond timestamp keeps the name from clashing with an existing file, and the
    // leading dot hides it.
    String tmpName = ".unrar_tmp_" + System.currentTimeMillis();
    Uri docUri = DocumentsContract.buildDocumentUriUsingTree(uri, docId);
    Uri createdDoc = null;
    try {
      createdDoc = DocumentsContract.createDocument(
          SimpleUnrarApplication.getInstance().getContentResolver(),
          docUri,
          "application/octet-stream",
          tmpName);
      if(createdDoc == null) {
        return null;
      }
    } catch (Exception e) {}
    // The root whose file system shows the temporary document is the chosen volume.
    for (String root : roots) {
      AppLog.debug("Spath - " + root);
      if (new File(root + "/" + tmpName).exists()) {
        new DocumentFileHelper().deleteDocument(createdDoc);
        SettingsActivity.saveSdCardTreeUri(FilePickerActivity.this, uri.toString());
        SettingsActivity.saveVolumeRoot(FilePickerActivity.this, volId, root);
        return root;
      }
    }
    // No root matched, so the temporary document is removed and nothing is saved.
    new DocumentFileHelper().deleteDocument(createdDoc);
    return null;
  }
  private void openFile(File file) {
    MimeTypeMap map = MimeTypeMap.getSingleton();
    Intent intent = new Intent(Intent.ACTION_VIEW);
    String type =
        map.getMimeTypeFromExtension(ArchiveUtils.getFileExtension(file.getAbsolutePath()));
    if (type == null || type.isEmpty()) {
      type = "*/*";
    }
    Uri fileUri =
        FileProvider.getUriForFile(
            this, "com.seldarex.unrar.provider", file);
    intent.setDataAndType(fileUri, type);
    // NEW_TASK is set with setFlags, which replaces any earlier flags; the read grant is then
    // added on top with addFlags.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(this, "No app found to open this file", Toast.LENGTH_SHORT).show();
    }
  }
  /**
   * True when rootDir is the primary external storage. The SD card menu item uses this to choose
   * both its icon and its action.
   */
  private boolean isAtExternalStorageRoot() {
    return rootDir.getAbsolutePath().equals(Environment.getExternalStorageDirectory()
                                                .getAbsolutePath());
  }
  /**
   * Runtime permissions exist only from API 23. Read and write are requested together when read is
   * missing. The answer arrives in onRequestPermissionsResult under request code 145.
   */
  private void requestStoragePermission() {
    if (Build.VERSION.SDK_INT >= 23) {
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this,
                                         new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                                                       Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                         145);
      }
    }
  }
  /**
   * Tries three paths in order. A saved tree that is still writable jumps straight to its root. On
   * API 21–23 a dialog explains the step and then opens ACTION_OPEN_DOCUMENT_TREE. On 24+ a
   * StorageVolume access intent is started. The last two return to onActivityResult with request
   * code 149.
   */
  @TargetApi(21) private void requestSdCardAccess() {
    if (Build.VERSION.SDK_INT < 21) {
      return;
    }
    String uri = getSavedSdCardPath();
    if (uri != null) {
      currentDir = new File(uri);
      rootDir = new File(currentDir.getAbsolutePath());
      // rootDir changed, so the menu is rebuilt and onPrepareOptionsMenu swaps the SD card icon.
      invalidateOptionsMenu();
      refreshFileList();
      return;
    } else if (Build.VERSION.SDK_INT < 24) {
      new AlertDialog.Builder(FilePickerActivity.this)
          .setTitle("SD Card permission")
          .setMessage("Select the SD card root folder from the next screen")
          .setPositiveButton(R.string.ok_button,
                   new DialogInterface.OnClickListener() {
                     @Override public void onClick(DialogInterface dialog, int which) {
                       Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                       startActivityForResult(i, 149);
                     }
                   })
          .setNegativeButton(R.string.cancel_button,
                   new DialogInterface.OnClickListener() {
                     @Override public void onClick(DialogInterface dialog, int which) {
                       dialog.dismiss();
                     }
                   })
          .create()
          .show();
    } else {
      StorageManager sm = (StorageManager)getSystemService(Context.STORAGE_SERVICE);
      if (sm != null) {
        List<String> roots = getExternalStorageRoots();
        if (roots.size() > 0) {
          for (String rootPath : roots) {
            StorageVolume volume = sm.getStorageVolume(new File(rootPath));
            if (volume != null) {
              // Passing null as the directory asks for access to the whole volume.
              Intent intent = volume.createAccessIntent(null);
              if (intent != null) {
                startActivityForResult(intent, 149);
              }
              // Stops after the first root that maps to a volume, whether or not an intent was
              // created. The error dialog below shows only when no root maps to a volume or the
              // storage service is missing.
              return;
            }
          }
        }
      }
      showSdCardError();
    }
  }
  /**
   * Returns the saved root only while the saved tree is still writable. For example, if access was
   * revoked, canWrite fails and null is returned. The volume id is the document-id prefix before
   * the first colon, the same key resolveWritableRoot saved under.
   */
  @TargetApi(21) private String getSavedSdCardPath() {
    String treeUri = SettingsActivity.getSdCardTreeUri(this);
    if (treeUri != null) {
      Uri parsedUri = Uri.parse(treeUri);
      String docId = DocumentsContract.getTreeDocumentId(parsedUri);
      String volId = getVolumeId(docId);
      DocumentFile df = DocumentFile.fromTreeUri(this, parsedUri);
      if (df != null && df.canWrite()) {
        return SettingsActivity.getVolumeRoot(this, volId);
      }
    }
    return null;
  }
  private void showSdCardError() {
    new AlertDialog.Builder(FilePickerActivity.this)
        .setTitle(R.string.error_txt)
        .setMessage(R.string.select_sd_error)
        .setPositiveButton(R.string.ok_button,
                 new DialogInterface.OnClickListener() {
                   @Override public void onClick(DialogInterface dialog, int which) {
                     dialog.dismiss();
                   }
                 })
        .create()
        .show();
  }
  /**
   * Creates a folder under currentDir from the trimmed name typed in the dialog. An existing name
   * only shows a toast. Otherwise creation goes through DocumentFileHelper, the result is shown in
   * a toast, and the list is refreshed to show the new folder.
   */
  private void showCreateFolderDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(FilePickerActivity.this);
    builder.setTitle(R.string.enter_folder_name);
    LayoutInflater inflater = LayoutInflater.from(this);
    final View view = inflater.inflate(R.layout.new_directory_layout, null, false);
    builder.setView(view);
    final EditText dirName = (EditText)view.findViewById(R.id.dir_name);
    builder.setNegativeButton(R.string.cancel_button,
                   new DialogInterface.OnClickListener() {
                     @Override public void onClick(DialogInterface dialog, int which) {
                       dialog.cancel();
                     }
                   });
    builder.setPositiveButton(R.string.ok_button,
        new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        File newDir = new File(currentDir, dirName.getText().toString().trim());
        if (newDir.exists()) {
          Toast.makeText(FilePickerActivity.this, R.string.error_msg_dir_exists, Toast.LENGTH_SHORT)
              .show();
        } else {
          boolean success = new DocumentFileHelper().ensureDirectory(newDir.getAbsolutePath());
          Toast.makeText(FilePickerActivity.this,
                  success ? R.string.success_msg_mkdir : R.string.error_msg_mkdir,
                  Toast.LENGTH_SHORT)
              .show();
          dialog.dismiss();
          refreshFileList();
        }
      }
    });
    builder.create().show();
  }
  /**
   * Finds the root path of each secondary volume from its app-specific files directory by cutting
   * the path at "/Android/data". For example, "/storage/1A2B-3C4D/Android/data/x/files" becomes
   * "/storage/1A2B-3C4D". Null entries (unavailable volumes) and the primary volume's directory
   * are skipped, so only secondary roots are returned.
   */
  @TargetApi(19) private List<String> getExternalStorageRoots() {
    List<String> result = new ArrayList<>();
    File[] files = ContextCompat.getExternalFilesDirs(FilePickerActivity.this,
                                                             null);
    for (File file : files) {
      if (file == null || file.equals(getExternalFilesDir(null))) {
        continue;
      }
      int index = file.getAbsolutePath().lastIndexOf("/Android/data");
      if (index < 0) {
        Log.w("test_sd", "Unexpected external file dir: " + file.getAbsolutePath());
      } else {
        String path = file.getAbsolutePath().substring(0, index);
        try {
          // Resolves symlinks so the path can be compared with others. If this fails, the trimmed
          // path is kept as is.
          path = new File(path).getCanonicalPath();
        } catch (IOException e) {}
        result.add(path);
      }
    }
    return result;
  }

  /**
   * Takes the part before the first colon of a document id. For example, "1A2B-3C4D:Download"
   * gives "1A2B-3C4D".
   */
  public String getVolumeId(String fromTreeUri) {
    final String[] split = fromTreeUri.split(":");
    if (split.length > 0) {
      return split[0];
    }
    return null;
  }

  /**
   * Fills fileList from currentDir. Mode 547 uses no filter, so every entry is listed; other modes
   * pass through ExtensionFilter. Hidden entries are dropped unless showHiddenFiles is set. If
   * listFiles returns null (unreadable or not a directory), only the up entry can appear. Entries
   * are sorted with directories first.
   */
  protected void refreshFileList() {
    currentDirView.setText(currentDir.getAbsolutePath());
    fileList.clear();
    FilenameFilter filter = mode == 547 ?
        null :
        new ExtensionFilter(acceptedExtensions);
    final File[] list = currentDir.listFiles(filter);

    if (null != list) {
      if (list.length > 0) {
        for (File file : list) {
          if (!file.isHidden() || showHiddenFiles) {
            fileList.add(file);
          }
        }
        Collections.sort(fileList, new FileOrderComparator());
      }
    }
    if (currentDir.getParent() != null) {
      // The placeholder is added after sorting, at index 0, so position 0 is always the up entry
      // when a parent exists, which is what onItemClick expects.
      fileList.add(0, new File("|^"));
    }
    adapter.notifyDataSetChanged();
  }

  /**
   * Handles only successful results for request code 149. The tree is resolved to a root path, and
   * its persistable permission is taken so access lasts across restarts. Then both currentDir and
   * rootDir switch to that root. A null URI or an unresolved root shows the SD card error instead.
   */
  @Override @TargetApi(21) protected void onActivityResult(int requestCode, int resultCode,
      Intent data) {
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == 149) {
        // Get Uri from Storage Access Framework.
        Uri treeUri = data.getData();
        if (treeUri == null) {
          showSdCardError();
          return;
        }
        String chosenDir = resolveWritableRoot(treeUri);
        AppLog.debug("Returned path - " + chosenDir);

        if (chosenDir == null) {
          showSdCardError();
          return;
        }
        if (Build.VERSION.SDK_INT >= 21 && ArchiveUtils.isContentUri(treeUri.toString())) {
          // Only the read and write bits the system actually granted are kept;
          // takePersistableUriPermission accepts no other flags.
          final int takeFlags =
              data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                  Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

          getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
        }
        currentDir = new File(chosenDir);
        rootDir = new File(currentDir.getAbsolutePath());
        invalidateOptionsMenu();
        refreshFileList();
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The OK button returns currentDir itself as the picked path. onCreate hides it except in
   * directory-pick mode, so it only returns directories.
   */
  @Override public void onClick(View v) {
    if (v.getId() == R.id.dialogButtonOK) {
      Intent data = new Intent();
      data.putExtra("file_path", currentDir.getAbsolutePath());
      setResult(Activity.RESULT_OK, data);
      finish();
    } else if (v.getId() == R.id.dialogButtonCancel) {
      finish();
    }
  }
  private TextView currentDirView;
  private Button okButton, cancelButton;
  private ListView listView;
  // 545: normal browsing, 546: picking a directory, 547: browsing extracted files
  private int mode;

  /**
   * The theme is set before super.onCreate so it applies to the inflated views. Defaults are set
   * first, then intent extras override them. rootDir becomes the primary storage root when the
   * start directory lies inside it, otherwise the saved SD card root, or else the start directory
   * itself. The list is not filled here; onResume does that.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    setTheme(SettingsActivity.getThemeId(this));
    super.onCreate(savedInstanceState);
    SettingsActivity.applyLocale(this);
    final LayoutInflater inflater =
        (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View contentView = inflater.inflate(R.layout.file_picker_empty_view, null);
    setContentView(contentView);
    setTitle(R.string.file_picker);
    currentDirView = (TextView)findViewById(R.id.current_dir);
    listView = (ListView)findViewById(R.id.list_view);
    listView.setOnItemClickListener(this);
    final View noItem = inflater.inflate(R.layout.picker_no_item, null);
    listView.setEmptyView(noItem);

    currentDir = new File(SettingsActivity.getDefaultDirectory(this));
    fileList = new ArrayList<File>();
    mode = 545;
    adapter = new FilePickerListAdapter(this, fileList);
    listView.setAdapter(adapter);
    // Until an extension list arrives, ExtensionFilter lets only directories through.
    acceptedExtensions = new String[0];

    if (getIntent().hasExtra("file_path")) {
      currentDir = new File(getIntent().getStringExtra("file_path"));
    }
    if (getIntent().hasExtra("show_hidden_files")) {
      showHiddenFiles = getIntent().getBooleanExtra("show_hidden_files", false);
    }
    if (getIntent().hasExtra("accepted_file_extensions")) {
      ArrayList<String> arrayList = getIntent().getStringArrayListExtra("accepted_file_extensions");
      acceptedExtensions = new String[arrayList.size()];
      acceptedExtensions = arrayList.toArray(acceptedExtensions);
    }
    okButton = (Button)findViewById(R.id.dialogButtonOK);
    okButton.setOnClickListener(this);
    cancelButton = (Button)findViewById(R.id.dialogButtonCancel);
    cancelButton.setOnClickListener(this);
    // "pick_directory" wins when both it and "show_extracted" are present.
    if (getIntent().hasExtra("pick_directory")) {
      mode = 546;
      findViewById(R.id.file_picker_directory).setVisibility(View.VISIBLE);
      setTitle(R.string.select_dir_txt);
    } else if (getIntent().hasExtra("show_extracted")) {
      mode = 547;
      this.setTitle(R.string.open_extract_button);
      okButton.setVisibility(View.GONE);
    } else {
      mode = 545;
      findViewById(R.id.file_picker_directory).setVisibility(View.VISIBLE);
      okButton.setVisibility(View.GONE);
    }
    // Plain prefix test. For example, a start directory of "/storage/emulated/0/Download" gets
    // rootDir "/storage/emulated/0".
    if (currentDir.getAbsolutePath().startsWith(Environment.getExternalStorageDirectory()
                                                      .getAbsolutePath())) {
      rootDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
    } else {
      String savedPath = getSavedSdCardPath();
      if (savedPath == null) {
        rootDir = new File(currentDir.getAbsolutePath());
      } else {
        rootDir = new File(savedPath);
      }
    }
    requestStoragePermission();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu items for use in the action bar
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.file_picker_menu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Position 0 is the up entry only when currentDir has a parent. At rootDir that click does
   * nothing. In mode 547, files ending in .rar or .zip (any case) are handed to
   * SimpleUnrarActivity and the picker closes; other files go to openFile. In other modes, a file
   * click returns its path as the result. Directories are entered.
   */
  @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    if (position == 0 && currentDir.getParent() != null) {
      if (!currentDir.getAbsolutePath().equals(rootDir.getAbsolutePath())) {
        currentDir = currentDir.getParentFile();
        refreshFileList();
      }
    } else {
      final File file = (File)listView.getItemAtPosition(position);
      if (file.isFile()) {
        if (mode == 547) {
          String path = file.getAbsolutePath();
          if (path.toLowerCase().endsWith(".rar") || path.toLowerCase().endsWith(".zip")) {
            Intent i = new Intent(this, SimpleUnrarActivity.class);
            i.setAction(Intent.ACTION_VIEW);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.setData(Uri.fromFile(file));
            startActivity(i);
            finish();
          } else {
            openFile(file);
          }
        } else {
          Intent data = new Intent();
          data.putExtra("file_path", file.getAbsolutePath());
          setResult(Activity.RESULT_OK, data);
          finish();
        }
      } else {
        currentDir = file;
        refreshFileList();
      }
    }
  }

  /**
   * Back first walks up one level at a time until rootDir, then leaves through onBackPressed. At a
   * directory with no parent, the default key handling applies.
   */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK && currentDir.getParent() != null) {
      if (!currentDir.getAbsolutePath().equals(rootDir.getAbsolutePath())) {
        currentDir = currentDir.getParentFile();
        refreshFileList();
        return true;
      } else {
        onBackPressed();
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Both menu ids are checked independently, and the event always goes on to super.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    if (item.getItemId() == R.id.menu_create_folder) {
      showCreateFolderDialog();
    }
    if (item.getItemId() == R.id.menu_sdcard) {
      // If internal storage is shown, switch to the SD card, otherwise back to internal storage.
      if (isAtExternalStorageRoot()) {
        requestSdCardAccess();
      } else {
        currentDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        rootDir = new File(currentDir.getAbsolutePath());
        invalidateOptionsMenu();
        refreshFileList();
      }
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * The create-folder item shows only when picking a directory. The SD card toggle is hidden below
   * API 21, where the tree picker is unavailable. Otherwise its icon reflects whether the primary
   * storage root is current.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    super.onPrepareOptionsMenu(menu);
    if (!getIntent().hasExtra("pick_directory")) {
      menu.findItem(R.id.menu_create_folder).setVisible(false);
    }
    if (Build.VERSION.SDK_INT < 21) {
      menu.findItem(R.id.menu_sdcard).setVisible(false);
    } else {
      if (isAtExternalStorageRoot()) {
        menu.findItem(R.id.menu_sdcard).setIcon(R.drawable.ic_sd_card_black_24dp);
      } else {
        menu.findItem(R.id.menu_sdcard).setIcon(R.drawable.ic_smartphone_black_24dp);
      }
    }
    return true;
  }

  /**
   * Refreshes only if both requested permissions were granted. The length check matches the two
   * permissions asked for in requestStoragePermission.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    if (requestCode == 145) {
      if (grantResults.length == 2
          && grantResults[0] == PackageManager.PERMISSION_GRANTED
          && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
        refreshFileList();
      } else {
        Toast.makeText(this, "Simple Unrar can't write to external storage.", Toast.LENGTH_SHORT)
            .show();
      }
    }
  }

  /**
   * Lists currentDir each time the activity returns, for example after the permission dialog
   * closes or after coming back from another app.
   */
  @Override protected void onResume() {
    super.onResume();
    refreshFileList();
  }

  @Override public void onStart() {
    super.onStart();
  }

  @Override public void onStop() {
    super.onStop();
  }

  /**
   * Directories are always accepted so they can still be opened. Files pass only on a
   * case-sensitive suffix match: ".rar" accepts "a.rar" but not "a.RAR". A null or empty list
   * rejects every file.
   */
  private class ExtensionFilter implements FilenameFilter {
    private String[] extensions;
    public ExtensionFilter(String[] exts) {
      extensions = exts;
    }
    @Override public boolean accept(File dir, String name) {
      if (new File(dir, name).isDirectory()) {
        return true;
      }
      if (extensions != null && extensions.length > 0) {
        for (int i = 0; i < extensions.length; i++) {
          if (name.endsWith(extensions[i])) {
            return true;
          }
        }
        return false;
      }
      return false;
    }
  }

  /**
   * Puts directories before files, then sorts entries of the same kind by name, ignoring case. For
   * example, directory "zeta" comes before file "alpha.rar", and "a.rar" comes before "B.zip". The
   * raw Comparator casts each argument to File.
   */
  private class FileOrderComparator implements Comparator {
    public int compareFiles(File f1, File f2) {
      if (f1 == f2) {
        return 0;
      }
      if (f1.isDirectory() && f2.isFile()) {
        // Show directories above files
        return -1;
      }
      if (f1.isFile() && f2.isDirectory()) {
        // Show files below directories
        return 1;
      }
      // Sort entries of the same kind alphabetically
      return f1.getName().compareToIgnoreCase(f2.getName());
    }

    @Override public int compare(Object obj1, Object obj2) {
      return compareFiles((File)obj1, (File)obj2);
    }
  }
}
