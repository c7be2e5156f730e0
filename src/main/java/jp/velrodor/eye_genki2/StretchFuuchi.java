/*
 * Runs a timed, voice-guided stretch sequence as a chain of messages on one static handler, where
 * each message runs the step chosen by senario and then posts the next one. The setup steps load
 * voice clips, size the drawing area and draw the first image, polling at short delays until each
 * is ready. The exercise then alternates back and front images every 7.5 seconds, shows a closing
 * screen and finishes. onResume starts the chain and onPause cancels it.
 */
package jp.velrodor.eye_genki2;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public class StretchFuuchi extends AbstractStretchActivity
{
	/**
	 * Shared by all instances, it reaches the activity only through me. Each step except the last
	 * posts exactly one WHAT message.
	 */
	private static Handler handler = new Handler()
	{
		private static final int SOUND_ID_READY = 0;
		private static final int SOUND_ID_FRONT1 = 1;
		private static final int SOUND_ID_BACK1 = 2;
		private static final int SOUND_ID_FRONT2 = 3;
		private static final int SOUND_ID_BACK2 = 4;
		private static final int SOUND_ID_FIN = 5;
		
		@Override
		public void handleMessage(Message msg)
		{
			// Dropping other queued WHAT messages keeps a single chain alive, for example when
			// onResume posts while a delayed step is still pending.
			removeMessages(WHAT);
			// Once me yields null, the chain stops without posting again.
			if(me.get() == null)
			{
				return;
			}
			int soundId;
			switch(senario)
			{
			case 0:
			{
				System.gc();
				int id;
				if(!isMannerMode)
				{
					// Only the exact locale string ko_KR selects the Korean clips; every other
					// locale gets the Japanese set.
					if(Locale.getDefault().toString().equals("ko_KR"))
					{
						id = sp.load(me.get().getApplicationContext(),R.raw.fuuchi_ko_ready, 1);
						voices.put(SOUND_ID_READY,id);
						
						id = sp.load(me.get().getApplicationContext(),R.raw.fuuchi_ko_front1, 1);
						voices.put(SOUND_ID_FRONT1,id);     
						
						id = sp.load(me.get().getApplicationContext(),R.raw.fuuchi_ko_back1, 1);
						voices.put(SOUND_ID_BACK1,id);
						
						id = sp.load(me.get().getApplicationContext(),R.raw.fuuchi_ko_front2, 1);
						voices.put(SOUND_ID_FRONT2,id);
						
						id = sp.load(me.get().getApplicationContext(),R.raw.fuuchi_ko_back2, 1);
						voices.put(SOUND_ID_BACK2,id);
						
						id = sp.load(me.get().getApplicationContext(),R.raw.fuuchi_ko_fin, 1);
						voices.put(SOUND_ID_FIN,id);
					}
					else
					{
						id = sp.load(me.get().getApplicationContext(),R.raw.fuuchi_ja_ready, 1);
						voices.put(SOUND_ID_READY,id);
						
						id = sp.load(me.get().getApplicationContext(),R.raw.fuuchi_ja_front1, 1);
						voices.put(SOUND_ID_FRONT1,id);
						
						id = sp.load(me.get().getApplicationContext(),R.raw.fuuchi_ja_back1, 1);
						voices.put(SOUND_ID_BACK1,id);
						
						id = sp.load(me.get().getApplicationContext(),R.raw.fuuchi_ja_front2, 1);
						voices.put(SOUND_ID_FRONT2,id);
						
						id = sp.load(me.get().getApplicationContext(),R.raw.fuuchi_ja_back2, 1);
						voices.put(SOUND_ID_BACK2,id);
						
						id = sp.load(me.get().getApplicationContext(),R.raw.fuuchi_ja_fin, 1);
						voices.put(SOUND_ID_FIN,id);
					}
				}
				
				senario=1;
				sendEmptyMessage(WHAT);
				break;
			}
			case 1:
			{
				// Width reads 0 until the surface is laid out, so this step re-polls every 10 ms.
				surfaceWidth = surface.getWidth();
				if(surfaceWidth == 0)
				{
					sendEmptyMessageDelayed(WHAT,10);
					return;
				}
				surfaceHeight = surface.getHeight();
				// The image is a square of the shorter side, centred on the longer axis: a 480x800
				// surface gives bmpSize 480 and margineY (800-480)/2 = 160.
				if(surfaceHeight > surfaceWidth)
				{
					bmpSize = surfaceWidth;
					margineY = (surfaceHeight - surfaceWidth) / 2;
				}
				else
				{
					bmpSize = surfaceHeight;
					margineX = (surfaceWidth - surfaceHeight) / 2;
				}
				senario=2;
				sendEmptyMessage(WHAT);
				break;
			}
			case 2:
			{
				// The step retries every 10 ms until drawBitmap succeeds, and only then stamps
				// time, so the TIME_OUT in step 3 counts from the drawn frame.
				if(!drawBitmap(R.drawable.fuuchi_ready))
				{
					sendEmptyMessageDelayed(WHAT,10);
					return;
				}
				time = System.currentTimeMillis();
				senario=3;
				sendEmptyMessage(WHAT);
				break;
			}
			case 3:
			{
				isTaped = false;
				if(!isMannerMode)
				{
					// If the ready clip is still unplayable after TIME_OUT, the step moves to 4
					// without playing it.
					if(System.currentTimeMillis() - time > TIME_OUT)
					{
						senario=4;
						sendEmptyMessage(WHAT);
						return;
					}
					soundId = voices.get(SOUND_ID_READY);

					// a silent play returns 0 while the sound is still loading
					if(sp.play(soundId, 0.0f, 0.0f, 1, 0, 1.0f) == 0)
					{
						sendEmptyMessageDelayed(WHAT,10);
						return;
					}
					if(!isMannerMode)
					{
						// The successful silent probe above has already started a muted stream;
						// this second play is the audible one.
						playingStreamId = sp.play(soundId, volumeValue, volumeValue, 1, 0, 1.0f);
					}
				}
				imgSkip.setVisibility(View.VISIBLE);
				waitTapTime = System.currentTimeMillis();
				senario = 4;
				sendEmptyMessage(WHAT);
				break;
			}
			case 4:
			{
				surface.setBackgroundColor(0xffffff);
				showText(R.string.fuuchi_ready1,R.string.fuuchi_ready2,R.string.fuuchi_ready3,R.string.fuuchi_ready4);
				imgSkip.setVisibility(View.VISIBLE);
				senario = 5;
				waitTapTime = System.currentTimeMillis();
				isTaped = false;
				sendEmptyMessage(WHAT);
				break;
			}
			case 5:
			{
				// Moves on after a tap or once 6000 ms have passed since waitTapTime, and polls
				// every 20 ms in the meantime.
				if(isTaped)
				{
					senario=6;
					sendEmptyMessage(WHAT);
					imgSkip.setVisibility(View.INVISIBLE);
				}
				else
				{
					if(System.currentTimeMillis() - waitTapTime >= 1000 * 6)
					{
						senario=6;
						sendEmptyMessage(WHAT);
						imgSkip.setVisibility(View.INVISIBLE);
					}
					else
					{
						sendEmptyMessageDelayed(WHAT,20);
					}
				}
				break;
			}
			case 6:
			{
				System.gc();
				showText(R.string.fuuchi_back1,R.string.fuuchi_back2,R.string.fuuchi_back3,R.string.fuuchi_back4);
				// Each exercise step waits 7 * 1000 + 500 = 7500 ms. Steps 6 to 13 alternate back
				// and front, four of each, and after the first pair they reuse the BACK2 and
				// FRONT2 voices.
				actStretch(R.drawable.fuuchi_back, SOUND_ID_BACK1);
				senario=7;
				sendEmptyMessageDelayed(WHAT,1000 * 7 + 500);
				break;
			}
			case 7:
			{
				System.gc();
				showText(R.string.fuuchi_front1,R.string.fuuchi_front2,R.string.fuuchi_front3,R.string.fuuchi_front4);
				actStretch(R.drawable.fuuchi_front, SOUND_ID_FRONT1);
				senario=8;
				sendEmptyMessageDelayed(WHAT,1000 * 7 + 500);
				break;
			}
			case 8:
			{
				System.gc();
				showText(R.string.fuuchi_back1,R.string.fuuchi_back2,R.string.fuuchi_back3,R.string.fuuchi_back4);
				actStretch(R.drawable.fuuchi_back, SOUND_ID_BACK2);
				senario=9;
				sendEmptyMessageDelayed(WHAT,1000 * 7 + 500);
				break;
			}
			case 9:
			{
				System.gc();
				showText(R.string.fuuchi_front1,R.string.fuuchi_front2,R.string.fuuchi_front3,R.string.fuuchi_front4);
				actStretch(R.drawable.fuuchi_front, SOUND_ID_FRONT2);
				senario=10;
				sendEmptyMessageDelayed(WHAT,1000 * 7 + 500);
				break;
			}
			case 10:
			{
				System.gc();
				showText(R.string.fuuchi_back1,R.string.fuuchi_back2,R.string.fuuchi_back3,R.string.fuuchi_back4);
				actStretch(R.drawable.fuuchi_back, SOUND_ID_BACK2);
				senario=11;
				sendEmptyMessageDelayed(WHAT,1000 * 7 + 500);
				break;
			}
			case 11:
			{
				System.gc();
				showText(R.string.fuuchi_front1,R.string.fuuchi_front2,R.string.fuuchi_front3,R.string.fuuchi_front4);
				actStretch(R.drawable.fuuchi_front, SOUND_ID_FRONT2);
				senario=12;
				sendEmptyMessageDelayed(WHAT,1000 * 7 + 500);
				break;
			}
			case 12:
			{
				System.gc();
				showText(R.string.fuuchi_back1,R.string.fuuchi_back2,R.string.fuuchi_back3,R.string.fuuchi_back4);
				actStretch(R.drawable.fuuchi_back, SOUND_ID_BACK2);
				senario=13;
				sendEmptyMessageDelayed(WHAT,1000 * 7 + 500);
				break;
			}
			case 13:
			{
				System.gc();
				showText(R.string.fuuchi_front1,R.string.fuuchi_front2,R.string.fuuchi_front3,R.string.fuuchi_front4);
				actStretch(R.drawable.fuuchi_front, SOUND_ID_FRONT2);
				// After the last front step the sequence jumps to 99, not 14.
				senario=99;
				sendEmptyMessageDelayed(WHAT,1000 * 7 + 500);
				break;
			}

			case 99:
			{
				System.gc();
				showText(R.string.fuuchi_fin1,R.string.fuuchi_fin2,R.string.fuuchi_fin3,R.string.fuuchi_fin4);
				actStretch(R.drawable.fuuchi_fin, SOUND_ID_FIN);
				senario = 100;
				// The closing screen stays for 60 seconds when isConnected is true and 5 seconds
				// otherwise, then step 100 finishes the activity.
				if(me.get().isConnected())
				{
					sendEmptyMessageDelayed(WHAT,60000);
				}
				else
				{
					sendEmptyMessageDelayed(WHAT,5000);
				}
				break;
			}
			case 100:
			{
				me.get().finish();
				break;
			}
			}
		
		}
	};
	
	@Override
	protected void onResume()
	{
		
		super.onResume();
		text4.setVisibility(TextView.GONE);
		// Posting WHAT continues the chain from whatever step senario currently holds.
		handler.sendEmptyMessage(WHAT);
	}

	@Override
	protected void onPause() 
	{
		// Pending steps are cancelled while paused; senario is left unchanged, so onResume resumes
		// at that step.
		handler.removeMessages(WHAT);
		super.onPause();
	}
}
