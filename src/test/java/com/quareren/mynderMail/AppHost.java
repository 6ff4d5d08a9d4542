/*
 * Base for the app's Robolectric tests. Before each test it starts a GreenMail SMTP server, sets
 * the relay host and port system properties to point at it, and grants the account and contacts
 * permissions. After each test it stops the server. Tests seed accounts and preferences, launch
 * SendActivity, then read the delivered mail through mails.
 */
package com.quareren.mynderMail;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device and the mail server that the app's tests run against: GreenMail's SMTP server on a
 * free loopback port stands for the relay, and the app's permissions are granted.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    GreenMail smtp;
    Application app;
    ActivityController<SendActivity> controller;

    @Before
    public void startHost() {
        smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        smtp.setUser("postmaster@mailer.example", "postmaster@mailer.example", "YOUR_SMTP_PASSWORD");
        System.setProperty("mynderMail.smtp.host", "127.0.0.1");
        // This is set on every test, so a test that moves the port elsewhere to force a failure
        // does not leak that setting into the next one.
        System.setProperty("mynderMail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
    }

    @After
    public void stopHost() {
        smtp.stop();
    }

    void addAccounts(String... names) {
        for (String name : names) {
            shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.google"));
        }
    }

    SharedPreferences options() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    String option(int key) {
        // An option that was never stored reads as the empty string.
        return options().getString(app.getString(key), "");
    }

    void setOption(int key, String value) {
        // commit writes before returning, so values set before launch are in place when the
        // activity reads them.
        options().edit().putString(app.getString(key), value).commit();
    }

    void setOption(int key, boolean value) {
        options().edit().putBoolean(app.getString(key), value).commit();
    }

    /** A user who has set the app up: From is an account, the notification question answered. */
    void setUpUser() {
        setOption(R.string.opt_email_address_from, "me@example.com");
        setOption(R.string.opt_notificationDialogAsked, true);
    }

    Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    SendActivity launch(Intent intent) {
        // setup drives the activity through create, start and resume. The controller stays in the
        // field so tests can pause, stop or destroy this launch.
        controller = Robolectric.buildActivity(SendActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    EditText mainText(SendActivity activity) {
        return activity.findViewById(R.id.main_text);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the sends under way to end, lets the main thread finish them, and gives the mail. */
    MimeMessage[] mails() throws InterruptedException {
        CountDownLatch sent = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in submission order, so this countdown runs
        // only after the sends already queued there. await gives up silently after ten seconds,
        // and the idle below then runs their main-thread completions.
        AsyncTask.SERIAL_EXECUTOR.execute(sent::countDown);
        sent.await(10, TimeUnit.SECONDS);
        idle();
        return smtp.getReceivedMessages();
    }
}
