/*
 * Runs a guided stretch as a step machine: one static Handler reads the inherited senario on each
 * WHAT message, does that step, sets the next senario and posts WHAT again, at once or after a
 * delay. The steps load voice clips, size a square drawing area, show the ready screen, wait for a
 * tap or five seconds, run timed right, center and left poses, and end on the finish screens
 * before closing the activity. onResume restarts the chain at whatever senario holds, and onPause
 * drops the pending message.
 */
package jp.velrodor.eye_genki2;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.View;

public class ExerciseShiko extends AbstractStretchActivity
{
	/**
	 * Declared in a static context, so every field it touches is static and shared; it reaches the
	 * current screen only through me.get().
	 */
	@SuppressLint("HandlerLeak")
	private static Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Keeps at most one step pending, even when onResume posts while a delayed step is
			// still queued.
			removeMessages(WHAT);
			if (me.get() == null)
			{
				return;
			}
			
			switch (senario)
			{
			case 0:
				// Reset here so that case 990 sends a fresh run through steps 50 to 80 exactly
				// twice.
				switchCount = 0;
				System.gc();
				// In manner mode no clips are loaded and case 3 skips the ready voice; each load
				// result is stored in voices under a SOUND_ID key.
				if (!isMannerMode)
				{
					voices.put(SOUND_ID_READY, sp.load(me.get().getApplicationContext(), R.raw.shiko_ready, 1));
					voices.put(SOUND_ID_RIGHT1, sp.load(me.get().getApplicationContext(), R.raw.shiko_right1, 1));
					voices.put(SOUND_ID_RIGHT2, sp.load(me.get().getApplicationContext(), R.raw.shiko_right2, 1));
					voices.put(SOUND_ID_CENTER1, sp.load(me.get().getApplicationContext(), R.raw.shiko_center1, 1));
					voices.put(SOUND_ID_CENTER2, sp.load(me.get().getApplicationContext(), R.raw.shiko_center2, 1));
					voices.put(SOUND_ID_LEFT1, sp.load(me.get().getApplicationContext(), R.raw.shiko_left1, 1));
					voices.put(SOUND_ID_LEFT2, sp.load(me.get().getApplicationContext(), R.raw.shiko_left2, 1));
					voices.put(SOUND_ID_FIN, sp.load(me.get().getApplicationContext(), R.raw.shiko_fin, 1));
				}
				senario = 1;
				sendEmptyMessage(WHAT);
				break;
			case 1:
				// A width of 0 means layout has not happened yet, so this step retries every 10
				// ms.
				surfaceWidth = surface.getWidth();
				if (surfaceWidth == 0)
				{
					this.sendEmptyMessageDelayed(WHAT, 10);
					break;
				}
				surfaceHeight = surface.getHeight();
				// Fits the largest square and centers it on the longer side: a 720x1280 surface
				// gives bmpSize 720 and margineY (1280 - 720) / 2 = 280.
				if (surfaceHeight > surfaceWidth)
				{
					bmpSize = surfaceWidth;
					margineY = (surfaceHeight - surfaceWidth) / 2;
				}
				else
				{
					bmpSize = surfaceHeight;
					margineX = (surfaceWidth - surfaceHeight) / 2;
				}
				senario = 2;
				sendEmptyMessage(WHAT);
				break;
			case 2:
				// The time of the first successful draw starts the TIME_OUT window that case 3
				// checks.
				if (!drawBitmap(R.drawable.shiko_ready))
				{
					this.sendEmptyMessageDelayed(WHAT, 10);
					break;
				}
				time = System.currentTimeMillis();
				senario = 3;
				sendEmptyMessage(WHAT);
				break;
			case 3:
				isTaped = false;
				if (!isMannerMode)
				{
					// If the ready clip is still not playable TIME_OUT after the ready screen
					// appeared, the voice is dropped and the tap wait starts without it.
					if (System.currentTimeMillis() - time > TIME_OUT)
					{
						imgSkip.setVisibility(View.VISIBLE);
						waitTapTime = System.currentTimeMillis();
						senario = 4;
						sendEmptyMessage(WHAT);
						break;
					}
					int soundId = voices.get(SOUND_ID_READY);
					// a silent play fails until the sound has finished loading
					if (sp.play(soundId, 0f, 0f, 1, 0, 1f) == 0)
					{
						this.sendEmptyMessageDelayed(WHAT, 10);
						break;
					}
					if (!isMannerMode)
					{
						playingStreamId = sp.play(soundId, volumeValue, volumeValue, 1, 0, 1f);
					}
				}
				// The five-second tap wait is timed from here.
				imgSkip.setVisibility(View.VISIBLE);
				waitTapTime = System.currentTimeMillis();
				senario = 4;
				sendEmptyMessage(WHAT);
				break;
			case 4:
				surface.setBackgroundColor(0xFFFFFF);
				showText(R.string.shiko_ready1, R.string.shiko_ready2, R.string.shiko_ready3, R.string._null);
				// Polls every 50 ms until isTaped becomes true or 5000 ms have passed since
				// waitTapTime.
				if (!isTaped && (System.currentTimeMillis() - waitTapTime) < 5000)
				{
					this.sendEmptyMessageDelayed(WHAT, 50);
					break;
				}
				senario = 10;
				imgSkip.setVisibility(View.INVISIBLE);
				sendEmptyMessage(WHAT);
				break;
			case 10:
				// Each pose step subtracts its own work time from the delay so that steps start
				// 5000 ms apart: if the drawing took 120 ms, the next step is posted after 4880
				// ms.
				timeMillis = System.currentTimeMillis();
				System.gc();
				showText(R.string.shiko_right1, R.string.shiko_right2, R.string._null, R.string._null);
				actStretch(R.drawable.shiko_right, SOUND_ID_RIGHT1);
				senario = 20;
				this.sendEmptyMessageDelayed(WHAT, 5000 - (System.currentTimeMillis() - timeMillis));
				break;
			case 20:
				timeMillis = System.currentTimeMillis();
				System.gc();
				showText(R.string.shiko_center1, R.string.shiko_center2, R.string._null, R.string._null);
				actStretch(R.drawable.shiko_center, SOUND_ID_CENTER1);
				senario = 30;
				this.sendEmptyMessageDelayed(WHAT, 5000 - (System.currentTimeMillis() - timeMillis));
				break;
			case 30:
				timeMillis = System.currentTimeMillis();
				System.gc();
				showText(R.string.shiko_left1, R.string.shiko_left2, R.string._null, R.string._null);
				actStretch(R.drawable.shiko_left, SOUND_ID_LEFT1);
				senario = 40;
				this.sendEmptyMessageDelayed(WHAT, 5000 - (System.currentTimeMillis() - timeMillis));
				break;
			case 40:
				timeMillis = System.currentTimeMillis();
				System.gc();
				showText(R.string.shiko_center1, R.string.shiko_center2, R.string._null, R.string._null);
				actStretch(R.drawable.shiko_center, SOUND_ID_CENTER2);
				senario = 50;
				this.sendEmptyMessageDelayed(WHAT, 5000 - (System.currentTimeMillis() - timeMillis));
				break;
			case 50:
				timeMillis = System.currentTimeMillis();
				System.gc();
				showText(R.string.shiko_right1, R.string.shiko_right2, R.string._null, R.string._null);
				actStretch(R.drawable.shiko_right, SOUND_ID_RIGHT2);
				senario = 60;
				this.sendEmptyMessageDelayed(WHAT, 5000 - (System.currentTimeMillis() - timeMillis));
				break;
			case 60:
				timeMillis = System.currentTimeMillis();
				System.gc();
				showText(R.string.shiko_center1, R.string.shiko_center2, R.string._null, R.string._null);
				actStretch(R.drawable.shiko_center, SOUND_ID_CENTER2);
				senario = 70;
				this.sendEmptyMessageDelayed(WHAT, 5000 - (System.currentTimeMillis() - timeMillis));
				break;
			case 70:
				timeMillis = System.currentTimeMillis();
				System.gc();
				showText(R.string.shiko_left1, R.string.shiko_left2, R.string._null, R.string._null);
				actStretch(R.drawable.shiko_left, SOUND_ID_LEFT2);
				senario = 80;
				this.sendEmptyMessageDelayed(WHAT, 5000 - (System.currentTimeMillis() - timeMillis));
				break;
			case 80:
				timeMillis = System.currentTimeMillis();
				System.gc();
				showText(R.string.shiko_center1, R.string.shiko_center2, R.string._null, R.string._null);
				actStretch(R.drawable.shiko_center, SOUND_ID_CENTER2);
				senario = 990;
				this.sendEmptyMessageDelayed(WHAT, 5000 - (System.currentTimeMillis() - timeMillis));
				break;
			case 990:
				// repeat the second right/left round once more before finishing
				if (++switchCount < 2)
				{
					senario = 50;
					sendEmptyMessage(WHAT);
					break;
				}
				// On the second pass the finish pose shows, and case 991 draws the second finish
				// image 2000 ms later.
				System.gc();
				showText(R.string.shiko_fin1, R.string.shiko_fin2, R.string._null, R.string._null);
				actStretch(R.drawable.shiko_fin, SOUND_ID_FIN);
				senario = 991;
				this.sendEmptyMessageDelayed(WHAT, 2000);
				break;
			case 991:
				System.gc();
				drawBitmap(R.drawable.shiko_fin2);
				senario = 1000;
				// The last screen stays up for 60 s when isConnected() is true and for 4 s
				// otherwise, and then case 1000 ends the activity.
				if (me.get().isConnected())
				{
					this.sendEmptyMessageDelayed(WHAT, 60000);
				}
				else
				{
					this.sendEmptyMessageDelayed(WHAT, 4000);
				}
				break;
			case 1000:
				me.get().finish();
				break;
			}
		}

		// These are keys into voices, not SoundPool ids; the value stored under each key is what
		// sp.play receives.
		private static final int SOUND_ID_READY = 0;
		private static final int SOUND_ID_RIGHT1 = 1;
		private static final int SOUND_ID_RIGHT2 = 2;
		private static final int SOUND_ID_CENTER1 = 3;
		private static final int SOUND_ID_CENTER2 = 4;
		private static final int SOUND_ID_LEFT1 = 5;
		private static final int SOUND_ID_LEFT2 = 6;
		private static final int SOUND_ID_FIN = 7;

		// Counts passes through case 990 and is reset only in case 0.
		private int switchCount;
	};

	@Override
	protected void onResume()
	{
		super.onResume();
		text4.setVisibility(View.GONE);
		// Runs the step stored in senario now, even if onPause cancelled a longer delay before it.
		handler.sendEmptyMessage(WHAT);
	}

	@Override
	protected void onPause()
	{
		// Nothing runs while the activity is paused, and senario keeps the next step for onResume.
		handler.removeMessages(WHAT);
		super.onPause();
	}
}
