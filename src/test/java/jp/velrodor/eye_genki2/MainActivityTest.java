package jp.velrodor.eye_genki2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/**
	 * Built from the running clock, so the expected range follows the current year with no edit.
	 */
	private static final String YEARS = "2012-" + Calendar.getInstance().get(Calendar.YEAR);

	private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

	@Test
	public void eachButtonStartsItsScreenAndTheMenuShowsTheYears()
	{
		int[] buttons = { R.id.btnCO, R.id.btnTenchu, R.id.btnKankotsu, R.id.btnNearsighted, R.id.btnFarsighted,
				R.id.btnShikan, R.id.btnFuuchi, R.id.btnChouyou, R.id.btnWaist, R.id.btnShiko, R.id.btnNinoude,
				R.id.btnBowel, R.id.btn_help };
		// Parallel to buttons: index i of each array must name the same entry, or the loop's
		// assertions pair the wrong screen.
		Class<?>[] screens = { Stretch_CO.class, StretchTenchu.class, StretchKankotsu.class, StretchKinshi.class,
				StretchEnshi.class, StretchShikan.class, StretchFuuchi.class, StretchChouyou.class, ExerciseWaist.class,
				ExerciseShiko.class, ExerciseNinoude.class, ExerciseBowel.class, HelpActivity.class };
		for (int i = 0; i < buttons.length; i++)
		{
			// The label is taken as the second child of the button's parent row; moving it in the
			// layout breaks this lookup.
			ViewGroup row = (ViewGroup) main.findViewById(buttons[i]).getParent();
			assertFalse(((TextView) row.getChildAt(1)).getText().toString().isEmpty());
			main.findViewById(buttons[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass sees only its own
			// click's start.
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		String copyright = ((TextView) main.findViewById(R.id.textMtkCopyright)).getText().toString();
		assertEquals(main.getString(R.string.mtk_copyright).replace("@year@", YEARS), copyright);
	}

	@Test
	public void theHelpMenuItemOpensHelp()
	{
		// The PopupMenu only supplies a real Menu object for onCreateOptionsMenu to fill.
		Menu menu = new PopupMenu(main, main.findViewById(R.id.btn_help)).getMenu();
		main.onCreateOptionsMenu(menu);
		// FEATURE_OPTIONS_PANEL routes the item through onMenuItemSelected as an options-menu pick
		// would, and true means it was handled.
		assertTrue(main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_help)));
		assertEquals(HelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void helpShowsTheVersionAndTheYears() throws Exception
	{
		Activity help = Robolectric.buildActivity(HelpActivity.class, new Intent()).setup().get();
		// The expected version is read back from the package manager instead of being hard-coded.
		String version = help.getPackageManager().getPackageInfo(help.getPackageName(), 0).versionName;
		assertEquals("Ver." + version, ((TextView) help.findViewById(R.id.textHelpVersion)).getText().toString());
		assertEquals(help.getString(R.string.copyright).replace("@year@", YEARS),
				((TextView) help.findViewById(R.id.textCopyright)).getText().toString());
	}
}
