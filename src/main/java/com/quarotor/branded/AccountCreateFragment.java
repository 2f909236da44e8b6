/*
 * Collects a name, email and password and signs a new Parse user up in the background.
 * onCreateView binds the three fields and wires the button to signUp, which checks the input and
 * builds the user. The sign-up callback then either pops this screen off the back stack or shows
 * the server's error message.
 */
package com.quarotor.branded;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

/**
 * The account screen the article's save opens when there is no valid user: signs a Parse user up
 * with name, email and password, then returns to the article.
 */
public class AccountCreateFragment extends Fragment {
    /**
     * Bound in onCreateView and read only when the button is tapped, so they are set before signUp
     * runs.
     */
    private EditText nameEditText, emailEditText, passwordEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = inflater.inflate(R.layout.fragment_account_create, container, false);

        nameEditText = parentView.findViewById(R.id.nameEditText);
        emailEditText = parentView.findViewById(R.id.emailEditText);
        passwordEditText = parentView.findViewById(R.id.passwordEditText);

        Button signUpButton = parentView.findViewById(R.id.signUpButton);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signUp();
            }
        });

        return parentView;
    }

    private void signUp() {
        String name = nameEditText.getText().toString().trim();
        String email = emailEditText.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces count as part of it.
        String password = passwordEditText.getText().toString();

        // All three values are required; a name typed as only spaces is empty after the trim and
        // stops here.
        if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
            Toast.makeText(getActivity(), "Please fill in your name, email and password.", Toast.LENGTH_LONG).show();
            return;
        }

        ParseUser user = new ParseUser();
        // The email doubles as the username, and Parse requires unique usernames, so signing up
        // twice with one email fails and the toast shows that error.
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(password);
        // These two custom keys are among those BrandedApplication.saveUserDataToInstallation
        // copies onto the installation.
        user.put("name", name);
        user.put("emailAddress", email);

        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException ex) {
                // The callback can arrive after the user has left this screen, when there is no
                // activity or fragment manager to use.
                if (!isAdded()) {
                    return;
                }

                if (ex == null) {
                    // On success this screen is removed, returning to whatever screen opened it.
                    getParentFragmentManager().popBackStack();
                } else {
                    Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
