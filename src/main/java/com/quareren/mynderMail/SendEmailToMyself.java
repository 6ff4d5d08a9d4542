/*
 * Sends one message in the background over SMTP with JavaMail and reports the outcome. execute
 * takes four strings in order, to, from, subject and plain body; doInBackground turns the body
 * into HTML, picks a sender label and sends with the user's address as Reply-To and a fixed
 * sending address in From. Progress and failure are shown through Util's notification message, and
 * errors are caught and tracked rather than rethrown. When the debug option is on, each step is
 * appended to a log string that onPostExecute hands to SendActivity.sendDebugBack.
 */
package com.quareren.mynderMail;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.analytics.Tracker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class SendEmailToMyself extends AsyncTask<String, Void, Void> {

    private Context _context;
    private Util _util;
    // Analytics stuff
    private Tracker _tracker;
    private SendActivity _activity;
    /**
     * Read once in the constructor; changing the option later has no effect on a task that already
     * exists.
     */
    private boolean _debug = false;
    /**
     * Each debug message is appended followed by a blank line; the string stays empty when debug
     * is off.
     */
    private String _debugMsgTotal = "";

    public SendEmailToMyself(final Application context, final Util util, final Tracker tracker, final SendActivity activity) {
        _context = context;
        _util = util;
        // Analytics stuff
        _tracker = tracker;
        _activity = activity;
        _debug = util.getOptionBool(R.string.opt_debugMode, false);
    }

    @Override
    protected Void doInBackground(final String... args) {
        try {
            debugMsg("starting doInBackground");
            // Shown before any work, so a sending notice is visible during the SMTP exchange. It
            // is cleared on success and replaced by the failure text when the inner catch runs.
            _util.notificationMessage(getActivityString(R.string.sending));
            // 4 params: to, from, subject, body
            final String email_to = args[0];
            final String email_from = args[1];
            final String subject = args[2];
            final String text_msg_str_raw = args[3];
            final String text_msg_str = buildBodyHTML(email_to, email_from, text_msg_str_raw);
            debugMsg("reply to: " + email_from);
            debugMsg("to: " + email_to);
            debugMsg("subjectTxt: " + subject);
            debugMsg("rawBody: " + text_msg_str_raw);
            debugMsg("bodyHTML: " + text_msg_str);


            // Falls back to the default label when the saved label is null or only whitespace.
            String fromLabel = getActivityString(R.string.option_email_from_label_default);
            final String fromLabelSaved = _util.getOptionString(R.string.opt_email_address_from_label);
            if (fromLabelSaved != null && fromLabelSaved.trim().length() != 0) {
                fromLabel = fromLabelSaved;
            }
            debugMsg("fromLabel: " + fromLabel);

            try {
                debugMsg("starting send");
                // A false return is turned into an exception so that both failure paths share the
                // catch below.
                if (!sendViaSMTP_mailgun(email_to, fromLabel, email_from, subject, text_msg_str)) {
                    throw new MessagingException("Send failed");
                }
                debugMsg("finished send");
                _util.clearNotificationMessage();
            } catch (Exception e) {
                debugMsg("caught error: " + getStack(e));
                e.printStackTrace();
                GlobalState.trackEvent(_tracker,
                        "Caught Error",
                        "Send Error",
                        e.getMessage(), -1L);
                _util.notificationMessage(getActivityString(R.string.sendFailed));
            }
        } catch (Throwable e) {
            debugMsg("caught error in doInBackground: " + getStack(e));
            Log.d("ERROR", "failed in doInBackground", e);
            GlobalState.trackEvent(_tracker,
                    "Caught Error",
                    "Send Error - failed in doInBackground",
                    e.getMessage(), -1L);

        }
        return null;
    }

    /**
     * Escapes angle brackets and maps each newline to <br>; for example "a<b\nc" becomes
     * "a&lt;b<br>c". Then the signature, an on-behalf-of note when sender and recipient differ,
     * the share line and a random tip are appended.
     */
    private String buildBodyHTML(String email_to, String email_from, String text_msg_str) {
        text_msg_str = text_msg_str.replaceAll("<", "&lt;");
        text_msg_str = text_msg_str.replaceAll(">", "&gt;");
        text_msg_str = text_msg_str.replaceAll("\n", "<br>");
        text_msg_str = text_msg_str + "<br><br>&mdash;<br>" +
                getActivityString(R.string.signature);
        // An exact string comparison, so addresses that differ only in case still count as
        // different and get the on-behalf-of note.
        if (!email_to.equals(email_from)) {
            text_msg_str = text_msg_str + " " + getActivityString(R.string.on_behalf_of) + " " + email_from;
        }
        text_msg_str += getActivityString(R.string.signature_share);
        String tip = _util.getRandomTip();
        text_msg_str += "<p><b>" + getActivityString(R.string.tip) + ":</b> " + tip;
        return text_msg_str;
    }

    private String getActivityString(final int resourceId) {
        return _context.getString(resourceId);
    }

    protected void onProgressUpdate(final Integer... values) {
    }

    @Override
    protected void onPostExecute(final Void result) {
        // Runs on the main thread after doInBackground returns, including after a caught failure,
        // so in debug mode the log is sent back whether or not the mail went out.
        super.onPostExecute(result);
        if (_debug) {
            _activity.sendDebugBack(_debugMsgTotal);
        }
    }

    private boolean sendViaSMTP_mailgun(
            final String email_to,
            final String email_from_label,
            final String email_from,
            final String subject,
            final String text_msg_str
    ) {
        debugMsg("starting sendViaHHTP");
        // The visible From is the user's label in quotes followed by a fixed sending address in
        // angle brackets; the user's own address goes into Reply-To below.
        final String email_from_label_with_brackets = "\"" + email_from_label + "\" <app@mailer.example>";

        // The SMTP relay is a setting: system properties mynderMail.smtp.host and mynderMail.smtp.port
        final String smtpHost = System.getProperty("mynderMail.smtp.host", "smtp.mailgun.org");
        // Both values are read from system properties, with built-in defaults when a property is
        // unset.
        final String smtpPort = System.getProperty("mynderMail.smtp.port", "587");

        // Get system properties
        Properties properties = System.getProperties();
        properties.put("mail.smtps.host", smtpHost);
        properties.put("mail.smtp.user", "postmaster@mailer.example");
        properties.put("mail.smtp.password", "YOUR_SMTP_PASSWORD");
        properties.put("mail.smtp.starttls.enable", "true");
        properties.put("mail.smtps.auth", "true");
        properties.put("mail.smtp.port", smtpPort);
        properties.setProperty("mail.smtp.auth", "true");
        properties.put("mail.smtp.auth", "true");

        // Get the default Session object.
        Session session = Session.getDefaultInstance(properties);


        try {   // Create a default MimeMessage object.
            // The From, Reply-To and To constructors throw AddressException, a MessagingException,
            // on malformed input, so a bad address ends in the false return below.
            MimeMessage message = new MimeMessage(session);

            // Set From: header field of the header.
            message.setFrom(new InternetAddress(email_from_label_with_brackets));

            // use this so that replying to the message goes to the sender's address
            message.setReplyTo(new Address[]{new InternetAddress(email_from)});



            // Set To: header field of the header.
            message.addRecipient(Message.RecipientType.TO,
                    new InternetAddress(email_to));

            // Set Subject: header field
            message.setSubject(subject);


            // Send the actual HTML message, as big as you like
            message.setContent(text_msg_str, "text/html");

            // Send message
            Transport transport = session.getTransport("smtp");
            // Host and credentials are passed to connect explicitly; the port comes from
            // mail.smtp.port, and STARTTLS is requested through mail.smtp.starttls.enable.
            transport.connect(smtpHost, "postmaster@mailer.example", "YOUR_SMTP_PASSWORD");
            // The finally closes the connection whether or not sendMessage throws.
            try {
                transport.sendMessage(message, message.getAllRecipients());
            } finally {
                transport.close();
            }

            System.out.println("Sent message successfully....");
            return true;
        } catch (MessagingException mex) {
            mex.printStackTrace();
            return false;
        }

    }

    /**
     * Does nothing unless debug mode was on when the task was built.
     */
    private void debugMsg(final String msg) {
        if (_debug) {
            System.out.println(msg);
            _debugMsgTotal += msg + "\n\n";
        }
    }

    /**
     * Returns the message first, then the full trace, which starts with the exception's own
     * toString; a null message shows up as "null".
     */
    private String getStack(final Throwable e) {
        final StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        final String stackTrace = errors.toString();
        return e.getMessage() + "\n" + stackTrace;
    }


}
