/*
 * Checks the launcher start: the main screen hosts SimpleUnrarFragment, and its options menu has
 * search, recent and settings items.
 */
package com.seldarex.unrar;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherShowsMainScreenWithMenuAndRefusesExtractWithoutArchive() {
        Host host = new Host();
        SimpleUnrarActivity activity = host.startMainScreen();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.unrar_fragment_container)
                instanceof SimpleUnrarFragment);
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.menu_search));
        assertNotNull(menu.findItem(R.id.menu_recent));
        assertNotNull(menu.findItem(R.id.menu_settings));

        // No source has been picked, so extract must stop at the select_rar_txt toast;
        // startRequestedService returning false shows that no service start was requested.
        activity.findViewById(R.id.extract_button).performClick();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.select_rar_txt)));
        assertFalse(host.startRequestedService());
    }
}
