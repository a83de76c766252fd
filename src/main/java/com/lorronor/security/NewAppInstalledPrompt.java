package com.lorronor.security;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Tells the user that a new app was installed: one button opens the main screen to back it up,
 * the other closes the prompt.
 */
public class NewAppInstalledPrompt extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_app_prompt);
        findViewById(R.id.btn_backup_now).setOnClickListener(this);
        findViewById(R.id.btn_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_backup_now)
            startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
