/*
 * Sends notes through a launched SendActivity and checks what GreenMail received: the addresses,
 * subject and HTML body. It also covers the paths that send nothing, the analytics hit of a failed
 * send and the debug log. Each test waits on mails before asserting on delivery, and shares come
 * from share with one fixed text.
 */
package com.quareren.mynderMail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.inputmethod.EditorInfo;

import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Sending a note, from the button, the keyboard or a share. */
public class SendNoteTest extends AppHost {

    @Test
    public void sendsTheNoteAsHtmlMailToTheFromAccount() throws Exception {
        setUpUser();
        SendActivity activity = launch(launcher());
        String hint = mainText(activity).getHint().toString();
        assertTrue(hint, hint.contains(app.getString(R.string.tip) + ": "));

        // The first line becomes the subject. Later lines are HTML-escaped and joined with br, so
        // the < and > in milk <2> reach the body as &lt; and &gt;.
        mainText(activity).setText("Groceries\nmilk <2>\neggs");
        activity.findViewById(R.id.send_button).performClick();

        MimeMessage[] mails = mails();
        assertEquals(1, mails.length);
        MimeMessage mail = mails[0];
        assertEquals("me@example.com", mail.getAllRecipients()[0].toString());
        assertEquals("Groceries", mail.getSubject());
        assertEquals("me@example.com", mail.getReplyTo()[0].toString());
        // The sender is the app's own address, with the app name as display name. The user's From
        // account becomes the Reply-To instead.
        assertEquals("mynderMail <app@mailer.example>", mail.getFrom()[0].toString());
        String body = GreenMailUtil.getBody(mail);
        assertTrue(body, body.contains("milk &lt;2&gt;<br>eggs"));
        assertTrue(body, body.contains("<b>" + app.getString(R.string.tip) + ":</b> "));
        // To falls back to From here, so the mail goes to the sender themself and carries no
        // on-behalf-of line.
        assertFalse(body, body.contains(app.getString(R.string.on_behalf_of)));
        assertTrue(activity.isFinishing());
        assertEquals("", option(R.string.opt_latestVal));
    }

    @Test
    public void aMailToAnotherAddressSaysOnBehalfOfWhom() throws Exception {
        setUpUser();
        setOption(R.string.opt_email_address_to, "you@example.com");
        setOption(R.string.opt_email_address_from_label, "Me");
        SendActivity activity = launch(launcher());
        mainText(activity).setText("Hello");
        activity.findViewById(R.id.send_button).performClick();

        MimeMessage mail = mails()[0];
        assertEquals("you@example.com", mail.getAllRecipients()[0].toString());
        // When To differs from From, the From label replaces the display name and the body names
        // the From account.
        assertEquals("Me <app@mailer.example>", mail.getFrom()[0].toString());
        assertTrue(GreenMailUtil.getBody(mail).contains(app.getString(R.string.on_behalf_of) + " me@example.com"));
    }

    @Test
    public void aFailedSendIsTrackedAsAnError() throws Exception {
        setUpUser();
        // Points the relay at port 1, where the test expects the connection to fail. startHost
        // resets the port for the next test.
        System.setProperty("mynderMail.smtp.port", "1");
        SendActivity activity = launch(launcher());
        mainText(activity).setText("Groceries");
        activity.findViewById(R.id.send_button).performClick();

        assertEquals(0, mails().length);
        // The analytics stub logs each hit as its map, so an event whose action is Send Error
        // prints action=Send Error.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream()
                .anyMatch(hit -> hit.msg.contains("action=Send Error")));
    }

    @Test
    public void anEmptyNoteSendsNothing() throws Exception {
        setUpUser();
        SendActivity activity = launch(launcher());
        // A note of only spaces and a line break counts as empty: no mail goes out and the screen
        // stays open.
        mainText(activity).setText("  \n ");
        activity.findViewById(R.id.send_button).performClick();

        assertEquals(0, mails().length);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutNetworkAnAlertShowsAndNothingIsSent() throws Exception {
        setUpUser();
        SendActivity activity = launch(launcher());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is the no-connection case. The note must stay in the text field
        // after the alert.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        mainText(activity).setText("Groceries");
        activity.findViewById(R.id.send_button).performClick();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.cannotSend), shadowOf(alert).getTitle());
        assertEquals(0, mails().length);
        assertEquals("Groceries", mainText(activity).getText().toString());
    }

    @Test
    public void theKeyboardsSendActionSendsTheNote() throws Exception {
        setUpUser();
        SendActivity activity = launch(launcher());
        mainText(activity).setText("From the keyboard");
        mainText(activity).onEditorAction(EditorInfo.IME_ACTION_SEND);

        assertEquals("From the keyboard", mails()[0].getSubject());
    }

    @Test
    public void sharedTextIsAppendedForEditing() throws Exception {
        setUpUser();
        // A plain share of text puts it in the editor by default rather than sending it.
        SendActivity activity = launch(share(Intent.ACTION_SEND, "text/plain"));

        assertTrue(mainText(activity).getText().toString().contains("Buy milk"));
        assertEquals(0, mails().length);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sharedTextIsSentAtOnceWithAutoSend() throws Exception {
        setUpUser();
        SendActivity activity = launch(share("com.google.android.gm.action.AUTO_SEND", "text/plain"));

        assertEquals("Buy milk", mails()[0].getSubject());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharedTextIsSentAtOnceWhenEditingWhileSharingIsOff() throws Exception {
        setUpUser();
        // With editing on share turned off, an ordinary share is sent at once too.
        setOption(R.string.opt_shareAllowEdit, false);
        launch(share(Intent.ACTION_SEND, "text/plain"));

        assertEquals("Buy milk", mails()[0].getSubject());
    }

    @Test
    public void otherSharedTypesAreNotTaken() {
        setUpUser();
        SendActivity activity = launch(share(Intent.ACTION_SEND, "image/png"));

        assertFalse(mainText(activity).getText().toString().contains("Buy milk"));
    }

    private Intent share(String action, String type) {
        // setClass targets SendActivity directly, so the intent needs no resolution. Every share
        // carries the same text, which becomes the subject when sent.
        return new Intent(action).setClass(app, SendActivity.class).setType(type)
                .putExtra(Intent.EXTRA_TEXT, "Buy milk");
    }

    @Test
    public void theDraftSurvivesAPauseAndANewLaunch() {
        setUpUser();
        SendActivity activity = launch(launcher());
        mainText(activity).setText("Half a thought");
        // By the time the activity is destroyed, the draft has been stored under the latest-value
        // option, and a new launch puts it back in the editor.
        controller.pause().stop().destroy();
        assertEquals("Half a thought", option(R.string.opt_latestVal));

        assertEquals("Half a thought", mainText(launch(launcher())).getText().toString());
    }

    @Test
    public void debugModeOffersTheSendLogToTheDeveloper() throws Exception {
        setUpUser();
        setOption(R.string.opt_debugMode, true);
        SendActivity activity = launch(launcher());
        mainText(activity).setText("Groceries");
        activity.findViewById(R.id.send_button).performClick();
        // Called to let the send finish, since the log offered below is checked for its
        // finished-send entry.
        mails();

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent, which is addressed to the developer and carries the
        // send log as its text.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"developer@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String log = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(log, log.contains("subjectTxt: Groceries") && log.contains("finished send"));
    }
}
