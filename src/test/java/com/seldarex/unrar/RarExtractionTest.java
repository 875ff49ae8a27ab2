/*
 * Drives RAR extraction end to end on a main screen hosted by Robolectric. Each test builds an
 * archive with Rar, feeds it through Host the way a user would, and checks the files written, the
 * error texts and the history row. JUnit makes a new instance for each test, so the fields give
 * every test its own Host, its own started main screen and an output folder under that Host's
 * storage. Tests that extract start the requested service through Host and wait for its task
 * before they assert anything.
 */
package com.seldarex.unrar;

import static com.seldarex.unrar.Host.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RarExtractionTest {
    private final Host host = new Host();
    private final SimpleUnrarActivity activity = host.startMainScreen();
    /**
     * Every extraction here goes to storage/out unless a test names another folder, as the
     * broken-entry test does.
     */
    private final File dest = new File(host.storage, "out");

    @Test
    public void extractsIntoChosenDestinationWithCompletionAndHistory() throws Exception {
        // The archive holds a.txt, b.txt and docs/c.txt, with docs added as a folder entry before
        // its file.
        File archive = new Rar().file("a.txt", "alpha").file("b.txt", "bravo").dir("docs")
                .file("docs/c.txt", "charlie").write(new File(host.storage, "in/set.rar"));
        host.extractSet(archive, dest);
    }

    @Test
    public void anUpperCaseSuffixIsARarToo() throws Exception {
        File archive = new Rar().file("a.txt", "alpha").file("b.txt", "bravo").dir("docs")
                .file("docs/c.txt", "charlie").write(new File(host.storage, "in/SET.RAR"));
        // awaitText gets no expected text here, and only the first line of the details is checked
        // afterwards; the upper-case suffix must still be taken as a RAR.
        host.pick(R.id.browse_button, archive);
        host.awaitText(R.id.details_view, null);
        assertTrue(host.text(R.id.details_view).startsWith("File name: SET.RAR"));
        host.extractSet(archive, dest);
    }

    @Test
    public void detailsShowTheArchiveFlags() throws Exception {
        // Flags are OR-ed into the Rar constructor: SOLID with RECOVERY must read as a solid
        // archive with a recovery record, with lock and authenticity absent.
        host.pick(R.id.browse_button, new Rar(Rar.SOLID | Rar.RECOVERY).file("a.txt", "a").write(new File(host.storage, "s.rar")));
        host.awaitText(R.id.details_view, "File name: s.rar\nSolid archive\nLocked: absent\n"
                + "Recovery record: present\nAuthenticity verification: absent");
        // The other two flags: LOCK with AV gives a normal archive that is locked and carries
        // authenticity verification, with no recovery record.
        host.pick(R.id.browse_button, new Rar(Rar.LOCK | Rar.AV).file("a.txt", "a").write(new File(host.storage, "l.rar")));
        host.awaitText(R.id.details_view, "File name: l.rar\nNormal archive\nLocked: present\n"
                + "Recovery record: absent\nAuthenticity verification: present\n");
    }

    /**
     * populateItems lays out rows in the shadow list so that getChildAt returns views whose check
     * boxes can be clicked.
     */
    private ListView list(ActivityController<ArchiveBrowserList> browser) {
        ListView list = (ListView) browser.get().findViewById(R.id.list_view);
        shadowOf(list).populateItems();
        return list;
    }

    /**
     * Gives the entry names in display order, joined by spaces, e.g. "docs a.txt b.txt".
     */
    private String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
            names.append(((BrowserFileItem) list.getItemAtPosition(i)).name).append(' ');
        return names.toString().trim();
    }

    @Test
    public void listPicksEntriesAndOnlyTheyAreExtracted() throws Exception {
        // b.txt is added before a.txt, so the listing checked below shows the browser's own order,
        // with the folder first and a.txt before b.txt, not the archive's order.
        File archive = new Rar().file("b.txt", "bravo").file("a.txt", "alpha").dir("docs")
                .file("docs/c.txt", "charlie").file("docs/d.txt", "delta").write(new File(host.storage, "set.rar"));
        host.type(archive, dest.getPath());
        activity.findViewById(R.id.list_button).performClick();
        // Robolectric records the intent for the list screen instead of launching it, so the
        // browser is built from that same intent.
        Intent request = shadowOf(activity).getNextStartedActivity();
        ActivityController<ArchiveBrowserList> browser = Robolectric.buildActivity(ArchiveBrowserList.class, request).setup();
        ListView list = list(browser);
        assertEquals("docs a.txt b.txt", names(list));
        // Tapping docs at position 0 lists its contents; back then returns to the archive root
        // instead of closing the browser.
        shadowOf(list).performItemClick(0);
        assertEquals("c.txt d.txt", names(list(browser)));
        browser.get().onBackPressed();
        assertEquals("docs a.txt b.txt", names(list(browser)));

        // OK is disabled while nothing is ticked. Ticking row 0 (docs) and row 1 (a.txt) selects
        // the folder with its files plus a.txt, and leaves b.txt out.
        assertFalse(browser.get().findViewById(R.id.dialogButtonOK).isEnabled());
        ((CheckBox) list.getChildAt(0).findViewById(R.id.browser_file_selected)).performClick();
        ((CheckBox) list.getChildAt(1).findViewById(R.id.browser_file_selected)).performClick();
        assertTrue(browser.get().findViewById(R.id.dialogButtonOK).isEnabled());
        browser.get().findViewById(R.id.dialogButtonOK).performClick();
        assertTrue(browser.get().isFinishing());
        // The browser's result has to be handed back by hand, since Robolectric does not route
        // activity results between screens.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(browser.get()).getResultIntent());
        assertTrue(host.startRequestedService());
        host.awaitTask();

        // Ticking docs brought both of its files along; b.txt was never ticked and must not be
        // written.
        assertEquals("alpha", read(new File(dest, "a.txt")));
        assertEquals("charlie", read(new File(dest, "docs/c.txt")));
        assertEquals("delta", read(new File(dest, "docs/d.txt")));
        assertFalse(new File(dest, "b.txt").exists());
    }

    @Test
    public void listOfAZipIsNotSupported() throws Exception {
        // Uses the ZIP helper from ZipExtractionTest. Asking for the list of a ZIP shows the
        // not_supported toast instead of opening the browser.
        host.type(ZipExtractionTest.zip(new File(host.storage, "set.zip"), "a.txt", "alpha"), dest.getPath());
        activity.findViewById(R.id.list_button).performClick();
        assertEquals(activity.getString(R.string.not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void corruptEntryIsReportedAndKeptOnlyWhenAsked() throws Exception {
        // bad.txt is expected to fail its CRC check, while good.txt extracts normally.
        File archive = new Rar().file("good.txt", "good").corrupt("bad.txt", "broken")
                .write(new File(host.storage, "bad.rar"));
        host.type(archive, dest.getPath());
        // With broken_check unticked the bad entry is dropped. One error is counted, the progress
        // line ends in failed_or_error, and the newest history row has status 2.
        host.extract();
        assertEquals("good", read(new File(dest, "good.txt")));
        assertFalse(new File(dest, "bad.txt").exists());
        assertEquals(activity.getString(R.string.crc_error_2, "bad.txt"), host.text(R.id.current_error));
        // The label string is followed directly by the count, so one error reads as the label with
        // "1" appended.
        assertEquals(activity.getString(R.string.total_error) + 1, host.text(R.id.total_error));
        assertTrue(host.text(R.id.extract_progress_file).endsWith(activity.getString(R.string.failed_or_error)));
        assertEquals(2, new RecentItemsDbHelper(activity).getRecentItems(10).get(0).getArchiveStatus());

        // OK leaves the result screen. The second run ticks broken_check and targets a fresh
        // folder.
        activity.findViewById(R.id.dialogButtonOK).performClick();
        Host.idle();
        ((CheckBox) activity.findViewById(R.id.broken_check)).setChecked(true);
        File kept = new File(host.storage, "kept");
        ((EditText) activity.findViewById(R.id.rar_dest)).setText(kept.getPath());
        host.extract();
        // With broken_check ticked, the damaged entry is kept with its content, "broken".
        assertEquals("broken", read(new File(kept, "bad.txt")));
    }

    @Test
    public void fileThatIsNotARar4ArchiveIsReported() throws Exception {
        File archive = new File(host.storage, "text.rar");
        // The file has a .rar name but plain text content, so the extractor must report it as an
        // invalid archive, naming the file.
        Files.write(archive.toPath(), "not an archive".getBytes());
        host.type(archive, dest.getPath());
        host.extract();
        assertEquals(activity.getString(R.string.error_invalid_archive, "text.rar"), host.text(R.id.current_error));
        assertTrue(host.text(R.id.extract_progress_file).endsWith(activity.getString(R.string.failed_or_error)));
    }
}
