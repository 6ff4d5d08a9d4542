/*
 * Checks the send screen's start-up steps: permission requests, choosing or saving the From
 * account, the notification question, the send button's label and state, and the help menu. Tests
 * set or deny permissions and preferences before launch, then read dialogs and stored options. The
 * notification question is pre-answered where a test needs another dialog to be the latest.
 */
package com.quareren.mynderMail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The send screen: the From account, the send button, the notification question, help. */
public class SendScreenTest extends AppHost {

    @Test
    public void withoutAnAccountAnErrorClosesTheApp() {
        // The question is marked answered so that the latest alert is the account error.
        setOption(R.string.opt_notificationDialogAsked, true);
        SendActivity activity = launch(launcher());

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.errorHeading), shadowOf(error).getTitle());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSingleAccountIsSavedAsFrom() {
        addAccounts("solo@example.com");
        launch(launcher());

        assertEquals("solo@example.com", option(R.string.opt_email_address_from));
        Button send = controller.get().findViewById(R.id.send_button);
        // The label is the send text, a space, then the address the mail goes to, here the one
        // account through the To fallback.
        assertEquals(app.getString(R.string.send_button) + " solo@example.com", send.getText().toString());
    }

    @Test
    public void severalAccountsOfferThePickerOfTheValidOnes() {
        setOption(R.string.opt_notificationDialogAsked, true);
        addAccounts("work@example.com", "Phone owner", "home@example.org");
        launch(launcher());

        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(picker).getItems();
        // The entry that is not an address is dropped and the others keep their account order, so
        // item 1 is the second valid account.
        assertArrayEquals(new CharSequence[]{"work@example.com", "home@example.org"}, items);
        shadowOf(picker).clickOnItem(1);
        assertEquals("home@example.org", option(R.string.opt_email_address_from));
    }

    @Test
    public void denyingAccountsClosesTheApp() {
        shadowOf(app).denyPermissions(Manifest.permission.GET_ACCOUNTS);
        SendActivity activity = launch(launcher());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.GET_ACCOUNTS}, request.requestedPermissions);
        // Robolectric records the request without answering it, so the test delivers a denial by
        // hand.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theScreenWaitsForContactsBeforeItsResumeActions() {
        setUpUser();
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        SendActivity activity = launch(launcher());
        Button send = activity.findViewById(R.id.send_button);

        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Until contacts are granted, the button shows the bare send text, as the resume actions
        // have not run.
        assertEquals(app.getString(R.string.send_button), send.getText().toString());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Pausing and resuming reruns the resume actions, now with the permission granted.
        controller.pause().resume();
        assertEquals(app.getString(R.string.send_button) + " me@example.com", send.getText().toString());
    }

    @Test
    public void theSendButtonNamesAValidToAddress() {
        setUpUser();
        setOption(R.string.opt_email_address_to, "you@example.com");
        Button send = launch(launcher()).findViewById(R.id.send_button);

        assertEquals(app.getString(R.string.send_button) + " you@example.com", send.getText().toString());
        assertTrue(send.isEnabled());
    }

    @Test
    public void theSendButtonAsksToFixAnInvalidToAddress() {
        setUpUser();
        // An address without a dot in its domain fails validation.
        setOption(R.string.opt_email_address_to, "you@example");
        Button send = launch(launcher()).findViewById(R.id.send_button);

        // An invalid To turns the label into a fix request and disables the button.
        assertEquals(app.getString(R.string.fix_email_button) + " you@example", send.getText().toString());
        assertFalse(send.isEnabled());
    }

    @Test
    public void theNotificationQuestionIsAskedOnce() {
        setOption(R.string.opt_email_address_from, "me@example.com");
        launch(launcher());

        // The question is an androidx dialog, which ShadowAlertDialog does not track, so it is
        // read through ShadowDialog.
        androidx.appcompat.app.AlertDialog question = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(options().getBoolean(app.getString(R.string.opt_notification), false));

        controller.pause().stop().destroy();
        // Shown dialogs accumulate across the test, so an unchanged count after relaunch means the
        // question was not shown again.
        int shown = ShadowDialog.getShownDialogs().size();
        launch(launcher());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void menuHelpOpensTheHelpScreen() {
        setUpUser();
        SendActivity activity = launch(launcher());
        shadowOf(activity).clickMenuItem(R.id.action_help);

        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(About.class.getName(), help.getComponent().getClassName());
        About about = Robolectric.buildActivity(About.class, help).setup().get();
        ViewGroup content = about.findViewById(android.R.id.content);
        // The TextView is the first child of the layout's root, which is itself the content
        // frame's first child; a layout change breaks this path.
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(app.getString(R.string.help_text), text.getText().toString());
    }
}
