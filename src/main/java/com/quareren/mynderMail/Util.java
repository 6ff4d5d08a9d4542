/*
 * Gives one activity a set of helpers: reading and writing preference values keyed by string
 * resources, checking the sender and recipient addresses, choosing the sender from the device
 * accounts, showing dialogs, toasts and the soft keyboard, and passing commands to
 * MySystemService. Every preference call turns the resource id into its string key and uses the
 * default shared preferences of the application context, which MySystemService also reads. Account
 * selection runs from checkIfEmailExistsAndIsValid_from to selectFromAccount to saveFromEmail,
 * which stores the choice and recreates the activity. The dialog callbacks go back into the check,
 * so cancelling offers the list again while no valid sender is stored.
 */
package com.quareren.mynderMail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.quareren.mynderMail.services.MySystemService;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.regex.Pattern;

public class Util {
    /**
     * Owning activity, used for string resources, system services, as the parent of every dialog
     * and as the target of recreate() and finish().
     */
    private Activity _activity;

    public Util(Activity _a) {
        _activity = _a;
    }

    /**
     * nextInt(5) yields 0 to 4, one index per entry of the five-element array, so adding a tip
     * means changing both the bound and the array.
     */
    public String getRandomTip() {
        Random rng = new Random();
        int r = rng.nextInt(5); // number of tips 0 .. n
        int[] tips = { R.string.tip_sharing, R.string.tip_notification, R.string.tip_emailChange, R.string.tip_labelChange, R.string.tip_rateShare };
        return _activity.getString(tips[r]);
    }

    public boolean emailIsEmpty_from() { return emailIsEmpty(R.string.opt_email_address_from); }
    public boolean emailIsEmpty_to() { return emailIsEmpty(R.string.opt_email_address_to); }

    /**
     * Because getEmail falls back from TO to FROM, the TO check reports empty only when both
     * stored addresses are empty.
     */
    private boolean emailIsEmpty(int resourceKey) {
        String email = getEmail(resourceKey);

        return (email.length() == 0);
    }

    public boolean emailIsValid_from() { return emailIsValid(R.string.opt_email_address_from); }
    public boolean emailIsValid_to() { return emailIsValid(R.string.opt_email_address_to); }

    public boolean emailIsValid(int resourceKey) {
        String email = getEmail(resourceKey);

        return emailIsValid(email);
    }

    /**
     * The whole string must match: a local part of letters, digits, dots, underscores, hyphens or
     * plus signs, then @, a domain label, optional dotted labels, and a final dot followed by two
     * or more letters; a domain with no such letter suffix fails.
     */
    private static final String EMAIL_PATTERN = "^[\\._A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    private static final Pattern pattern = Pattern.compile(EMAIL_PATTERN);

    public boolean emailIsValid(String email) {
        return pattern.matcher(email).matches();
    }

    /**
     * Only the TO key gets the fallback; an empty FROM value is returned as is.
     */
    public String getEmail(int resourceKey)
    {
        // if the TO address is empty, fall back to the FROM address

        String email = getOptionString(resourceKey);

        if( (email.length() == 0) && (resourceKey == R.string.opt_email_address_to) ) {
            return getOptionString( R.string.opt_email_address_from );
        }

        return email;
    }

    public String getOptionString(int resourceKey) {return getOptionString(resourceKey, ""); }

    /**
     * A key that was never stored returns defValue, so an unset address reads as the empty string
     * through the one-argument overload.
     */
    public String getOptionString(int resourceKey, String defValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_activity.getApplicationContext());
        String key = _activity.getString(resourceKey);
        return preferences.getString(key, defValue);
    }

    public boolean getOptionBool(int resourceKey, boolean defValue) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_activity.getApplicationContext());
        String key = _activity.getString(resourceKey);
        return preferences.getBoolean(key, defValue);
    }

    /**
     * commit() writes synchronously, so the next read, including one after recreate(), sees the
     * new value; its boolean result is not checked.
     */
    public void saveOptionString(int resourceKey, String value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_activity.getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(_activity.getString(resourceKey), value);
        editor.commit();
    }

    public void saveOptionBool(int resourceKey, boolean value) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_activity.getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(_activity.getString(resourceKey), value);
        editor.commit();
    }

    /**
     * SHOW_IMPLICIT asks for the keyboard as a request the system may decline; a missing input
     * service is skipped silently.
     */
    public void showKeyboard(View v) {
        InputMethodManager inputMgr = (InputMethodManager)_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMgr != null)
            inputMgr.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboard(EditText edit) {
        InputMethodManager inputMgr = (InputMethodManager)_activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        inputMgr.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    /**
     * The tracker is only passed on to selectFromAccount; calls from the dialog callbacks pass
     * null.
     */
    public void checkIfEmailExistsAndIsValid_from(Tracker t) {
        boolean valid = emailIsValid_from();

        Log.d("debug", "Valid Email Address = " + valid +":"+ getEmail(R.string.opt_email_address_from));

        if( valid ) {
            Log.d("debug", "Valid Email Address!");
        } else {
            selectFromAccount(t);
        }
    }

    /**
     * Lists every account name of every type, with no address check, in the order AccountManager
     * returns them.
     */
    public List<String> getAccountList()
    {
        List<Account> a_list = getAccounts();

        List<String> a_names = new ArrayList<>();
        for( Account a : a_list ) {
            a_names.add( a.name );
        }

        return a_names;
    }

    /**
     * Chooses by account count: none ends the activity, one is stored directly, and several open a
     * picker.
     */
    public void selectFromAccount(Tracker t)
    {
        List<Account> a_list = getAccounts();

        int num_valid_accounts = 0;

        final int num_accounts = a_list.size();

        //no_accounts
        if( num_accounts == 0 ) {
            // With no accounts there is nothing to pick, so the message dialog closes the activity
            // on either button or cancel.
            Log.d("debug", "no google accounts");
            GlobalState.trackEvent(t, "Initial Account Selection", "No Google Accounts");
            noGoogleAccountsMessage();
            return;
        }

        //single_account
        if( num_accounts == 1 ) {
            // The single account name is stored without the address pattern check, and
            // saveFromEmail recreates the activity.
            String account = a_list.get(0).name;
            saveFromEmail( account );

            GlobalState.trackEvent(t, "Initial Account Selection", "Single Google Account");
            Log.d("debug", "single google account = " + account);
            return;
        }

        if( num_accounts > 1 ) {
            //multiple_accounts
            Vector<String> result = new Vector<>();

            // Only names passing the address pattern are offered, and their count goes to the
            // event; if none pass, the dialog shows no items.
            for (Account acc : a_list) {
                if (emailIsValid(acc.name)) {
                    num_valid_accounts++;
                    result.add(acc.name);
                }
            }

            GlobalState.trackEvent(t, "Initial Account Selection", "Multiple Google Accounts", null, num_valid_accounts);
            // Final so the click listener can capture it; which indexes this filtered array, not
            // the original account list.
            final String[] accountList = result.toArray(new String[0]);

            AlertDialog.Builder alt_bld = new AlertDialog.Builder(_activity);

            alt_bld.setTitle(_activity.getString(R.string.selectFromAccounts)).setItems(accountList, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position of the selected item
                    saveFromEmail( accountList[which] );
                    // The chosen name already passed the pattern, so this check only logs and
                    // stops.
                    checkIfEmailExistsAndIsValid_from(null);
                }
            });

            alt_bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Cancelling leaves the stored sender unchanged; if it is still invalid, the
                    // check calls selectFromAccount and the list appears again.
                    checkIfEmailExistsAndIsValid_from(null);
                }
            });

            alt_bld.create();
            // show() builds and displays its own dialog, so the result of create() above is not
            // what appears.
            alt_bld.show();
        }
    }

    private List<Account> getAccounts()
    {
        AccountManager accManager = (AccountManager)_activity.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] a = accManager.getAccounts();
        List<Account> a_list = new ArrayList<>();
        for (int i = 0; i < a.length; i++) {
            Account acc = a[i];
            Log.d("debug", "account " + i + ": " + acc.name + ":" + acc.type);
            Log.d("debug", "account " + i + ": " + acc.name + ":" + acc.type);
            a_list.add(acc);
        }

        return a_list;
    }

    /**
     * Stores the sender synchronously before recreate() rebuilds the activity, so the new instance
     * reads the chosen address.
     */
    private void saveFromEmail(String email)
    {
        //valid from email name
        saveOptionString(R.string.opt_email_address_from, email);
        _activity.recreate();
    }

    /**
     * Both the button and cancelling finish the activity.
     */
    private void noGoogleAccountsMessage()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);

        builder.setTitle(_activity.getString(R.string.errorHeading));
        builder.setMessage(_activity.getString(R.string.noGoogleAccountsMsg));
        builder.setPositiveButton(_activity.getString(R.string.CloseAppButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                _activity.finish();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                _activity.finish();
            }
        });
        builder.show();
    }

    private void singleGoogleAccountsMessage(String accountName)
    {
        String title = _activity.getString(R.string.single_google_acct_heading);
        String message = _activity.getString(R.string.single_google_acct_message) + "\n" + accountName;

        alert( title, message );
    }

    /**
     * Plain informational dialog whose single button only dismisses it.
     */
    public void alert(String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);

        builder.setTitle( title );
        builder.setMessage( message );

        builder.setPositiveButton(_activity.getString(R.string.CloseDialogButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager  cnxMgr = (ConnectivityManager)_activity.getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo          netInfo = cnxMgr.getActiveNetworkInfo();

        // getActiveNetworkInfo() returns null when no network is active, so the null test comes
        // first.
        return ((netInfo != null) && netInfo.isConnected());
    }

    /**
     * The boolean is only logged; the service decides which notification to draw from the stored
     * option, not from this argument.
     */
    public void toggleNotification(boolean newNotificationOptionValue, Tracker t) {

        GlobalState.trackEvent(t, "Behaviour", "Notification Option Toggle - " + newNotificationOptionValue);

        sendCmdMsgToNotificationService("toggleNotification", null);
    }

    public void notificationMessage(String message) {
        sendCmdMsgToNotificationService("addMessage", message);
    }

    public void clearNotificationMessage() {
        sendCmdMsgToNotificationService("clearMessage", null);
    }

    /**
     * The message extra is added only when non-null; the service treats a missing, empty or blank
     * message the same way.
     */
    public void sendCmdMsgToNotificationService(String cmd, String message) {
        Intent svc = new Intent(_activity, MySystemService.class);
        svc.putExtra("cmd", cmd);
        if( message != null) {
            svc.putExtra("message", message);
        }
        MySystemService.enqueueWork(_activity, svc);
    }

    /**
     * Sends no cmd and no message, so the service draws its state without message text.
     */
    public void startService()
    {
        Intent svc = new Intent(_activity, MySystemService.class);
        MySystemService.enqueueWork(_activity, svc);

    }

    public void toast(String message)
    {
        Toast.makeText(_activity, message, Toast.LENGTH_LONG).show();
    }
}
