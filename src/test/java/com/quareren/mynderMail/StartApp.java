package com.quareren.mynderMail;

import android.widget.Button;

import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.MimeMessage;

import org.junit.Test;

import java.util.Arrays;

/**
 * Starts the app in its host, Robolectric: a local SMTP server stands for the mail relay, the
 * given account is on the device, SendActivity is launched as the launcher does, the note is typed
 * and sent, and what the server received is printed.
 * mvn -q test -Dtest=StartApp -Daccount=me@example.com -Dnote="$(printf 'Groceries\nmilk')"
 */
public class StartApp extends AppHost {

    @Test
    public void start() throws Exception {
        addAccounts(System.getProperty("account", "me@example.com"));
        // A first start with one account saves it and recreates the activity: launch gives the new one.
        SendActivity activity = launch(launcher());

        mainText(activity).setText(System.getProperty("note", "Hello\nfrom mynderMail"));
        Button send = activity.findViewById(R.id.send_button);
        System.out.println("Send button: " + send.getText() + (send.isEnabled() ? "" : " (disabled)"));
        send.performClick();

        for (MimeMessage mail : mails()) {
            System.out.println("From: " + Arrays.toString(mail.getFrom()));
            System.out.println("Reply-To: " + Arrays.toString(mail.getReplyTo()));
            System.out.println("To: " + Arrays.toString(mail.getAllRecipients()));
            System.out.println("Subject: " + mail.getSubject());
            System.out.println("Body: " + GreenMailUtil.getBody(mail));
        }
    }
}
