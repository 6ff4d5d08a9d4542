/*
 * Hosts the compose screen, where the user types a note and mails it to a configured address.
 * onCreate starts the service and analytics and then runs onCreateActions, which sets up the text
 * field, pulls in any shared text and restores the last unsent draft; the onCreateRan flag keeps
 * that setup to one run. onResume gates the remaining setup on the accounts and contacts
 * permissions, then refreshes the send button, checks the from address and may ask once about
 * notifications. The draft is saved to options on pause, stop and destroy. sendEmail splits the
 * text into subject and body, hands them to SendEmailToMyself, clears the draft and finishes.
 */
package com.quareren.mynderMail;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class SendActivity extends AppCompatActivity {

    ProgressDialog _progressDialog;
    GlobalState _globalState;
    Tracker _tracker = null;
    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult; they
     * must stay distinct so the callback can tell the two requests apart.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_ACCOUNTS = 1;
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 2;
    Util _util;
    Activity _thisActivity;
    /**
     * Set once onCreateActions completes, so later calls from onResumeActions do not add a second
     * listener, reset the hint or restore the draft again.
     */
    boolean onCreateRan = false;
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_activity);
        _thisActivity = this;
        // Every option read and write and the notification calls below go through this Util, so it
        // must be built before anything else in the activity uses it.
        _util = new Util(this);
        _util.startService();
        // The cast requires the manifest to declare GlobalState as the application class;
        // otherwise it throws ClassCastException at startup.
        _globalState = (GlobalState)getApplication();
        _tracker = _globalState.getTracker(GlobalState.TrackerName.APP_TRACKER);
        // Runs before any permission check, so by the time onResumeActions calls it again the flag
        // is normally already set and that call returns at once.
        onCreateActions();


    }

    private void onCreateActions() {
        if (onCreateRan) {
            return;
        }
        final EditText _mainEditText = findViewById(R.id.main_text);
        _mainEditText.requestFocus();
        /* Editor action listener of the main text */
        _mainEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Both branches return false, so the event is reported as not consumed even after
                // the send button has been clicked.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    // When the user presses "SEND" on the keyboard, click the send button
                    Button sendButton = findViewById(R.id.send_button);
                    // Setting the pressed state, clicking and invalidating mimic a real tap: the
                    // button's click handler runs and the pressed look is redrawn.
                    sendButton.setPressed(true);
                    sendButton.performClick();
                    sendButton.invalidate();

                    return false;
                }
                return false;
            }
        });


        String randomTip = _util.getRandomTip();
        // The hint shows only while the field is empty: the type-here text, a blank line, then
        // "Tip: " followed by one random tip.
        _mainEditText.setHint(getString(R.string.type_here) + "\n\n" + getString(R.string.tip) +  ": " + randomTip);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // Shared text is appended before the draft-restore check below, so when a share supplies
        // text the field is no longer blank and the saved draft is not restored.
        handleSharing();
        _util.clearNotificationMessage();
        Editable etext = _mainEditText.getText();
        // The cursor is put at the start before the append, so restored draft text lands after it
        // and the cursor stays at position 0.
        Selection.setSelection(etext, 0);
        // Restores the draft saved by rememberLastestVal only when the field holds nothing but
        // whitespace.
        if (_mainEditText.getText().toString().trim().length() == 0) {
            etext.append(
                    _util.getOptionString(R.string.opt_latestVal)
            );
        }
        onCreateRan = true;
    }

    private void handleSharing() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        boolean isSendIntent = Intent.ACTION_SEND.equals(action);
        // A second action string is accepted alongside ACTION_SEND; further down it forces an
        // immediate send whatever the allow-edit option says.
        boolean isAutoSendIntent = "com.google.android.gm.action.AUTO_SEND".equals(action);

        // An intent with a matching action but no MIME type is ignored, as is an ordinary launch;
        // only text/plain is used, and other types are just tracked.
        if ((isSendIntent || isAutoSendIntent) && type != null) {
            if ("text/plain".equals(type)) {
                GlobalState.trackEvent(_tracker, "Behaviour", "Shared Text");
                // Defaults to true, so unless the user turned the option off, shared text stays in
                // the field for editing instead of being sent at once.
                boolean shareAllowEdit = _util.getOptionBool(R.string.opt_shareAllowEdit, true);
                if (isAutoSendIntent) {
                    shareAllowEdit = false;
                }
                EditText mainText = findViewById(R.id.main_text);
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (sharedText != null) {
                    // The leading newline keeps shared text off any existing line; in an empty
                    // field the first line is blank, which sendEmail's trim removes before it
                    // picks the subject.
                    mainText.getText().append("\n").append(sharedText);
                }
                if (!shareAllowEdit) {
                    Button sendButton = findViewById(R.id.send_button);
                    sendButton.setPressed(true);
                    // Triggers the send button's click handler directly, without any user input.
                    sendButton.performClick();
                }
            } else {
                GlobalState.trackEvent(_tracker, "Behaviour", "Could not share type " + type);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean needGetAccountsPermission, needContactsPermission;

        // Both permissions are checked on every resume; if either is missing, the rest of the
        // setup is left to the permission callback instead of running here.
        needGetAccountsPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED);

        needContactsPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED);

        if (needGetAccountsPermission) {
            String[] permissions = {Manifest.permission.GET_ACCOUNTS};
            ActivityCompat.requestPermissions(this,
                    permissions,
                    MY_PERMISSIONS_REQUEST_READ_ACCOUNTS);
        }

        // When both permissions are missing, two separate requests are issued one after the other
        // in the same resume.
        if (needContactsPermission) {
            String[] permissions = {Manifest.permission.READ_CONTACTS};
            ActivityCompat.requestPermissions(this,
                    permissions,
                    MY_PERMISSIONS_REQUEST_READ_CONTACTS);
        }

        if (!needGetAccountsPermission && !needContactsPermission) {
            onResumeActions();
        }
    }

    private void onResumeActions() {
        // onCreate has normally already run this, so the call usually returns straight away
        // because of onCreateRan.
        onCreateActions();


        // Recomputed on every resume, so a recipient changed elsewhere is reflected in the button
        // label and its enabled state.
        updateSendButton();
        _util.checkIfEmailExistsAndIsValid_from(_tracker);
        askAboutNotification();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[],
                                           final int[] grantResults) {
        // Only the accounts request code is matched; a contacts result changes nothing, and setup
        // then waits for the next onResume check.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_ACCOUNTS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Granting accounts runs the full resume setup even if the contacts request is
                    // still pending.
                    onResumeActions();

                } else {

                    // permission denied: the app cannot work without it
                    finish();
                }
                break;
            }
        }

    }

    private void askAboutNotification() {


        Log.d("debug","running askAboutNotification");

        // The flag is saved before the dialog is shown, so the question appears at most once, even
        // if the user dismisses it without choosing.
        if (_util.getOptionBool(R.string.opt_notificationDialogAsked, false)) {
            return;
        } else {
            _util.saveOptionBool(R.string.opt_notificationDialogAsked, true);
        }

        // Show notification alert
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle(getString(R.string.notificationDialog_title))
                .setMessage(getString(R.string.notificationDialog_msg))
                .setPositiveButton(getString(R.string.notificationDialog_yes),
                        new ButtonClickedListener("turnOnNotification"))
                .setNegativeButton(getString(R.string.notificationDialog_notNow),
                        new ButtonClickedListener("dontTurnOnNotification"))
                .show();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Get an Analytics tracker to report app starts & uncaught exceptions etc.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        // Saved before super.onStop; onPause and onDestroy save the same text too, and each write
        // overwrites the last.
        rememberLastestVal();
        super.onStop();
        // Stop the analytics tracking
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onPause() {
        rememberLastestVal();
        super.onPause();
    }

    /**
     * Stores the untrimmed field text. After a send the field has already been cleared, so the
     * value saved here on the way out is an empty string, not the sent message.
     */
    private void rememberLastestVal() {
        EditText etext = findViewById(R.id.main_text);
        String etextStr = etext.getText().toString();
        _util.saveOptionString(R.string.opt_latestVal, etextStr);
    }

    private void updateSendButton() {
        String str;
        final Button sendButton = findViewById(R.id.send_button);
        // Starts enabled and is disabled only when the recipient fails validation; either way the
        // label ends with the current recipient address.
        boolean buttonEnabled = true;

        if (_util.emailIsValid_to()) {
            str = getString(R.string.send_button) + " " +
                    _util.getEmail(R.string.opt_email_address_to);
            // The keyboard is brought up only when the address is valid, since only then can the
            // user send.
            _util.showKeyboard(findViewById(R.id.main_text));

        } else {
            // With an invalid recipient the button turns into a disabled prompt to fix the
            // address, which blocks sending until the address validates.
            str = getString(R.string.fix_email_button) + " " +
                    _util.getEmail(R.string.opt_email_address_to);
            buttonEnabled = false;

        }

        sendButton.setEnabled(buttonEnabled);
        sendButton.setText(str);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.my, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        final int id = item.getItemId();
        Log.d("Debug:", "MenuItem id=" + id);
        if (id == R.id.action_help) {
            GlobalState.trackEvent(_tracker, "Menu", "Help");
            showHelp();

            return true;
        } else if (id == R.id.action_settings) {
            GlobalState.trackEvent(_tracker, "Menu", "Options");
            showOptions();
            return true;
        }


        // Any other item id is passed to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void showOptions() {
        Intent optionsIntent = new Intent(this, Options.class);
        startActivity(optionsIntent);
    }
    private void showHelp() {
        Intent helpIntent = new Intent(this, About.class);
        startActivity(helpIntent);
    }
    private void showHelpPro() {
        Intent helpIntent = new Intent(this, AboutPro.class);
        startActivity(helpIntent);
    }

    /**
     * Takes the send button's View. On no network, or when the trimmed text is empty, it returns
     * early and clears nothing, so the draft stays in the field.
     */
    public void sendEmail(final View view) {
        if (!_util.isNetworkAvailable()) {
            _util.alert(
                    getString(R.string.cannotSend),
                    getString(R.string.noInternetAccess)
            );
            return;
        }

        Log.d("Email","Start Email");

        String email_to = _util.getEmail(R.string.opt_email_address_to);
        final String email_from = _util.getEmail(R.string.opt_email_address_from);

        final EditText etext = findViewById(R.id.main_text);
        final Editable text_msg = etext.getText();
        final String text_msg_str_raw = text_msg.toString().trim();
        // An empty message is only tracked; the user gets no alert.
        if (text_msg_str_raw.length() == 0) {
            GlobalState.trackEvent(_tracker, "Behaviour", "Empty Body");
            return;
        }

        // First line is the subject, the rest is the body
        String[] subjectAndBody = text_msg_str_raw.split("\n", 2);
        String subject, text_msg_str;
        // split with limit 2 cuts only at the first newline. For example "Milk\nEggs\nBread" gives
        // subject "Milk" and body "Eggs\nBread", while a single line gives that line as subject
        // and an empty body.
        if (subjectAndBody.length == 1) {
            text_msg_str = "";
            subject = subjectAndBody[0];
        } else {
            subject = subjectAndBody[0];
            text_msg_str = subjectAndBody[1];
        }

        Log.d("Debug", "Emailing " + email_to);

        // The event value is the split length: 1 for a subject only, 2 for a subject plus a body.
        GlobalState.trackEvent(_tracker, "Behaviour", "Sent an Email ", null, subjectAndBody.length);
        // Send Email
        new SendEmailToMyself(_globalState, _util, _tracker, this)
                .execute(email_to, email_from, subject, text_msg_str);


        // Clear Data
        etext.getText().clear();
        // The stored draft is wiped as soon as the background task is started, not when it
        // completes.
        _util.saveOptionString(R.string.opt_latestVal, null);

        _util.hideKeyboard(etext);

        // Finishes the screen at once; the task keeps running and keeps this activity as the
        // target for sendDebugBack.
        super.finish();
    }

    @Override
    public void onDestroy() {

        rememberLastestVal();

        super.onDestroy();
    }

    /**
     * Called by SendEmailToMyself.onPostExecute on the main thread when debug mode is on, usually
     * after sendEmail has finished this activity. Builds a mail-type send intent prefilled with a
     * fixed recipient, a subject and the collected log, and lets the user choose a mail app.
     */
    public void sendDebugBack(final String debugMsgTotal) {
        Log.d("debug", "onPostExecute");

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");

        // Add data to the intent, the receiving app will decide
        // what to do with it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Debug Log from mynderMail");
        intent.putExtra(Intent.EXTRA_TEXT, debugMsgTotal);

        try {
            startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both buttons of the notification dialog use this class; the tag string given at construction
     * tells which button was clicked.
     */
    private class ButtonClickedListener implements DialogInterface.OnClickListener {

        private CharSequence mShowWhenClicked;

        /**
         * @param showWhenClicked: Identifies the dialog button that uses this listener;
         * "turnOnNotification" turns the notification on.
         */
        public ButtonClickedListener(CharSequence showWhenClicked) {
            mShowWhenClicked = showWhenClicked;
        }

        public void onClick(DialogInterface dialog, int which) {
            // Any tag other than exactly "turnOnNotification", including "dontTurnOnNotification",
            // leaves status false, so notifications are saved and switched off.
            boolean status = false;
            if (mShowWhenClicked.equals("turnOnNotification")) {
                status = true;
                GlobalState.trackEvent(_tracker, "Behaviour", "Notification Dialog - Yes");
            } else {
                GlobalState.trackEvent(_tracker, "Behaviour", "Notification Dialog - Not Yet");
            }
            // The choice is stored and then applied, so the saved option and the live notification
            // state end up the same.
            _util.saveOptionBool(R.string.opt_notification, status);
            _util.toggleNotification(status, _tracker);

        }
    }
}
