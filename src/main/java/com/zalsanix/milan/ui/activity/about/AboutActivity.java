/*
 * Shows a static about screen whose header, body and footer come from string resources, with the
 * installed package's version name placed inside the footer. onCreate fills the views once,
 * onStart sends a screen-view event to Google Analytics each time the screen becomes visible, and
 * onClickHome starts whichever home activity class the MilanApp application supplies.
 */
package com.zalsanix.milan.ui.activity.about;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.zalsanix.milan.api.app.MilanApp;
import com.zalsanix.milan.ui.R;

public class AboutActivity extends Activity
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.milan_lib_ui_layout_about);

        // Stays empty if the package lookup fails, so the footer then reads the two footer strings
        // joined by a single space.
        String version = "";
        try
        {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
             e.printStackTrace();
        }

        ((TextView)findViewById(R.id.about_header)).setText(getString(R.string.about_milan_marketplace));
        ((TextView)findViewById(R.id.about_text)).setText(getResources().getString(R.string.about_text));
        ((TextView)findViewById(R.id.about_footer)).setText(getResources().getString(R.string.about_footer) + version + " " + getResources().getString(R.string.about_footer_2));
    }
    public void onClickHome(View view){
        // The home target is not fixed here; it comes from the application object, which must be a
        // MilanApp or the cast fails.
        Intent i = new Intent(getApplicationContext(), ((MilanApp) getApplication()).getHomeActivityClass());
        startActivity(i);
    }



    @Override
    protected void onStart()
    {
        super.onStart();
        // Report the screen view to Google Analytics
        MilanApp.getTracker().send(MapBuilder.createEvent("UI", "Screen Viewed", getString(R.string.about_milan_marketplace), null).build());
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
