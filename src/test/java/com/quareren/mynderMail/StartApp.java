package com.quareren.mynderMail;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/**
 * Starts the app in its host, Robolectric: a local SMTP server stands for the mail relay, the
 * given account is on the device, SendActivity is launched as the launcher does, the note is typed
 * and sent, and what the server received is printed.
 * mvn -q test -Dtest=StartApp -Daccount=me@example.com -Dnote="$(printf 'Groceries\nmilk')"
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        smtp.setUser("postmaster@mailer.example", "postmaster@mailer.example", "YOUR_SMTP_PASSWORD");
        System.setProperty("mynderMail.smtp.host", "127.0.0.1");
        System.setProperty("mynderMail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(AccountManager.get(app)).addAccount(
                    new Account(System.getProperty("account", "me@example.com"), "com.google"));
            shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            ActivityController<SendActivity> controller = Robolectric.buildActivity(SendActivity.class, launch).setup();
            shadowOf(Looper.getMainLooper()).idle();
            SendActivity activity = controller.get();

            ((EditText) activity.findViewById(R.id.main_text)).setText(System.getProperty("note", "Hello\nfrom mynderMail"));
            Button send = activity.findViewById(R.id.send_button);
            System.out.println("Send button: " + send.getText() + (send.isEnabled() ? "" : " (disabled)"));
            send.performClick();
            smtp.waitForIncomingEmail(10000, 1);
            shadowOf(Looper.getMainLooper()).idle();

            for (MimeMessage mail : smtp.getReceivedMessages()) {
                System.out.println("From: " + Arrays.toString(mail.getFrom()));
                System.out.println("Reply-To: " + Arrays.toString(mail.getReplyTo()));
                System.out.println("To: " + Arrays.toString(mail.getAllRecipients()));
                System.out.println("Subject: " + mail.getSubject());
                System.out.println("Body: " + GreenMailUtil.getBody(mail));
            }
        } finally {
            smtp.stop();
        }
    }
}
