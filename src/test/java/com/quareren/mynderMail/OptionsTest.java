/*
 * Drives the options screen end to end. From a launched send screen with two accounts, it clicks
 * the settings menu item and builds the recorded Options intent by hand, since Robolectric only
 * records started activities. It then changes each widget and checks the stored preferences before
 * saving.
 */
package com.quareren.mynderMail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The options screen, opened from the menu, stores each option as it changes. */
public class OptionsTest extends AppHost {

    @Test
    public void eachOptionIsStoredAsItChangesAndSaveCloses() {
        setUpUser();
        addAccounts("me@example.com", "work@example.com");
        shadowOf(launch(launcher())).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Options.class.getName(), intent.getComponent().getClassName());
        Options options = Robolectric.buildActivity(Options.class, intent).setup().get();

        Spinner accounts = options.findViewById(R.id.accounts);
        // The account list starts on the stored From account.
        assertEquals("me@example.com", accounts.getSelectedItem());
        ((EditText) options.findViewById(R.id.editText_email)).setText(" you@example.com ");
        accounts.setSelection(1);
        ((EditText) options.findViewById(R.id.editText_email_from_label)).setText("Me");
        options.findViewById(R.id.togglebutton_notification).performClick();
        options.findViewById(R.id.togglebutton_shareImmediately).performClick();
        options.findViewById(R.id.togglebutton_debugMode).performClick();
        idle();

        // The surrounding spaces typed into the To field are trimmed before storing.
        assertEquals("you@example.com", option(R.string.opt_email_address_to));
        assertEquals("work@example.com", option(R.string.opt_email_address_from));
        assertEquals("Me", option(R.string.opt_email_address_from_label));
        assertTrue(options().getBoolean(app.getString(R.string.opt_notification), false));
        // Clicking the share-immediately toggle stores false under the share-edit key, whose
        // default here is true, so the assert shows that the write happened.
        assertFalse(options().getBoolean(app.getString(R.string.opt_shareAllowEdit), true));
        assertTrue(options().getBoolean(app.getString(R.string.opt_debugMode), false));

        shadowOf(options).clickMenuItem(R.id.action_save_opt);
        assertTrue(options.isFinishing());
    }
}
