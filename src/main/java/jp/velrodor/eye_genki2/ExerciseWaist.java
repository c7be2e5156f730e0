/*
 * Drives a second stretch routine with the same single-Handler step machine, where senario selects
 * the step and each step posts the next WHAT message. After loading voices, sizing the square area
 * and the ready and tap-wait screens, it alternates timed left and right poses with center poses,
 * looping through cases 30 to 60 under switchCount before the finish screen closes the activity.
 * onResume and onPause start and stop the chain without resetting senario.
 */
package jp.velrodor.eye_genki2;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

public class ExerciseWaist extends AbstractStretchActivity
{
	/**
	 * Static like its fields, so progress survives between instances and the current activity is
	 * reached only through me.get().
	 */
	@SuppressLint("HandlerLeak")
	private static Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			removeMessages(WHAT);
			if (me.get() == null)
			{
				return;
			}
			Log.d("senario", "senario * " + senario);
			switch (senario)
			{
			case 0:
				// Reset here so that each fresh run loops through case 50 the same number of
				// times.
				switchCount = 0;
				System.gc();
				if (!isMannerMode)
				{
					voices.put(SOUND_ID_READY, sp.load(me.get().getApplicationContext(), R.raw.koshi_ready, 1));
					voices.put(SOUND_ID_RIGHT1, sp.load(me.get().getApplicationContext(), R.raw.koshi_right1, 1));
					voices.put(SOUND_ID_CENTER1, sp.load(me.get().getApplicationContext(), R.raw.koshi_center1, 1));
					voices.put(SOUND_ID_LEFT2, sp.load(me.get().getApplicationContext(), R.raw.koshi_left2, 1));
					voices.put(SOUND_ID_CENTER2, sp.load(me.get().getApplicationContext(), R.raw.koshi_center2, 1));
					voices.put(SOUND_ID_RIGHT2, sp.load(me.get().getApplicationContext(), R.raw.koshi_right2, 1));
					voices.put(SOUND_ID_FIN, sp.load(me.get().getApplicationContext(), R.raw.koshi_fin, 1));
				}
				senario = 1;
				sendEmptyMessage(WHAT);
				break;
			case 1:
				// Retries every 10 ms until layout gives the surface a width.
				surfaceWidth = surface.getWidth();
				if (surfaceWidth == 0)
				{
					this.sendEmptyMessageDelayed(WHAT, 10);
					break;
				}
				surfaceHeight = surface.getHeight();
				// The square side is the shorter dimension, and the leftover space on the longer
				// side is split evenly as a margin.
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
				if (!drawBitmap(R.drawable.koshi_ready))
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
					// Gives up on the ready voice once TIME_OUT has passed since the ready image
					// was drawn, and goes on silently.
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
				imgSkip.setVisibility(View.VISIBLE);
				waitTapTime = System.currentTimeMillis();
				senario = 4;
				sendEmptyMessage(WHAT);
				break;
			case 4:
				surface.setBackgroundColor(0xFFFFFF);
				showText(R.string.koshi_ready1, R.string.koshi_ready2, R.string._null, R.string._null);
				// Waits, polling every 50 ms, until a tap or 5000 ms after waitTapTime.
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
				// Each step sets its own total length (5000, 4000, 4500 or 3500 ms) and subtracts
				// the time spent drawing it, so the pacing holds even when drawing is slow.
				timeMillis = System.currentTimeMillis();
				System.gc();
				showText(R.string.koshi_right1, R.string.koshi_right2, R.string.koshi_right3, R.string._null);
				actStretch(R.drawable.koshi_right, SOUND_ID_RIGHT1);
				senario = 20;
				this.sendEmptyMessageDelayed(WHAT, 5000 - (System.currentTimeMillis() - timeMillis));
				break;
			case 20:
				timeMillis = System.currentTimeMillis();
				System.gc();
				showText(R.string.koshi_center1, R.string.koshi_center2, R.string._null, R.string._null);
				// The center pose reuses the ready image.
				actStretch(R.drawable.koshi_ready, SOUND_ID_CENTER1);
				senario = 30;
				this.sendEmptyMessageDelayed(WHAT, 4000 - (System.currentTimeMillis() - timeMillis));
				break;
			case 30:
				timeMillis = System.currentTimeMillis();
				System.gc();
				showText(R.string.koshi_left1, R.string.koshi_left2, R.string.koshi_left3, R.string._null);
				actStretch(R.drawable.koshi_left, SOUND_ID_LEFT2);
				senario = 40;
				this.sendEmptyMessageDelayed(WHAT, 4500 - (System.currentTimeMillis() - timeMillis));
				break;
			case 40:
				timeMillis = System.currentTimeMillis();
				System.gc();
				showText(R.string.koshi_center1, R.string.koshi_center2, R.string._null, R.string._null);
				actStretch(R.drawable.koshi_ready, SOUND_ID_CENTER2);
				senario = 50;
				this.sendEmptyMessageDelayed(WHAT, 3500 - (System.currentTimeMillis() - timeMillis));
				break;
			case 50:
				// The counter goes 1, 2 and 3 on the first three visits, each running a right
				// pose, and it exits on the fourth. With the opening pose at case 10, that makes
				// four right poses and four left poses at case 30.
				if (++switchCount > 3)
				{
					senario = 990;
					sendEmptyMessage(WHAT);
					break;
				}
				timeMillis = System.currentTimeMillis();
				System.gc();
				showText(R.string.koshi_right1, R.string.koshi_right2, R.string.koshi_right3, R.string._null);
				actStretch(R.drawable.koshi_right, SOUND_ID_RIGHT2);
				senario = 60;
				this.sendEmptyMessageDelayed(WHAT, 4500 - (System.currentTimeMillis() - timeMillis));
				break;
			case 60:
				timeMillis = System.currentTimeMillis();
				System.gc();
				showText(R.string.koshi_center1, R.string.koshi_center2, R.string._null, R.string._null);
				actStretch(R.drawable.koshi_ready, SOUND_ID_CENTER2);
				// back to the left stretch for the next round
				senario = 30;
				this.sendEmptyMessageDelayed(WHAT, 3500 - (System.currentTimeMillis() - timeMillis));
				break;
			case 990:
				System.gc();
				showText(R.string.koshi_fin1, R.string.koshi_fin2, R.string.koshi_fin3, R.string._null);
				actStretch(R.drawable.koshi_fin, SOUND_ID_FIN);
				senario = 1000;
				// Holds the finish screen for 60 s when connected and for 6 s otherwise, and then
				// case 1000 finishes the activity.
				if (me.get().isConnected())
				{
					this.sendEmptyMessageDelayed(WHAT, 60000);
				}
				else
				{
					this.sendEmptyMessageDelayed(WHAT, 6000);
				}
				break;
			case 1000:
				me.get().finish();
				break;
			}
		}

		// These keys are numbered differently from the other routine's and index only this
		// routine's clips in voices.
		private static final int SOUND_ID_READY = 0;
		private static final int SOUND_ID_RIGHT1 = 1;
		private static final int SOUND_ID_CENTER1 = 2;
		private static final int SOUND_ID_LEFT2 = 3;
		private static final int SOUND_ID_CENTER2 = 4;
		private static final int SOUND_ID_RIGHT2 = 5;
		private static final int SOUND_ID_FIN = 6;

		// Counts visits to case 50 and is reset only in case 0.
		private int switchCount;
	};

	@Override
	protected void onResume()
	{
		super.onResume();
		text4.setVisibility(View.GONE);
		// Posts at once, so the step stored in senario runs immediately.
		handler.sendEmptyMessage(WHAT);
	}

	@Override
	protected void onPause()
	{
		// Cancels the pending step and leaves senario set for the next onResume.
		handler.removeMessages(WHAT);
		super.onPause();
	}
}
