/*
 * Runs one guided stretch as a timed step machine. A single static Handler reads the inherited
 * senario value on each message, does one step, sets the next value and posts itself again. The
 * steps load voice clips, size the drawing area, show the starting pose and wait for a tap or a
 * timeout. They then count ten two-frame repetitions on the left, switch sides, count ten on the
 * right, and repeat both sides once more before a closing screen and finish. onResume starts or
 * continues the chain, and onPause removes pending messages so the sequence freezes at its current
 * step.
 */
package jp.velrodor.eye_genki2;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.Locale;

public class StretchChouyou extends AbstractStretchActivity
{
	/**
	 * The handler is static, so its own fields, loopCount and switchCount, outlive any single
	 * activity instance. switchCount is cleared only in step 0, and loopCount is reset at the
	 * start of each side's count.
	 */
	private static Handler handler = new Handler()
	{

		// Keys into the inherited voices map: 1 to 10 are the spoken counts, and the others cue
		// readiness, the side switch and the finish.
		private static final int SOUND_ID_LEFT_READY1 = 11;
		private static final int SOUND_ID_LEFT_READY2 = 12;

		private static final int SOUND_ID_SWITCH = 13;
		private static final int SOUND_ID_FIN = 14;
		private static final int SOUND_ID_01 = 1;
		private static final int SOUND_ID_02 = 2;
		private static final int SOUND_ID_03 = 3;
		private static final int SOUND_ID_04 = 4;
		private static final int SOUND_ID_05 = 5;
		private static final int SOUND_ID_06 = 6;
		private static final int SOUND_ID_07 = 7;
		private static final int SOUND_ID_08 = 8;
		private static final int SOUND_ID_09 = 9;
		private static final int SOUND_ID_10 = 10;

		private int loopCount;
		// countIDs[loopCount - 1] picks the voice for the current count, so loopCount must stay
		// within 1..10 whenever steps 11 and 22 run.
		private int[] countIDs = { SOUND_ID_01, SOUND_ID_02, SOUND_ID_03, SOUND_ID_04, SOUND_ID_05, SOUND_ID_06, SOUND_ID_07, SOUND_ID_08, SOUND_ID_09, SOUND_ID_10 };
		// Length in milliseconds of each half-repetition; each count takes two of these, one per
		// pose frame.
		private static final long INTERVEL = 750;
		private int switchCount;

		public void handleMessage(Message msg)
		{
			// Clears any other pending step first, so a duplicate send (for example from onResume
			// while a delayed step is queued) cannot start a second parallel chain.
			removeMessages(WHAT);

			// Stops the chain once the activity reference is empty; no further message is posted.
			if (me.get() == null)
			{
				return;
			}

			switch (senario)
			{
				case 0:
					// Step 0 resets the round counter. Unless manner mode is on, it also loads the
					// clip set into the sound pool and records each returned pool id under its
					// key.
					this.switchCount = 0;

					System.gc();

					if (!isMannerMode)
					{
						String lang = Locale.getDefault().toString();

						// The ja_JP and ko_KR locales, and any locale starting with zh, get the ja
						// clip set; every other locale gets the en set.
						if (lang.equals("ja_JP") || lang.equals("ko_KR") || lang.substring(0, 2).equals("zh"))
						{
							// 準備　1
							int readyId1 = sp.load(me.get().getApplicationContext(),
									R.raw.chouyou_ja_ready1, 1);
							voices.put(SOUND_ID_LEFT_READY1, readyId1);

							// 準備　2
							int readyId2 = sp.load(me.get().getApplicationContext(),
									R.raw.chouyou_ja_ready2, 1);
							voices.put(SOUND_ID_LEFT_READY2, readyId2);

							int id01 = sp.load(me.get().getApplicationContext(), R.raw.chouyou_ja_01, 1);
							voices.put(SOUND_ID_01, id01);
							int id02 = sp.load(me.get().getApplicationContext(), R.raw.chouyou_ja_02, 1);
							voices.put(SOUND_ID_02, id02);
							int id03 = sp.load(me.get().getApplicationContext(), R.raw.chouyou_ja_03, 1);
							voices.put(SOUND_ID_03, id03);
							int id04 = sp.load(me.get().getApplicationContext(), R.raw.chouyou_ja_04, 1);
							voices.put(SOUND_ID_04, id04);
							int id05 = sp.load(me.get().getApplicationContext(), R.raw.chouyou_ja_05, 1);
							voices.put(SOUND_ID_05, id05);
							int id06 = sp.load(me.get().getApplicationContext(), R.raw.chouyou_ja_06, 1);
							voices.put(SOUND_ID_06, id06);
							int id07 = sp.load(me.get().getApplicationContext(), R.raw.chouyou_ja_07, 1);
							voices.put(SOUND_ID_07, id07);
							int id08 = sp.load(me.get().getApplicationContext(), R.raw.chouyou_ja_08, 1);
							voices.put(SOUND_ID_08, id08);
							int id09 = sp.load(me.get().getApplicationContext(), R.raw.chouyou_ja_09, 1);
							voices.put(SOUND_ID_09, id09);
							int id10 = sp.load(me.get().getApplicationContext(), R.raw.chouyou_ja_10, 1);
							voices.put(SOUND_ID_10, id10);

							int switchId = sp.load(me.get().getApplicationContext(), R.raw.chouyou_ja_switch,
									1);
							voices.put(SOUND_ID_SWITCH, switchId);
							int finId = sp.load(me.get().getApplicationContext(), R.raw.chouyou_ja_fin, 1);
							voices.put(SOUND_ID_FIN, finId);
						} else
						{
							// 準備　1
							int readyId1 = sp.load(me.get().getApplicationContext(),
									R.raw.chouyou_en_ready1, 1);
							voices.put(SOUND_ID_LEFT_READY1, readyId1);

							// 準備　2
							int readyId2 = sp.load(me.get().getApplicationContext(),
									R.raw.chouyou_en_ready2, 1);
							voices.put(SOUND_ID_LEFT_READY2, readyId2);

							int id01 = sp.load(me.get().getApplicationContext(), R.raw.chouyou_en_01, 1);
							voices.put(SOUND_ID_01, id01);
							int id02 = sp.load(me.get().getApplicationContext(), R.raw.chouyou_en_02, 1);
							voices.put(SOUND_ID_02, id02);
							int id03 = sp.load(me.get().getApplicationContext(), R.raw.chouyou_en_03, 1);
							voices.put(SOUND_ID_03, id03);
							int id04 = sp.load(me.get().getApplicationContext(), R.raw.chouyou_en_04, 1);
							voices.put(SOUND_ID_04, id04);
							int id05 = sp.load(me.get().getApplicationContext(), R.raw.chouyou_en_05, 1);
							voices.put(SOUND_ID_05, id05);
							int id06 = sp.load(me.get().getApplicationContext(), R.raw.chouyou_en_06, 1);
							voices.put(SOUND_ID_06, id06);
							int id07 = sp.load(me.get().getApplicationContext(), R.raw.chouyou_en_07, 1);
							voices.put(SOUND_ID_07, id07);
							int id08 = sp.load(me.get().getApplicationContext(), R.raw.chouyou_en_08, 1);
							voices.put(SOUND_ID_08, id08);
							int id09 = sp.load(me.get().getApplicationContext(), R.raw.chouyou_en_09, 1);
							voices.put(SOUND_ID_09, id09);
							int id10 = sp.load(me.get().getApplicationContext(), R.raw.chouyou_en_10, 1);
							voices.put(SOUND_ID_10, id10);

							int switchId = sp.load(me.get().getApplicationContext(),
									R.raw.chouyou_en_switch, 1);
							voices.put(SOUND_ID_SWITCH, switchId);
							int finId = sp.load(me.get().getApplicationContext(), R.raw.chouyou_en_fin, 1);
							voices.put(SOUND_ID_FIN, finId);
						}
					}

					// Sound pool loading is asynchronous, so the first play attempts may find a
					// clip not yet ready; step 3 handles that case.
					senario = 1;

					this.sendEmptyMessage(WHAT);

					break;
				case 1:
					// Step 1: a width of 0 means the surface is not laid out yet, so the step
					// polls every 10 ms until it is.
					surfaceWidth = surface.getWidth();

					if (surfaceWidth == 0)
					{
						this.sendEmptyMessageDelayed(WHAT, 10);
						return;
					}

					surfaceHeight = surface.getHeight();

					// The picture is a square the size of the shorter side, centred along the
					// longer side. For example, a 480x800 surface gives bmpSize 480 and margineY
					// 160.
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

					this.sendEmptyMessage(WHAT);

					break;
				case 2: // 準備姿勢 左
					// Retries every 10 ms until drawBitmap reports success. The time recorded next
					// marks the start of the voice-load wait in step 3.
					if (!drawBitmap(R.drawable.chouyou_left1))
					{
						this.sendEmptyMessageDelayed(WHAT, 10);
						return;
					}

					time = System.currentTimeMillis();

					senario = 3;

					this.sendEmptyMessage(WHAT);

					break;
				case 3: // 初めの姿勢　準備
					isTaped = false;

					if (!isMannerMode)
					{
						if (System.currentTimeMillis() - time > TIME_OUT)
						{
							senario = 4;

							this.sendEmptyMessage(WHAT);

							break;
						}

						// A play at volume 0 acts as a probe: the sound pool returns 0 while the
						// clip is not playable, so the step retries every 10 ms. After TIME_OUT it
						// gives up and moves on without the spoken cue.
						int id = voices.get(SOUND_ID_LEFT_READY1);

						if (sp.play(id, 0, 0, 1, 0, 1) == 0)
						{
							this.sendEmptyMessageDelayed(WHAT, 10);

							break;
						}

						// Once the probe succeeds, the clip is played again at volumeValue and its
						// stream id is kept in playingStreamId.
						playingStreamId = sp.play(id, volumeValue, volumeValue, 1, 0, 1);
					}

					imgSkip.setVisibility(View.VISIBLE);

					waitTapTime = System.currentTimeMillis();

					senario = 4;

					this.sendEmptyMessage(WHAT);

					break;
				case 4: // 初めの姿勢準備
					surface.setBackgroundColor(0xffffff);

					showText(R.string.chouyou_left_ready1, R.string.chouyou_left_ready2, R.string._null,
							R.string._null);

					imgSkip.setVisibility(View.VISIBLE);

					senario = 5;
					waitTapTime = System.currentTimeMillis();
					isTaped = false;

					this.sendEmptyMessage(WHAT);

					break;
				case 5: // 初めの姿勢準備　tap待ち
					// Step 5 polls every 20 ms. A tap jumps straight to the count at step 10,
					// skipping step 6's second instruction; after 5 s with no tap it goes on to
					// step 6.
					if (isTaped)
					{
						senario = 10;

						this.sendEmptyMessage(WHAT);

						imgSkip.setVisibility(View.INVISIBLE);
					}
					else
					{
						if (System.currentTimeMillis() - waitTapTime >= 5000)
						{
							senario = 6;

							this.sendEmptyMessage(WHAT);
						}
						else
						{
							this.sendEmptyMessageDelayed(WHAT, 20);
						}
					}

					break;
				case 6: // 初めの姿勢　ストレッチ方法
					{
						System.gc();

						// Shows the second starting frame together with its instruction voice.
						actStretch(R.drawable.chouyou_left2, SOUND_ID_LEFT_READY2);
					}

					{
						showText(R.string.chouyou_left_put1, R.string.chouyou_left_put2, R.string._null,
								R.string._null);

						senario = 7;
						waitTapTime = System.currentTimeMillis();
						isTaped = false;

						this.sendEmptyMessage(WHAT);
					}

					break;
				case 7: // 初めの姿勢　準備最後　tap待ち
					// Step 7: a tap and a 5 s timeout both lead to the count, and the skip image
					// is hidden either way.
					if (isTaped)
					{
						senario = 10;

						this.sendEmptyMessage(WHAT);

						imgSkip.setVisibility(View.INVISIBLE);
					}
					else
					{
						if (System.currentTimeMillis() - waitTapTime >= 5000)
						{
							senario = 10;

							this.sendEmptyMessage(WHAT);

							imgSkip.setVisibility(View.INVISIBLE);

							break;
						}

						this.sendEmptyMessageDelayed(WHAT, 20);
					}

					break;
				case 8:
				case 9:
				// Step 10 starts a left-side round. It sets loopCount to 1 and clears the text,
				// then falls through into step 11 with no break. Steps 8 and 9 are only entry
				// aliases.
				case 10:
					loopCount = 1;

					showText(R.string._null, R.string._null, R.string._null, R.string._null);
				case 11:
					// Step 11 shows the count number and the first frame with that count's voice.
					// timeMillis lets the delay subtract the time spent, which keeps steps close
					// to 750 ms apart. If the work takes longer than 750 ms the delay is negative,
					// and the Handler runs the next step at once.
					timeMillis = System.currentTimeMillis();

					System.gc();

					text1.setText(String.valueOf(loopCount));

					actStretch(R.drawable.chouyou_left1, countIDs[loopCount - 1]);

					senario = 12;

					this.sendEmptyMessageDelayed(WHAT, INTERVEL - (System.currentTimeMillis() - timeMillis));

					break;
				case 12:
					timeMillis = System.currentTimeMillis();

					System.gc();

					// Step 12 shows the second frame and advances the count. After count 10,
					// loopCount becomes 11 and control passes to the side switch at step 20.
					drawBitmap(R.drawable.chouyou_left2);

					loopCount++;

					if (loopCount < 11)
					{
						senario = 11;
					}
					else
					{
						senario = 20;
					}

					this.sendEmptyMessageDelayed(WHAT, INTERVEL - (System.currentTimeMillis() - timeMillis));

					break;
				case 13:
				case 14:
				case 15:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
					// Step 20 announces the switch to the right side, then holds for 3.5 s before
					// counting.
					System.gc();

					showText(R.string.chouyou_switch1, R.string.chouyou_switch2, R.string._null,
							R.string._null);

					actStretch(R.drawable.chouyou_right1, SOUND_ID_SWITCH);

					senario = 21;

					this.sendEmptyMessageDelayed(WHAT, 3500);

					break;
				case 21:
					// Steps 21 to 23 mirror steps 10 to 12 with the right-side frames, and go to
					// step 99 after ten counts.
					loopCount = 1;

					showText(R.string._null, R.string._null, R.string._null, R.string._null);
				case 22:
					timeMillis = System.currentTimeMillis();

					System.gc();

					text1.setText(String.valueOf(loopCount));

					actStretch(R.drawable.chouyou_right1, countIDs[loopCount - 1]);

					senario = 23;

					this.sendEmptyMessageDelayed(WHAT, INTERVEL - (System.currentTimeMillis() - timeMillis));

					break;
				case 23:
					timeMillis = System.currentTimeMillis();

					System.gc();

					drawBitmap(R.drawable.chouyou_right2);

					loopCount++;

					if (loopCount < 11)
					{
						senario = 22;
					}
					else
					{
						senario = 99;
					}

					this.sendEmptyMessageDelayed(WHAT, INTERVEL - (System.currentTimeMillis() - timeMillis));

					break;

				case 99:
					// switchCount counts finished right-side rounds. After the first it is 1, so
					// the left side starts again at step 10; after the second it is 2 and the
					// closing screen is shown. Each side is counted twice, for 40 counts in all.
					switchCount++;

					if (switchCount < 2)
					{
						System.gc();

						showText(R.string.chouyou_switch1, R.string.chouyou_switch2, R.string._null,
								R.string._null);

						actStretch(R.drawable.chouyou_left1, SOUND_ID_SWITCH);

						senario = 10;

						this.sendEmptyMessageDelayed(WHAT, 3500);
					}
					else
					{
						System.gc();

						showText(R.string.chouyou_fin1, R.string.chouyou_fin2, R.string._null, R.string._null);

						actStretch(R.drawable.chouyou_fin, SOUND_ID_FIN);

						senario = 100;

						// The closing screen stays up for 60 s when isConnected is true and 6 s
						// otherwise, before step 100 closes the activity.
						if (me.get().isConnected())
						{
							this.sendEmptyMessageDelayed(WHAT, 60000);
						}
						else
						{
							this.sendEmptyMessageDelayed(WHAT, 6000);
						}
					}

					break;
				case 100:
					// Ends the activity; no further message is posted.
					me.get().finish();
					break;
			}
		}
	};

	@Override
	protected void onResume()
	{
		super.onResume();

		// Hides the third and fourth text views, which every showText call here fills with _null.
		text3.setVisibility(View.GONE);
		text4.setVisibility(View.GONE);

		// Starts the step machine, or resumes it at the current senario value.
		handler.sendEmptyMessage(WHAT);
	}

	@Override
	protected void onPause()
	{
		// Dropping queued steps before super.onPause stops the chain while paused. senario is left
		// unchanged, so onResume continues from the same step.
		handler.removeMessages(WHAT);

		super.onPause();
	}
}
