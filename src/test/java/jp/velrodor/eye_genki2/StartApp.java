/*
 * Finds the launcher activity through the package manager, builds it with the launch intent, and
 * prints its title and class name. It then walks the content view tree. A group whose first child
 * is an ImageButton prints as one line holding all its children. Other groups recurse into their
 * children, and a TextView outside such a row prints on its own line.
 */
package jp.velrodor.eye_genki2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host here: Robolectric launches the manifest's launcher activity, and its
 * screen is printed, one line a row. Run it with the start command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Throws ClassCastException if the manifest's launcher component is not an Activity.
		Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
		System.out.println(activity.getTitle() + ": " + main.getSimpleName());
		print(activity.findViewById(android.R.id.content));
	}

	private static void print(View view)
	{
		// A group counts as a button row only when its first child is an ImageButton.
		if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0
				&& ((ViewGroup) view).getChildAt(0) instanceof ImageButton)
		{
			ViewGroup row = (ViewGroup) view;
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < row.getChildCount(); i++)
			{
				// Children that are neither buttons nor text add an empty label, which leaves a
				// double space inside the line; trim only clears the ends.
				line.append(label(row.getChildAt(i))).append(' ');
			}
			System.out.println(line.toString().trim());
		}
		else if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				print(((ViewGroup) view).getChildAt(i));
			}
		}
		else if (view instanceof TextView)
		{
			System.out.println(label(view));
		}
	}

	private static String label(View view)
	{
		if (view instanceof ImageButton)
		{
			// A button prints as its id's entry name in brackets; getResourceEntryName throws if
			// the button has no id.
			return "[" + view.getResources().getResourceEntryName(view.getId()) + "]";
		}
		// Views that are neither buttons nor text views get an empty label.
		return view instanceof TextView ? ((TextView) view).getText().toString() : "";
	}
}
