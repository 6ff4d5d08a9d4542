/*
 * Shows the help screen: on creation it inflates the about layout, and does nothing else.
 */
package com.quareren.mynderMail;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The help screen.
 */
public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
    }
}
