/*
 * Drives each guided screen from its start to its finish on the looper's simulated clock, and
 * checks what it shows and plays at both ends. The shared runs helper starts a screen through
 * ScreenTestCase and advances one second to read the opening text, skip icon, drawn picture and
 * voice. It then advances 600 seconds and expects the closing text, picture and voice, a 100 ms
 * vibration and the activity finishing. Each test passes its own resource ids, and some also check
 * a voice from the middle of the sequence, since wasResourcePlayed searches every playback
 * recorded so far.
 */
package jp.velrodor.eye_genki2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Vibrator;
import android.view.View;

import org.junit.Test;

/** Each screen from its start: ready picture, voice, text and skip icon, then its steps to the finish. */
public class GuidedScreensTest extends ScreenTestCase
{
	/**
	 * The ready ids are expected one second after start and the finish ids after a further 600
	 * seconds; skippable chooses whether the skip icon must be VISIBLE or INVISIBLE.
	 */
	private void runs(Class<? extends AbstractStretchActivity> screen, boolean skippable, int readyText, int readyPicture,
			int readyVoice, int finishText, int finishPicture, int finishVoice)
	{
		Activity activity = start(screen).get();
		// One second lets the screen's first queued step run before the opening state is read.
		idle(1);
		assertEquals(context.getString(readyText), text1());
		// imgSkip is a static field, so it reflects the screen created last.
		assertEquals(skippable ? View.VISIBLE : View.INVISIBLE, AbstractStretchActivity.imgSkip.getVisibility());
		assertDrawn(readyPicture);
		assertTrue(voices().wasResourcePlayed(readyVoice));

		// 600 seconds must cover the longest sequence, or every finish assertion below fails.
		idle(600);
		assertEquals(context.getString(finishText), text1());
		assertDrawn(finishPicture);
		assertTrue(voices().wasResourcePlayed(finishVoice));
		// 100 ms is expected because the @Before in ScreenTestCase saves vibration as on.
		assertEquals(100, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
		// isFinishing shows the screen closed itself at its end, with no back press or pause from
		// the test.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void closeAndOpen()
	{
		runs(Stretch_CO.class, true, R.string.oc_ready1, R.drawable.co_ready, R.raw.co_ready, R.string.oc_fin1,
				R.drawable.co_fin, R.raw.co_fin);
	}

	@Test
	public void tenchu()
	{
		runs(StretchTenchu.class, true, R.string.tenchu_ready1, R.drawable.tenchu_ready, R.raw.tenchu_ready,
				R.string.tenchu_fin1, R.drawable.tenchu_fin, R.raw.tenchu_fin);
	}

	@Test
	public void kankotsu()
	{
		runs(StretchKankotsu.class, true, R.string.kankotsu_ready1, R.drawable.kankotsu_ready, R.raw.kankotsu_ready,
				R.string.kankotsu_fin1, R.drawable.kankotsu_fin, R.raw.kankotsu_fin);
	}

	@Test
	public void nearsighted()
	{
		runs(StretchKinshi.class, true, R.string.enkin_ready1, R.drawable.enkin_ready, R.raw.enkin_ready,
				R.string.enkin_fin1, R.drawable.enkin_fin, R.raw.enkin_fin);
		// Kinshi shares all its ready and finish resources with Enshi, so this step voice is what
		// tells the two screens apart.
		assertTrue(voices().wasResourcePlayed(R.raw.enkin_kinshi_near2));
	}

	@Test
	public void farsighted()
	{
		runs(StretchEnshi.class, true, R.string.enkin_ready1, R.drawable.enkin_ready, R.raw.enkin_ready,
				R.string.enkin_fin1, R.drawable.enkin_fin, R.raw.enkin_fin);
		assertTrue(voices().wasResourcePlayed(R.raw.enkin_enshi_near2));
	}

	@Test
	public void shikanStartsWithItsFirstStep()
	{
		// Shikan opens straight on its first step's text, picture and voice, and its skip icon is
		// expected to be hidden.
		runs(StretchShikan.class, false, R.string.shikan_up1, R.drawable.shikan_up1, R.raw.shikan_up1,
				R.string.shikan_fin1, R.drawable.shikan_fin, R.raw.shikan_fin);
	}

	@Test
	public void fuuchi()
	{
		// Under the default test locale Fuuchi plays its _ja voices while Chouyou plays _en ones;
		// ScreenControlsTest covers the Korean and Chinese choices.
		runs(StretchFuuchi.class, true, R.string.fuuchi_ready1, R.drawable.fuuchi_ready, R.raw.fuuchi_ja_ready,
				R.string.fuuchi_fin1, R.drawable.fuuchi_fin, R.raw.fuuchi_ja_fin);
	}

	@Test
	public void chouyou()
	{
		runs(StretchChouyou.class, true, R.string.chouyou_left_ready1, R.drawable.chouyou_left1,
				R.raw.chouyou_en_ready1, R.string.chouyou_fin1, R.drawable.chouyou_fin, R.raw.chouyou_en_fin);
		assertTrue(voices().wasResourcePlayed(R.raw.chouyou_en_10));
	}

	@Test
	public void waist()
	{
		runs(ExerciseWaist.class, true, R.string.koshi_ready1, R.drawable.koshi_ready, R.raw.koshi_ready,
				R.string.koshi_fin1, R.drawable.koshi_fin, R.raw.koshi_fin);
	}

	@Test
	public void shikoEndsOnItsClosingPicture()
	{
		// The last picture drawn is shiko_fin2, not shiko_fin.
		runs(ExerciseShiko.class, true, R.string.shiko_ready1, R.drawable.shiko_ready, R.raw.shiko_ready,
				R.string.shiko_fin1, R.drawable.shiko_fin2, R.raw.shiko_fin);
	}

	@Test
	public void upperArm()
	{
		// The ready state already draws the first right-side picture rather than a separate ready
		// picture.
		runs(ExerciseNinoude.class, true, R.string.ninoude_ready1, R.drawable.ninoude_right1, R.raw.ninoude_ready,
				R.string.ninoude_fin1, R.drawable.ninoude_fin, R.raw.ninoude_fin);
		assertTrue(voices().wasResourcePlayed(R.raw.ninoude_10));
	}

	@Test
	public void bowel()
	{
		runs(ExerciseBowel.class, true, R.string.bowel_ready1, R.drawable.bowel_ready, R.raw.bowel_ready,
				R.string.bowel_fin1, R.drawable.bowel_fin, R.raw.bowel_fin);
		// This step voice is heard on an unskipped run; ScreenControlsTest expects it to be absent
		// after a tap.
		assertTrue(voices().wasResourcePlayed(R.raw.bowel_blow1));
	}
}
