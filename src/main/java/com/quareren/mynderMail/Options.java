/*
 * Settings screen that binds each control to a stored option through Util. On creation it fills
 * every field from saved values, then attaches listeners that write each change back immediately
 * and most of them also report it to analytics. The tracker is fetched at the end of onCreate,
 * after the listeners are attached, but listeners only read _tracker when the user acts. onStart
 * and onStop report the activity lifecycle to GoogleAnalytics. The menu's save item simply closes
 * the screen, since changes are already saved as they happen.
 */
package com.quareren.mynderMail;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

public class Options extends AppCompatActivity {
    Util _util;
    private EditText emailFromLabelText;
    private EditText emailEditText;
    Tracker _tracker = null;
    Activity _thisActivity;

    private Button change_from;
    private TextView fromAddress;

    private static final int MY_PERMISSIONS_REQUEST_READ_ACCOUNTS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options);

        _thisActivity = this;
        _util = new Util(this);

        emailToOption();
        populateAccountSpinner();
        emailFromLabel();
        notificationToggle();
        sharingOption();
        debugMode();

        // Get tracker.
        _tracker = ((GlobalState) getApplication()).getTracker(GlobalState.TrackerName.APP_TRACKER);
    }

    private void notificationToggle() {
        Switch aswitch = findViewById(R.id.togglebutton_notification);
        // Notifications default to off when nothing has been saved. On a change the flag is stored
        // and then passed, with the tracker, to Util.toggleNotification.
        aswitch.setChecked(_util.getOptionBool(R.string.opt_notification, false));

        aswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _util.saveOptionBool(R.string.opt_notification, isChecked);
                _util.toggleNotification(isChecked, _tracker);
            }
        });
    }

    private void sharingOption() {
        Switch aswitch = findViewById(R.id.togglebutton_shareImmediately);
        // Unlike the other switches, this one defaults to on when no value has been saved.
        aswitch.setChecked(_util.getOptionBool(R.string.opt_shareAllowEdit, true));

        aswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _util.saveOptionBool(R.string.opt_shareAllowEdit, isChecked);
                // The action string embeds the new state, for example "Allow Editing while Sharing
                // Toggle - true".
                GlobalState.trackEvent(_tracker,"Behaviour","Allow Editing while Sharing Toggle - " + isChecked);
            }
        });
    }

    private void debugMode() {
        Switch aswitch = findViewById(R.id.togglebutton_debugMode);
        aswitch.setChecked(_util.getOptionBool(R.string.opt_debugMode, false));

        aswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _util.saveOptionBool(R.string.opt_debugMode, isChecked);
                GlobalState.trackEvent(_tracker,"Behaviour","debug mode - " + isChecked);
            }
        });
    }

    private void emailFromLabel() {
        emailFromLabelText = findViewById(R.id.editText_email_from_label);
        // The saved label is appended before the TextWatcher is attached, so loading it neither
        // re-saves it nor sends an analytics event.
        emailFromLabelText.getText().append(_util.getEmail(R.string.opt_email_address_from_label));

        emailFromLabelText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This runs on every edit, so the trimmed label is saved and one event is sent per
                // character typed. Leading and trailing spaces are never stored.
                String emailfromlabel = emailFromLabelText.getText().toString().trim();
                _util.saveOptionString(R.string.opt_email_address_from_label, emailfromlabel);
                GlobalState.trackEvent(_tracker, "Behaviour", "Changed Email From Label");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void emailToOption() {
        //Detect email field change
        //populate TO field with user saved default option
        emailEditText = findViewById(R.id.editText_email);
        // As with the From label, the saved To address is filled in before the watcher is added,
        // so the initial load is not saved again.
        emailEditText.getText().append(_util.getEmail(R.string.opt_email_address_to));

        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                //after any text has changed, save email address
                //into the options
                saveEmailAddress(emailEditText);

            } //end onTextChanged

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            } //end beforeTextChanged

            @Override
            public void afterTextChanged(Editable s) {
            } //end afterTextChanged
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Saves the trimmed To address, then reads the From and To options back and reports whether
     * they match in the event label. The value -1 means no numeric value is attached. When both
     * hold the same account name, the label is "to vs from = true".
     */
    public void saveEmailAddress(EditText emailEditText) {
        //get email address from field
        String emailfromfield = emailEditText.getText().toString().trim(); //remove any lead/trail spaces
        //save user email address
        _util.saveOptionString(R.string.opt_email_address_to, emailfromfield);
        Log.d("email", emailfromfield);
        String from = _util.getOptionString(R.string.opt_email_address_from);
        String to = _util.getOptionString(R.string.opt_email_address_to);
        GlobalState.trackEvent(_tracker, "Behaviour", "Changed Email Address", "to vs from = " + from.equals(to), -1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // Save only closes the screen, because every field has already been written by its own
            // listener.
            case R.id.action_save_opt:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void populateAccountSpinner() {
        List<String> accountnamelist = _util.getAccountList();

        Spinner accountspinner = findViewById(R.id.accounts);

        // Create an ArrayAdapter using the account list and a default spinner layout
        ArrayAdapter<String> adapter;
        // The adapter is built from the action bar's themed context, so an action bar must be
        // present for this call to succeed.
        adapter = new ArrayAdapter<String>(getSupportActionBar().getThemedContext(), R.layout.support_simple_spinner_dropdown_item, accountnamelist);

        adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        String opt_from = _util.getOptionString(R.string.opt_email_address_from);
        // getPosition returns -1 when the saved From account is not in the device's account list.
        int spinnerPosition = adapter.getPosition(opt_from);
        Log.d("debug", opt_from + ":" + spinnerPosition);
        accountspinner.setAdapter(adapter);

        accountspinner.setSelection(spinnerPosition);

        //save into options as the account user selects
        accountspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Reads the spinner's selected item rather than using pos. The chosen account name
                // becomes the From option, which saveEmailAddress later compares with the To
                // address.
                Spinner accountview = findViewById(R.id.accounts);
                String selectedAccount = accountview.getSelectedItem().toString();

                _util.saveOptionString(R.string.opt_email_address_from, selectedAccount);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

}
