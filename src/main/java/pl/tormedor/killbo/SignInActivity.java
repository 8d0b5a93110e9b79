package pl.tormedor.killbo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import pl.tormedor.killbo.common.AlertDialogHelper;
import pl.tormedor.killbo.common.MapsActivityHelper;
import pl.tormedor.killbo.common.RegisterAction;
import pl.tormedor.killbo.common.RegisterResult;
import pl.tormedor.killbo.common.VersionInformation;
import pl.tormedor.killbo.http.RegisterUserTask;

public class SignInActivity extends AppCompatActivity implements RegisterUserTask.RegisterUserTaskResponseListener,
        GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {

    private ProgressDialog progressDialog;

    private AppCompatButton btnSignIn;
    private EditText input_email;
    private EditText input_password;

    private CallbackManager callbackManager;
    private GoogleApiClient googleApiClient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        input_email = (EditText)findViewById(R.id.input_email);
        input_password = (EditText)findViewById(R.id.input_password);

        Intent intent = getIntent();
        if (intent.hasExtra("user_email")) input_email.setText(intent.getStringExtra("user_email"));
        if (intent.hasExtra("user_password")) input_password.setText(intent.getStringExtra("user_password"));

        btnSignIn = (AppCompatButton)findViewById(R.id.btnSignIn);
        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signin();
            }
        });

        ((TextView)findViewById(R.id.txtForgotPassword)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });

        ((TextView)findViewById(R.id.txtCreateAccount)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SignInActivity.this, SignUpActivity.class));
            }
        });

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                sendRequest(RegisterAction.DO_FB_LOGIN, "", "", loginResult.getAccessToken().getToken());
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
                AlertDialogHelper.showInformationMessage(SignInActivity.this, getString(R.string.text_error), error.getMessage());
            }
        });
        ((Button)findViewById(R.id.btnFacebookSignIn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FacebookHelper.signInFacebook(SignInActivity.this);
            }
        });

        googleApiClient = GoogleApiHelper.buildGoogleApiClient(this, this, this, this);
        ((Button)findViewById(R.id.btnGoogleSignIn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleApiHelper.signInGooglePlus(googleApiClient, SignInActivity.this);
            }
        });
    }


    public void signin() {
        if (!validate()) {
            return;
        }
        String email = input_email.getText().toString();
        String password = input_password.getText().toString();

        // Kept as SignUpActivity keeps them, before the server has answered.
        MapsActivityHelper.myProfile.setDisplayEmail(SignInActivity.this, email);
        MapsActivityHelper.myProfile.setSavedPassword(SignInActivity.this, password);

        sendRequest(RegisterAction.DO_LOGIN, email, password, "");
    }

    /**
     * An empty or invalid e-mail shows the field's error and sends nothing.
     */
    public void resetPassword() {
        if (!validateEmail()) {
            return;
        }
        sendRequest(RegisterAction.PASSWORD_RESET, input_email.getText().toString(), "", "");
    }

    private void sendRequest(RegisterAction action, String email, String password, String oauth) {
        btnSignIn.setEnabled(false);

        progressDialog = new ProgressDialog(SignInActivity.this, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.show();

        String uniqueDeviceUID = LocalConfiguration.getUniqueDeviceUID(this.getContentResolver(), SignInActivity.this);
        String appVersion = VersionInformation.GetAppVersion(SignInActivity.this);
        new RegisterUserTask("", email, password, oauth, "", uniqueDeviceUID, appVersion, SignInActivity.this, action).execute();
    }

    private boolean validateEmail() {
        String email = input_email.getText().toString();
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            input_email.setError("enter a valid email address");
            return false;
        }
        input_email.setError(null);
        return true;
    }

    /**
     * Both fields are checked, so both errors appear at once.
     */
    public boolean validate() {
        boolean valid = validateEmail();

        String password = input_password.getText().toString();
        if (password.isEmpty() || password.length() < 4 || password.length() > 10) {
            input_password.setError(getString(R.string.please_enter_password));
            valid = false;
        } else {
            input_password.setError(null);
        }
        return valid;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == GoogleApiHelper.RC_SIGN_IN) {
            GoogleSignInResult result = GoogleApiHelper.getSignInResult(data);
            GoogleSignInAccount account = result == null ? null : result.getSignInAccount();
            if (result != null && result.isSuccess() && account != null) {
                sendRequest(RegisterAction.DO_GPLUS_LOGIN, "", "", account.getIdToken());
            }
        } else {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void registerUserTaskResponseReceived(RegisterResult data) {
        progressDialog.dismiss();
        btnSignIn.setEnabled(true);

        if (data == null)
        {
            AlertDialogHelper.showInformationMessage(SignInActivity.this, getString(R.string.text_error), getString(R.string.unknown_comminication_error));
            return;
        }

        if (data.Action == null)
        {
            AlertDialogHelper.showInformationMessage(SignInActivity.this, getString(R.string.text_error), getString(R.string.unknown_error_try_again) + (data.Message != null ? data.Message :  ""));
            return;
        }

        switch (data.Action) {
            case "loginok":
                MapsActivityHelper.myProfile.ProcessLoginOk(SignInActivity.this, data);
                setResult(RESULT_OK, null);
                finish();
                break;
            case "sendpassreset":
                AlertDialogHelper.showInformationMessage(SignInActivity.this, getString(R.string.text_success), getString(R.string.password_reset_sent, input_email.getText().toString()));
                break;
            case "sendregcode":
                AlertDialogHelper.showInformationMessage(SignInActivity.this, getString(R.string.text_success), getString(R.string.verification_code_sent, input_email.getText().toString()));
                break;
            default:
                if (data.Message != null)
                {
                    AlertDialogHelper.showInformationMessage(SignInActivity.this, getString(R.string.text_error), data.Message);
                }
                else {
                    AlertDialogHelper.showInformationMessage(SignInActivity.this, getString(R.string.text_error), getString(R.string.unknown_action_received));
                }
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }
}
