/*
 * Base for guided-screen tests. It installs ShadowDrawingSurfaceView so frames can be drawn and
 * inspected, and resets the saved switches before each test. Its helpers read static fields of
 * AbstractStretchActivity, so they always reflect the screen created most recently.
 */
package jp.velrodor.eye_genki2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;

import java.time.Duration;

/** Starts guided screens as the menu does and lets their sequences run on the looper's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDrawingSurfaceView.class)
public abstract class ScreenTestCase
{
	protected final Context context = RuntimeEnvironment.getApplication();

	/** The switches are static, so each test starts from saved settings: sound and vibration on. */
	@Before
	public void saveSoundAndVibrationOn()
	{
		// commit writes synchronously, so the values are stored before a test starts any screen.
		context.getSharedPreferences("user_conf", Context.MODE_PRIVATE).edit().putFloat("volume", 1.0f)
				.putBoolean("vib", true).commit();
	}

	protected static <T extends AbstractStretchActivity> ActivityController<T> start(Class<T> screen)
	{
		// setup takes the screen through create, start and resume, so its sequence begins queuing
		// steps.
		return Robolectric.buildActivity(screen).setup();
	}

	protected static void idle(int seconds)
	{
		// idleFor moves the main looper's clock forward and runs every task that falls due in that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	protected String text1()
	{
		return AbstractStretchActivity.text1.getText().toString();
	}

	protected static ShadowSoundPool voices()
	{
		return shadowOf(AbstractStretchActivity.sp);
	}

	protected void assertDrawn(int picture)
	{
		// The canvas shadow's description lists the bitmaps drawn on it; the trailing space keeps
		// shiko_fin from matching a frame that drew shiko_fin2.
		String drawn = shadowOf(ShadowDrawingSurfaceView.lastFrame).getDescription();
		assertTrue(drawn, drawn.contains("drawable/" + context.getResources().getResourceEntryName(picture) + " "));
	}
}
