/*
 * Displays the activity_free_asses layout when created and adds no behavior beyond
 * AppCompatActivity's defaults.
 */
package com.norvino.ewitkey.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.norvino.ewitkey.R;

public class FreeAssesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_asses);
    }
}
