package com.cyvevio.androidapp;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvevio.util.TPBaseActivity;

/**
 * Activity for entering an invitation code,
 * which is stored in the shared preferences.
 */
public class RegisterInvitationActivity extends TPBaseActivity {

    /**
     * Holds the code typed by the user. Nothing is validated beyond non-empty.
     */
    EditText mEVInvitationCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_invitation);

        mActionBar.setTitle(mTPPrefs.getDictionaryWord("register"));

        // set invitation code label
        TextView tv_invitationCode = (TextView) findViewById(R.id.tv_invitationCode);
        tv_invitationCode.setText( mTPPrefs.getDictionaryWord("wrd_invitation_code") );

        mEVInvitationCode = (EditText)findViewById(R.id.et_invitationCode);
        Button register =(Button)findViewById(R.id.register_button);
        register.setText( mTPPrefs.getDictionaryWord("register") );

        // Set up the register form.
        Button registerButton = (Button) findViewById(R.id.register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });
    }

    /**
     * Stores the entered invitation code and closes the activity,
     * or shows an error if no code was entered.
     */
    public void attemptRegister() {
        // The text is not trimmed. A space-only code passes the empty check and is stored as
        // typed.
        String invitationCode = mEVInvitationCode.getText().toString();

        View focusView = null;

        if (TextUtils.isEmpty(invitationCode)) {
            mEVInvitationCode.setError(mTPPrefs.getDictionaryWord("err_field_required"));
            focusView = mEVInvitationCode;
        }

        if (focusView != null) {
            focusView.requestFocus();
        } else {
            // Store values in shared preference
            mTPPrefs.setInvitationCode( invitationCode );
            finish();
        }
    }
}
