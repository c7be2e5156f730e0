/*
 * Exercises the controls shared by all guided screens. These are the tap that skips the ready
 * wait, the speaker and vibration switches, manner mode, pausing a screen, and the choice of voice
 * files by locale. The switch tests flip a switch on one screen, pause it so the setting is
 * written to the "user_conf" preferences, then start another screen and check that it reads the
 * setting back. Because the text, sound pool and step counter are static on
 * AbstractStretchActivity, each test pauses a screen before starting the next one. That pause
 * keeps the earlier screen's timers from acting on state the next screen uses.
 */
package jp.velrodor.eye_genki2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.List;

/** The tap, the sound and vibration switches, manner mode, leaving a screen and the voices' language. */
public class ScreenControlsTest extends ScreenTestCase
{
	private final SharedPreferences conf = context.getSharedPreferences("user_conf", Context.MODE_PRIVATE);

	private static void tap(Activity screen)
	{
		long now = SystemClock.uptimeMillis();
		// Only an ACTION_UP event is sent, at (10, 10), with down time and event time both now;
		// the screens are expected to react to the up alone.
		screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	private static int icon(Activity screen, int id)
	{
		// getCreatedFromResId returns the resource the drawable was loaded from, so icons are
		// compared by resource id.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static float lastVolume(int voice)
	{
		List<ShadowSoundPool.Playback> plays = voices().getResourcePlaybacks(voice);
		// Left volume of the newest playback of that voice; get throws if the voice never played.
		return plays.get(plays.size() - 1).leftVolume;
	}

	@Test
	public void aTapDuringTheReadyWaitSkipsWhereTheScreenSays()
	{
		ActivityController<ExerciseBowel> bowel = start(ExerciseBowel.class);
		idle(1);
		tap(bowel.get());
		idle(1);
		// After the tap, Bowel shows the blow1 text but plays blow2, and the blow1 voice is never
		// heard.
		assertEquals(context.getString(R.string.bowel_blow1), text1());
		assertTrue(voices().wasResourcePlayed(R.raw.bowel_blow2));
		assertFalse(voices().wasResourcePlayed(R.raw.bowel_blow1));
		// Pausing stops Bowel so it cannot change the static text or sound pool that Chouyou uses
		// next.
		bowel.pause();

		ActivityController<StretchChouyou> chouyou = start(StretchChouyou.class);
		idle(1);
		tap(chouyou.get());
		idle(1);
		// Chouyou skips past its second ready voice straight to the count "1".
		assertEquals("1", text1());
		assertFalse(voices().wasResourcePlayed(R.raw.chouyou_en_ready2));
	}

	@Test
	public void theSoundSwitchIsSavedAndReadBackByTheNextScreen()
	{
		ActivityController<Stretch_CO> first = start(Stretch_CO.class);
		first.get().findViewById(R.id.imgSpeaker).performClick();
		assertEquals(R.drawable.sound_off, icon(first.get(), R.id.imgSpeaker));
		first.pause();
		// The switch is saved on pause as volume 0.0.
		assertEquals(0.0f, conf.getFloat("volume", -1), 0);

		Activity next = start(StretchTenchu.class).get();
		idle(1);
		assertEquals(R.drawable.sound_off, icon(next, R.id.imgSpeaker));
		// With sound off the voice is still played, at volume 0.0, rather than skipped.
		assertEquals(0.0f, lastVolume(R.raw.tenchu_ready), 0);
		next.findViewById(R.id.imgSpeaker).performClick();
		assertEquals(R.drawable.sound_on, icon(next, R.id.imgSpeaker));
		// Ten seconds reaches the tenchu_right step, whose voice must use the restored 1.0.
		idle(10);
		assertEquals(1.0f, lastVolume(R.raw.tenchu_right), 0);
	}

	@Test
	public void theVibrationSwitchIsSavedAndStopsVibration()
	{
		ActivityController<Stretch_CO> first = start(Stretch_CO.class);
		first.get().findViewById(R.id.imgVib).performClick();
		assertEquals(R.drawable.vib_off, icon(first.get(), R.id.imgVib));
		idle(10);
		assertEquals(context.getString(R.string.oc_close1), text1());
		// Ten seconds reaches the close step, and with the switch off no vibration is recorded.
		assertEquals(0, shadowOf(first.get().getSystemService(Vibrator.class)).getMilliseconds());
		first.pause();
		assertFalse(conf.getBoolean("vib", true));

		Activity next = start(StretchTenchu.class).get();
		// The saved vib=false is applied when the screen is created, before any idle.
		assertEquals(R.drawable.vib_off, icon(next, R.id.imgVib));
		next.findViewById(R.id.imgVib).performClick();
		assertEquals(R.drawable.vib_on, icon(next, R.id.imgVib));
	}

	@Test
	public void mannerModeLoadsAndPlaysNoVoiceAndKeepsTheSavedVolume()
	{
		// Vibrate ringer mode is manner mode here: the speaker shows off, a click cannot turn it
		// on, and no voice is played.
		context.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		ActivityController<Stretch_CO> screen = start(Stretch_CO.class);
		assertEquals(R.drawable.sound_off, icon(screen.get(), R.id.imgSpeaker));
		screen.get().findViewById(R.id.imgSpeaker).performClick();
		assertEquals(R.drawable.sound_off, icon(screen.get(), R.id.imgSpeaker));
		idle(600);
		assertEquals(context.getString(R.string.oc_fin1), text1());
		assertTrue(voices().getResourcePlaybacks(R.raw.co_ready).isEmpty());
		assertTrue(voices().getResourcePlaybacks(R.raw.co_fin).isEmpty());
		screen.pause();
		// Manner mode must not overwrite the user's saved volume, which stays 1.0 after pause.
		assertEquals(1.0f, conf.getFloat("volume", -1), 0);
	}

	@Test
	public void leavingAScreenStopsItSavesBothSwitchesAndClosesIt()
	{
		ActivityController<StretchKankotsu> screen = start(StretchKankotsu.class);
		screen.get().findViewById(R.id.imgSpeaker).performClick();
		screen.get().findViewById(R.id.imgVib).performClick();
		idle(1);
		screen.pause();
		assertTrue(screen.get().isFinishing());
		assertEquals(0.0f, conf.getFloat("volume", -1), 0);
		assertFalse(conf.getBoolean("vib", true));
		// senario is the static step counter; it should not change over the next 600 seconds once
		// the paused screen has stopped.
		int step = AbstractStretchActivity.senario;
		idle(600);
		assertEquals(step, AbstractStretchActivity.senario);
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void koreanDevicesGetKoreanFuuchiAndJapaneseChouyouVoices()
	{
		ActivityController<StretchFuuchi> fuuchi = start(StretchFuuchi.class);
		idle(1);
		assertTrue(voices().wasResourcePlayed(R.raw.fuuchi_ko_ready));
		fuuchi.pause();
		start(StretchChouyou.class);
		idle(1);
		assertTrue(voices().wasResourcePlayed(R.raw.chouyou_ja_ready1));
	}

	@Test
	@Config(qualifiers = "zh-rTW")
	public void chineseDevicesGetJapaneseChouyouAndFuuchiVoices()
	{
		ActivityController<StretchChouyou> chouyou = start(StretchChouyou.class);
		idle(1);
		assertTrue(voices().wasResourcePlayed(R.raw.chouyou_ja_ready1));
		chouyou.pause();
		start(StretchFuuchi.class);
		idle(1);
		assertTrue(voices().wasResourcePlayed(R.raw.fuuchi_ja_ready));
	}
}
