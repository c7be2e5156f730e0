package jp.velrodor.eye_genki2;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Calendar;

public class HelpActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		TextView versionText = (TextView) findViewById(R.id.textHelpVersion);
		try
		{
			// If the package lookup throws, the version text keeps its layout value.
			versionText.setText("Ver." + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		TextView copyrightText = (TextView) findViewById(R.id.textCopyright);
		String year = "2012";
		Calendar cal = Calendar.getInstance();
		// Only the start year is shown until the clock passes it, and after that a range ending in
		// the current year.
		if (cal.get(Calendar.YEAR) > 2012)
		{
			year = "2012-" + String.valueOf(cal.get(Calendar.YEAR));
		}
		copyrightText.setText(getApplicationContext().getResources().getString(R.string.copyright).replace("@year@", year));
	}
}
