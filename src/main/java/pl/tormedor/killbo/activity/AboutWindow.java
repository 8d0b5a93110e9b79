/*
 * Title-less dialog that shows the app version and a website link, built entirely in the
 * constructor from the page_about layout. The dialog handles its own clicks: the OK button
 * dismisses it, and the website text opens the URL from the home_website string with an
 * ACTION_VIEW intent started from the owning activity.
 */
package pl.tormedor.killbo.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import pl.tormedor.killbo.R;
import pl.tormedor.killbo.common.VersionInformation;

public class AboutWindow extends Dialog implements android.view.View.OnClickListener {
    /**
     * Owning activity, kept so that clicks can read the URL string and start the browser intent.
     */
    Activity context_;
    private final Button okButton;
    private final TextView txtWebsite;


    public AboutWindow(Activity context) {
        super(context);
        this.context_ = context;

        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.page_about);
        this.okButton = (Button)findViewById(R.id.OkButton);
        okButton.setOnClickListener(this);

        String versionName = VersionInformation.GetAppVersion(context);
        TextView txtVersion = (TextView)findViewById(R.id.TXT_VERSION);
        txtVersion.setText(versionName);

        txtWebsite = (TextView)findViewById(R.id.TXT_WEBSITE);
        txtWebsite.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (v == this.okButton) this.dismiss();

        if (v == this.txtWebsite)
        {
            String urlString = context_.getString(R.string.home_website);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(urlString));
            context_.startActivity(i);
        }
    }
}
