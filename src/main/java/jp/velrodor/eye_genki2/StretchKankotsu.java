/*
 * Runs a timed stretch routine as a message-driven state machine. A static Handler reads the
 * shared step counter senario, performs one step, advances the counter and posts the next WHAT
 * message, often with a delay. The steps load the voice clips, wait until the surface has a size
 * and the first image is drawn, and try to play the ready voice. They then show the ready prompt
 * with a skip control and alternate right and left poses with text and voice. A final screen
 * follows, then finish(). onResume starts or resumes the loop from the current step, and onPause
 * removes pending messages.
 */
package jp.velrodor.eye_genki2;

import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

public class StretchKankotsu extends AbstractStretchActivity 
{
    /**
     * Keys into voices for the six clips. Step 0 maps each key to the sound id returned by
     * sp.load, and these keys are what actStretch receives.
     */
    private static final int SOUND_ID_READY = 0;
    private static final int SOUND_ID_RIGHT = 1;
    private static final int SOUND_ID_LEFT = 2;
    private static final int SOUND_ID_RIGHT2 = 3;
    private static final int SOUND_ID_LEFT2 = 4;
    private static final int SOUND_ID_FIN = 5;

    /**
     * Because this handler is static, it reaches the activity only through me.get(). Each message
     * returns early when that yields null.
     */
    private static Handler handler = new Handler()
    {
        // Keeps the loaded id of the ready clip across the repeated attempts in step 3.
        private int soundIdready;

        @Override
        public void handleMessage(Message msg)
        {
            int soundId;
            int playResult;

            // Drops any other pending step, so only the message posted by this call stays queued,
            // even when onResume and a delayed post overlap.
            removeMessages(WHAT);
            if(me.get() == null) return;

            switch(senario)
            {
                case 0:
                    System.gc();// メモリのゴミ集めをする
                    // In manner mode nothing is loaded and voices gets no entries here. Step 3
                    // then skips playback entirely.
                    if(isMannerMode == false)
                    {
                    // SoundPool.load only starts loading, so a clip may not be playable yet. This
                    // is why step 3 retries play until it succeeds.
                    soundId = sp.load(me.get().getApplicationContext(),	R.raw.kankotsu_ready,1);
                    voices.put(SOUND_ID_READY,soundId);
                    soundId = sp.load(me.get().getApplicationContext(),	R.raw.kankotsu_right,1);
                    voices.put(SOUND_ID_RIGHT,soundId);
                    soundId = sp.load(me.get().getApplicationContext(),	R.raw.kankotsu_left,1);
                    voices.put(SOUND_ID_LEFT,soundId);
                    soundId = sp.load(me.get().getApplicationContext(),	R.raw.kankotsu_right2,1);
                    voices.put(SOUND_ID_RIGHT2,soundId);
                    soundId = sp.load(me.get().getApplicationContext(),	R.raw.kankotsu_left2,1);
                    voices.put(SOUND_ID_LEFT2,soundId);
                    soundId = sp.load(me.get().getApplicationContext(),	R.raw.kankotsu_fin,1);
                    voices.put(SOUND_ID_FIN,soundId);
                    }
                    senario = 1;
                    sendEmptyMessage(WHAT);
                    break;

                case 1:
                    // viewが描画されるまで待つ。
                    surfaceWidth = surface.getWidth();
                    // Width stays 0 until layout has run, so this step polls every 10 ms.
                    if(surfaceWidth == 0)
                    {
                        sendEmptyMessageDelayed(WHAT, 10);
                        break;
                    }

                    surfaceHeight = surface.getHeight();
                    // Fits a square bitmap to the shorter side and centres it along the longer
                    // one. For a 720x1280 surface, bmpSize is 720 and margineY is (1280-720)/2 =
                    // 280. Only one margin is set here; the other keeps the value it already had.
                    if (surfaceHeight > surfaceWidth) 
                    {
                        bmpSize = surfaceWidth;
                        margineY = (surfaceHeight-surfaceWidth)/ 2;
                    }
                    else 
                    {
                        bmpSize = surfaceHeight;
                        margineX = (surfaceWidth-surfaceHeight)/ 2;
                    }

                    senario = 2;
                    sendEmptyMessage(WHAT);
                    break;

                case 2://画像データが用意できるまで待つ。
                    // drawBitmap returns false while the image cannot be drawn yet, so this step
                    // retries every 10 ms.
                    if(drawBitmap(R.drawable.kankotsu_ready)==false)
                    {
                        sendEmptyMessageDelayed(WHAT, 10);
                        break;
                    }

                    // Marks the start time used by the TIME_OUT check in step 3.
                    time = System.currentTimeMillis();
                    senario = 3;
                    sendEmptyMessage(WHAT);
                    break;

                case 3:// ストレッチの準備
                    // 準備ボイスが再生できるまで待つ
                    // ただし、画像表示から3秒経過した時点で終わる。

                    if(isMannerMode == false)
                    {
                    // Once more than TIME_OUT ms have passed since the image appeared, the routine
                    // moves on without the ready voice.
                    if((System.currentTimeMillis()-time)>TIME_OUT)
                    {
                        senario = 4;
                        sendEmptyMessage(WHAT);
                        break;
                    }
                    soundIdready = voices.get(SOUND_ID_READY);
                    // Plays once at zero volume as a probe. SoundPool.play returns 0 when it
                    // cannot start the clip, for example while it is still loading, so a 0 means
                    // retry in 10 ms.
                    playResult = sp.play(soundIdready, 0, 0, 1, 0, 1.0F);
                    if(playResult == 0)// ボイスの再生に失敗
                    {
                        sendEmptyMessageDelayed(WHAT, 10);
                        break;
                    }
                    if(isMannerMode == false)
                    {
                        // This is the audible play, and its stream id is kept in playingStreamId.
                        // The zero-volume probe above has also started a silent stream.
                        playingStreamId = sp.play(soundIdready, volumeValue, volumeValue, 1, 0, 1.0F);
                    }
                    }
                    senario = 4;

                    sendEmptyMessage(WHAT);
                    break;

                case 4:
                    // 背景画面の表示
                    surface.setBackgroundColor(0x00FFFFFF);

                    // 準備のメッセージを表示。準備のため5秒間停止する。
                    showText(R.string.kankotsu_ready1,R.string.kankotsu_ready2,R.string._null,R.string._null);
                    imgSkip.setVisibility(ImageView.VISIBLE);
                    senario = 5;
                    // Step 5 measures its 5-second wait from this moment. isTaped is cleared so
                    // that only a tap after the prompt counts.
                    waitTapTime = System.currentTimeMillis();
                    isTaped = false;
                    sendEmptyMessage(WHAT);
                    break;

                case 5:
                    // タップされていたら、Scenario8へ(5秒待たない)
                    // タップされていなかったら、経過時間で次を判断する
                    if(isTaped == true)
                    {
                        // A tap skips the two 5-second steps 6 and 7 and goes straight to the
                        // 4-second alternation.
                        senario = 8;
                        imgSkip.setVisibility(ImageView.INVISIBLE);
                        sendEmptyMessage(WHAT);
                        break;
                    }
                    // 経過時間を計算して
                    if((System.currentTimeMillis() - waitTapTime) >= 5000) // 5秒待つと次へ
                    {
                        senario = 6;
                        imgSkip.setVisibility(ImageView.INVISIBLE);
                        sendEmptyMessage(WHAT);
                        break;
                    }
                    // Neither tapped nor 5000 ms elapsed, so the check runs again in 20 ms.
                    sendEmptyMessageDelayed(WHAT, 20);
                    break;

                case 6://タップ
                    System.gc();// メモリのゴミ集めをする
                    showText(R.string.kankotsu_right1,R.string.kankotsu_right2,R.string._null,R.string._null);
                    // Steps 6 and 7 use the first right and left clips and hold each pose for 5000
                    // ms.
                    actStretch(R.drawable.kankotsu_right,SOUND_ID_RIGHT);
                    senario = 7;
                    sendEmptyMessageDelayed(WHAT, 5000);
                    break;

                case 7://タップ
                    System.gc();// メモリのゴミ集めをする
                    showText(R.string.kankotsu_left1,R.string.kankotsu_left2,R.string._null,R.string._null);
                    actStretch(R.drawable.kankotsu_left,SOUND_ID_LEFT);
                    senario = 8;
                    sendEmptyMessageDelayed(WHAT, 5000);
                    break;

	            // タップを繰り返す
                case 8://左右
                    System.gc();// メモリのゴミ集めをする
                    showText(R.string.kankotsu_right1,R.string.kankotsu_right2,R.string._null,R.string._null);
                    // Steps 8 to 21 are seven right/left pairs using the RIGHT2 and LEFT2 clips.
                    // Each pose is held 4000 ms, so this part lasts 14 x 4 s = 56 s.
                    actStretch(R.drawable.kankotsu_right,SOUND_ID_RIGHT2);
                    senario = 9;
                    sendEmptyMessageDelayed(WHAT, 4000);
                    break;
                case 9:
                    System.gc();// メモリのゴミ集めをする
                    showText(R.string.kankotsu_left1,R.string.kankotsu_left2,R.string._null,R.string._null);
                    actStretch(R.drawable.kankotsu_left,SOUND_ID_LEFT2);
                    senario = 10;
                    sendEmptyMessageDelayed(WHAT, 4000);
                    break;

                case 10://左右
                    System.gc();// メモリのゴミ集めをする
                    showText(R.string.kankotsu_right1,R.string.kankotsu_right2,R.string._null,R.string._null);
                    actStretch(R.drawable.kankotsu_right,SOUND_ID_RIGHT2);
                    senario = 11;
                    sendEmptyMessageDelayed(WHAT, 4000);
                    break;
                case 11:
                    System.gc();// メモリのゴミ集めをする
                    showText(R.string.kankotsu_left1,R.string.kankotsu_left2,R.string._null,R.string._null);
                    actStretch(R.drawable.kankotsu_left,SOUND_ID_LEFT2);
                    senario = 12;
                    sendEmptyMessageDelayed(WHAT, 4000);
                    break;

                case 12://左右
                    System.gc();// メモリのゴミ集めをする
                    showText(R.string.kankotsu_right1,R.string.kankotsu_right2,R.string._null,R.string._null);
                    actStretch(R.drawable.kankotsu_right,SOUND_ID_RIGHT2);
                    senario = 13;
                    sendEmptyMessageDelayed(WHAT, 4000);
                    break;
                case 13:
                    System.gc();// メモリのゴミ集めをする
                    showText(R.string.kankotsu_left1,R.string.kankotsu_left2,R.string._null,R.string._null);
                    actStretch(R.drawable.kankotsu_left,SOUND_ID_LEFT2);
                    senario = 14;
                    sendEmptyMessageDelayed(WHAT, 4000);
                    break;

                case 14://左右
                    System.gc();// メモリのゴミ集めをする
                    showText(R.string.kankotsu_right1,R.string.kankotsu_right2,R.string._null,R.string._null);
                    actStretch(R.drawable.kankotsu_right,SOUND_ID_RIGHT2);
                    senario = 15;
                    sendEmptyMessageDelayed(WHAT, 4000);
                    break;
                case 15:
                    System.gc();// メモリのゴミ集めをする
                    showText(R.string.kankotsu_left1,R.string.kankotsu_left2,R.string._null,R.string._null);
                    actStretch(R.drawable.kankotsu_left,SOUND_ID_LEFT2);
                    senario = 16;
                    sendEmptyMessageDelayed(WHAT, 4000);
                    break;

                case 16://左右
                    System.gc();// メモリのゴミ集めをする
                    showText(R.string.kankotsu_right1,R.string.kankotsu_right2,R.string._null,R.string._null);
                    actStretch(R.drawable.kankotsu_right,SOUND_ID_RIGHT2);
                    senario = 17;
                    sendEmptyMessageDelayed(WHAT, 4000);
                    break;
                case 17:
                    System.gc();// メモリのゴミ集めをする
                    showText(R.string.kankotsu_left1,R.string.kankotsu_left2,R.string._null,R.string._null);
                    actStretch(R.drawable.kankotsu_left,SOUND_ID_LEFT2);
                    senario = 18;
                    sendEmptyMessageDelayed(WHAT, 4000);
                    break;

                case 18://左右
                    System.gc();// メモリのゴミ集めをする
                    showText(R.string.kankotsu_right1,R.string.kankotsu_right2,R.string._null,R.string._null);
                    actStretch(R.drawable.kankotsu_right,SOUND_ID_RIGHT2);
                    senario = 19;
                    sendEmptyMessageDelayed(WHAT, 4000);
                    break;
                case 19:
                    System.gc();// メモリのゴミ集めをする
                    showText(R.string.kankotsu_left1,R.string.kankotsu_left2,R.string._null,R.string._null);
                    actStretch(R.drawable.kankotsu_left,SOUND_ID_LEFT2);
                    senario = 20;
                    sendEmptyMessageDelayed(WHAT, 4000);
                    break;

                case 20://左右
                    System.gc();// メモリのゴミ集めをする
                    showText(R.string.kankotsu_right1,R.string.kankotsu_right2,R.string._null,R.string._null);
                    actStretch(R.drawable.kankotsu_right,SOUND_ID_RIGHT2);
                    senario = 21;
                    sendEmptyMessageDelayed(WHAT, 4000);
                    break;
                case 21:
                    System.gc();// メモリのゴミ集めをする
                    showText(R.string.kankotsu_left1,R.string.kankotsu_left2,R.string._null,R.string._null);
                    actStretch(R.drawable.kankotsu_left,SOUND_ID_LEFT2);
                    // Jumps from 21 straight to 99. Any step value without a case falls into
                    // default, which posts nothing.
                    senario = 99;
                    sendEmptyMessageDelayed(WHAT, 4000);
                    break;

                case 99:
                    System.gc();// メモリのゴミ集めをする
                    showText(R.string.kankotsu_fin1,R.string.kankotsu_fin2,R.string._null,R.string._null);
                    actStretch(R.drawable.kankotsu_fin,SOUND_ID_FIN);
                    senario = 100;
                    // Holds the final screen for 60000 ms when isConnected() is true, otherwise
                    // 6000 ms, before step 100 runs.
                    if(me.get().isConnected() == true)
                    {
                        sendEmptyMessageDelayed(WHAT, 60000);
                    }
                    else
                    {
                        sendEmptyMessageDelayed(WHAT, 6000);
                    }
                    break;
                case 100:
                    // Ends the activity. No further message is posted, so the loop stops here.
                    me.get().finish();
                    break;
                default:
                    break;
            }
        }
    }; 

    @Override
    protected void onResume() 
    {
        super.onResume();
        // This routine shows only two lines of text, since showText gets R.string._null for the
        // third and fourth. The last two views are therefore removed from the layout.
        text3.setVisibility(TextView.GONE);
        text4.setVisibility(TextView.GONE);
        // Starts the loop, or resumes it at the step saved in senario.
        handler.sendEmptyMessage(WHAT);
    }

    @Override
    protected void onPause() 
    {
        // Cancels the pending step so nothing runs while paused. senario is left unchanged, so
        // onResume continues from the same step, which then runs at once rather than after its
        // remaining delay.
        handler.removeMessages(WHAT);
        super.onPause();
    }
}
