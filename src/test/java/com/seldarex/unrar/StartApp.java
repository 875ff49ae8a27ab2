/*
 * Prints the main screen as Robolectric shows it: the activity's component name and title, then
 * every visible view under the fragment container indented by depth, then the options menu titles.
 * It asserts nothing, so it passes whenever the screen starts.
 */
package com.seldarex.unrar;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Starts the app in its host, Robolectric, from the manifest's launcher activity, and prints the
 * screen it shows: `mvn -q test -Dtest=StartApp` (README). Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        SimpleUnrarActivity activity = new Host().startMainScreen();
        System.out.println("Started " + activity.getComponentName().flattenToShortString()
                + ", title \"" + activity.getTitle() + "\"");
        print(activity.findViewById(R.id.unrar_fragment_container), "  ");
        Menu menu = Shadows.shadowOf(activity).getOptionsMenu();
        for (int i = 0; i < menu.size(); i++)
            System.out.println("  menu: " + menu.getItem(i).getTitle());
    }

    /**
     * Returns at any view that is not VISIBLE, so invisible or gone views are skipped together
     * with all their children.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        String text = "";
        // EditText is tested before TextView because it is a subclass of TextView; its text is
        // shown in brackets, followed by its hint.
        if (view instanceof EditText)
            text = " [" + ((EditText) view).getText() + "] " + ((EditText) view).getHint();
        else if (view instanceof TextView)
            text = " " + ((TextView) view).getText();
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
