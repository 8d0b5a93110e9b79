/*
 * Collects a name, email and password for a new account, checks them locally, and then sends
 * either a registration request or an activation-code login through RegisterUserTask. This
 * activity is the listener for the result. While a request runs, the sign-up button is disabled
 * and a progress dialog is shown. registerUserTaskResponseReceived dismisses that dialog and
 * branches on the server's action string. Whether the activation-code field holds text decides
 * which request is sent, and that field is revealed either by the user or by a "sendregcode"
 * response.
 */
package pl.tormedor.killbo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import pl.tormedor.killbo.common.AlertDialogHelper;
import pl.tormedor.killbo.common.MapsActivityHelper;
import pl.tormedor.killbo.common.RegisterAction;
import pl.tormedor.killbo.common.RegisterResult;
import pl.tormedor.killbo.common.VersionInformation;
import pl.tormedor.killbo.http.RegisterUserTask;

public class SignUpActivity extends AppCompatActivity implements RegisterUserTask.RegisterUserTaskResponseListener {

    /**
     * Created anew by each signup call and dismissed in registerUserTaskResponseReceived, which
     * therefore relies on signup having run first.
     */
    private ProgressDialog progressDialog;

    private AppCompatButton btnSignUp;
    private TextView txtSignIn;
    private TextView txtHaveActivationCodeAlready;

    private EditText input_name;
    private EditText input_email;
    private EditText input_password;
    private EditText input_reEnterPassword;

    /**
     * Activation-code field, revealed by the txtHaveActivationCodeAlready link or by a
     * "sendregcode" response; any text in it switches signup from registering to logging in with
     * that code.
     */
    private TextInputLayout txtActivationCodeLayout;
    private EditText txtActivationCode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        input_name = (EditText)findViewById(R.id.input_name);
        input_email = (EditText)findViewById(R.id.input_email);
        input_password = (EditText)findViewById(R.id.input_password);
        input_reEnterPassword = (EditText)findViewById(R.id.input_reEnterPassword);


        txtActivationCode = (EditText)findViewById(R.id.txtActivationCode);
        txtActivationCodeLayout = (TextInputLayout)findViewById(R.id.txtActivationCodeLayout);

        txtSignIn = (TextView)findViewById(R.id.txtSignIn);

        // Opens sign-in prefilled with whatever email is typed, even if it is empty or not yet
        // valid, and finishes this activity so Back does not return to the sign-up form.
        txtSignIn.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               Intent intent = new Intent(SignUpActivity.this, SignInActivity.class);
               intent.putExtra("user_email", input_email.getText().toString());
               startActivity(intent);

               finish();
           }
        });


        txtHaveActivationCodeAlready = (TextView)findViewById(R.id.txtHaveActivationCodeAlready);

        // Only reveals and focuses the code field; nothing is sent until the sign-up button is
        // pressed.
        txtHaveActivationCodeAlready.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtActivationCodeLayout.setVisibility(View.VISIBLE);
                txtActivationCode.requestFocus();
            }
        });

        btnSignUp = (AppCompatButton)findViewById(R.id.btnSignUp);

        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signup();
            }
        });


    }


    /**
     * Runs validate first, so every request carries a name of at least 3 characters, a well-formed
     * email and a 4 to 10 character password that matches its repeat; on failure the fields keep
     * their error marks and a toast appears.
     */
    public void signup() {
        if (!validate()) {
            onSignupFailed();
            return;
        }

        // Disabled while the request runs so it cannot be submitted twice; the response handler
        // re-enables it in every branch except "selectuser".
        btnSignUp.setEnabled(false);

        progressDialog = new ProgressDialog(SignUpActivity.this,
                R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.creating_account));
        progressDialog.show();

        String name = input_name.getText().toString();
        String email = input_email.getText().toString();
        String password = input_password.getText().toString();

        // Email and password are stored in the shared profile before the server answers, so they
        // are kept whether or not the request then succeeds.
        if (!password.isEmpty())
        {
            MapsActivityHelper.myProfile.setDisplayEmail(SignUpActivity.this, email);
            MapsActivityHelper.myProfile.setSavedPassword(SignUpActivity.this, password);
        }

        // The device UID is sent only with an activation code; the plain registration request
        // passes an empty UID, and the code login passes an empty name.
        String uniqueDeviceUID = LocalConfiguration.getUniqueDeviceUID(this.getContentResolver(), SignUpActivity.this);
        String appVersion = VersionInformation.GetAppVersion(SignUpActivity.this);

        String activationCode = "";

        // Example: a code typed in the field sends DO_LOGIN with email, password, code and UID,
        // while an empty field sends DO_REGISTER with name, email and password.
        if (!txtActivationCode.getText().toString().isEmpty()) {
            activationCode = txtActivationCode.getText().toString();
            new RegisterUserTask("", email, password, "", activationCode, uniqueDeviceUID, appVersion, SignUpActivity.this, RegisterAction.DO_LOGIN).execute();
        }
        else {
            new RegisterUserTask(name, email, password, "", "", "", appVersion, SignUpActivity.this, RegisterAction.DO_REGISTER).execute();
        }


    }


    /**
     * Hands RESULT_OK with no data to a caller that started this activity for a result, then
     * closes it.
     */
    public void onSignupSuccess() {
        btnSignUp.setEnabled(true);
        setResult(RESULT_OK, null);
        finish();
    }

    /**
     * Reached only on a local validation failure; server-side failures are shown as dialogs by the
     * response handler instead.
     */
    public void onSignupFailed() {
        Toast.makeText(getBaseContext(), "Login failed", Toast.LENGTH_LONG).show();

        btnSignUp.setEnabled(true);
    }


    /**
     * Every check runs even after one fails, so all invalid fields get their error marks in a
     * single pass, and a field that passes has any old error cleared.
     */
    public boolean validate() {
        boolean valid = true;

        String name = input_name.getText().toString();
        String email = input_email.getText().toString();
        String password = input_password.getText().toString();
        String reEnterPassword = input_reEnterPassword.getText().toString();

        // Example: "ab" fails with 2 characters, while "abc" passes.
        if (name.isEmpty() || name.length() < 3) {
            input_name.setError("at least 3 characters");
            valid = false;
        } else {
            input_name.setError(null);
        }

        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            input_email.setError("enter a valid email address");
            valid = false;
        } else {
            input_email.setError(null);
        }

        // Length must be 4 to 10 inclusive: "abc" and an 11-character password fail, while "abcd"
        // passes.
        if (password.isEmpty() || password.length() < 4 || password.length() > 10) {
            input_password.setError(getString(R.string.please_enter_password));
            valid = false;
        } else {
            input_password.setError(null);
        }

        // The repeat fails on its own length rules or on any mismatch with the password, and both
        // cases show the same mismatch message.
        if (reEnterPassword.isEmpty() || reEnterPassword.length() < 4 || reEnterPassword.length() > 10 || !(reEnterPassword.equals(password))) {
            input_reEnterPassword.setError(getString(R.string.passwords_dont_match));
            valid = false;
        } else {
            input_reEnterPassword.setError(null);
        }

        return valid;
    }


    @Override
    public void registerUserTaskResponseReceived(RegisterResult data) {
        progressDialog.dismiss();

        // A null result is treated as a communication failure, separate from a server reply that
        // lacks an action.
        if (data == null)
        {
            AlertDialogHelper.showInformationMessage(SignUpActivity.this, getString(R.string.text_error), getString(R.string.unknown_comminication_error));
            btnSignUp.setEnabled(true);
            return;
        }

        if (data.Action == null)
        {
            AlertDialogHelper.showInformationMessage(SignUpActivity.this, getString(R.string.text_error), getString(R.string.unknown_error_try_again) + (data.Message != null ? data.Message :  ""));
            btnSignUp.setEnabled(true);
            return;
        }

        // The server's action string picks the outcome; matching is exact and case-sensitive, and
        // unknown actions fall through to default.
        switch (data.Action) {
            case "loginok":
            MapsActivityHelper.myProfile.ProcessLoginOk(SignUpActivity.this, data);
            onSignupSuccess();
            break;
        // The server sent a verification code to the typed email; revealing the field means the
        // next button press takes the activation-code login branch.
        case "sendregcode":
            AlertDialogHelper.showInformationMessage(SignUpActivity.this, getString(R.string.text_success), getString(R.string.verification_code_sent, input_email.getText().toString()));
            txtActivationCodeLayout.setVisibility(View.VISIBLE);
            txtActivationCode.requestFocus();
            btnSignUp.setEnabled(true);
            break;
        // Nothing happens here: the progress dialog is already gone, but the button stays
        // disabled.
        case "selectuser":
            break;
        // Offers to open sign-in prefilled with the typed email and password; unlike the sign-in
        // link, this path does not finish the activity.
        case "alreadyregistered":
            AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this);
        builder.setTitle(R.string.text_information);
        builder.setMessage(R.string.already_registered_sign_in);
        builder.setPositiveButton(R.string.text_yes_signin, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                Intent intent = new Intent(SignUpActivity.this, SignInActivity.class);
                intent.putExtra("user_email", input_email.getText().toString());
                intent.putExtra("user_password", input_password.getText().toString());
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.show();


        btnSignUp.setEnabled(true);
            break;
        case "sendpassreset":
            AlertDialogHelper.showInformationMessage(SignUpActivity.this, getString(R.string.text_success), getString(R.string.password_reset_sent, input_email.getText().toString()));
            btnSignUp.setEnabled(true);
            break;
        // Shows the server's message when there is one, otherwise a generic unknown-action error.
        default:
            if (data.Message != null)
            {
                AlertDialogHelper.showInformationMessage(SignUpActivity.this, getResources().getString(R.string.text_error), data.Message);
            }
            else {
                AlertDialogHelper.showInformationMessage(SignUpActivity.this, getString(R.string.text_error), getString(R.string.unknown_action_received));
            }
            btnSignUp.setEnabled(true);

        }

    }

}
