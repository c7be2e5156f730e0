/*
 * Runs a timed eye-stretch routine as a step machine driven by a single static Handler, where each
 * message with code WHAT runs the step chosen by senario and then schedules the next one. The
 * early steps load the voice samples, size a square drawing area from the surface, show the ready
 * image and wait for a tap. The later steps alternate a close pose with up, down, right and left
 * poses before a final pose and finish(). onResume starts the chain from whatever senario holds,
 * and onPause removes pending messages so no step runs while paused.
 */
package jp.velrodor.eye_genki2;

import android.os.Handler;
import android.os.Message;
import android.view.View;

public class Stretch_CO extends AbstractStretchActivity  {

    /**
     * The handler is static, so its pending messages are not tied to one instance of this class;
     * each step either reschedules itself with a short delay or advances senario and queues the
     * next step.
     */
    private static Handler handler = new Handler() {
    	// These are keys into voices: case 0 stores each load id under its key, and later steps
    	// look the ids up by the same key.
    	private static final int SOUND_ID_READY = 0;
    	private static final int SOUND_ID_CLOSE = 1;
    	private static final int SOUND_ID_UP    = 2;
    	private static final int SOUND_ID_DOWN  = 3;
    	private static final int SOUND_ID_RIGHT = 4;
    	private static final int SOUND_ID_LEFT  = 5;
    	private static final int SOUND_ID_FIN   = 6;
        @Override
        public void handleMessage(Message msg) {
        	// Clearing any other queued WHAT first means extra sends, such as one from onResume
        	// while a step is pending, collapse into one run instead of running a step twice.
        	removeMessages(WHAT);

        	// When me.get() returns null, the chain stops here, because nothing is rescheduled.
        	if(me.get() == null) return;
        	switch(senario) {
        	case 0: {
    			System.gc();
    			// Samples are loaded only outside manner mode, and case 3 reads voices only under
    			// the same condition.
    			if(!isMannerMode) {
    				int id = sp.load(me.get().getApplicationContext(), R.raw.co_ready, 1);
    				voices.put( SOUND_ID_READY, id );
    				id = sp.load(me.get().getApplicationContext(), R.raw.co_close, 1);
    				voices.put( SOUND_ID_CLOSE, id );
    				id = sp.load(me.get().getApplicationContext(), R.raw.co_up, 1);
    				voices.put( SOUND_ID_UP, id );
    				id = sp.load(me.get().getApplicationContext(), R.raw.co_down, 1);
    				voices.put( SOUND_ID_DOWN, id );
    				id = sp.load(me.get().getApplicationContext(), R.raw.co_right, 1);
    				voices.put( SOUND_ID_RIGHT, id );
    				id = sp.load(me.get().getApplicationContext(), R.raw.co_left, 1);
    				voices.put( SOUND_ID_LEFT, id );
    				id = sp.load(me.get().getApplicationContext(), R.raw.co_fin, 1);
    				voices.put( SOUND_ID_FIN, id );
    			}

        		senario++;
        		sendEmptyMessage(WHAT);
        	}
        	break;
        	case 1: {
        		surfaceWidth = surface.getWidth();
        		// A width of 0 means the surface has not been laid out yet, so this step retries
        		// every 10 ms until it has a size.
        		if(surfaceWidth == 0) {
        			sendEmptyMessageDelayed(WHAT, 10);
        			return;
        		}
       			surfaceHeight = surface.getHeight();
    			// The bitmap side is the shorter dimension, centred on the longer axis. For
    			// example, 480x800 gives bmpSize 480 and margineY (800-480)/2 = 160. Only one
    			// margin is assigned; the other keeps its previous value.
    			if(surfaceHeight > surfaceWidth) {
    				bmpSize = surfaceWidth;
    				margineY = (surfaceHeight - surfaceWidth) / 2;
    			}else{
    				bmpSize = surfaceHeight;
    				margineX = (surfaceWidth - surfaceHeight) / 2;
    			}
           		senario++;
        		sendEmptyMessage(WHAT);
        	}
        	break;
        	case 2:	// 待ち受け画面
        	{
        		// This step retries every 10 ms until drawBitmap reports success, and only then
        		// starts the timeout clock.
        		if(drawBitmap(R.drawable.co_ready) == false) {
        			sendEmptyMessageDelayed(WHAT, 10);
        			return;
        		}
        		time = System.currentTimeMillis();
        		senario++;
        		sendEmptyMessage(WHAT);
        	}
        	break;
        	case 3: {
        		isTaped = false;
        		if(!isMannerMode) {
        			// If TIME_OUT has passed since case 2 without a successful play, the ready
        			// voice is given up and the tap wait begins.
        			if(System.currentTimeMillis() - time > TIME_OUT) {
        				imgSkip.setVisibility(View.VISIBLE);
        				waitTapTime = System.currentTimeMillis();
        				senario++;
        				sendEmptyMessage(WHAT);
        				return;
        			}
        			int id = voices.get(SOUND_ID_READY);
        			// A play at zero volume acts as a probe: a result of 0 is treated as the
        			// sample not being ready yet, so the step retries in 10 ms. Once it is ready,
        			// the audible play below uses volumeValue.
        			if(sp.play(id, 0.0f, 0.0f, 1, 0, 1.0f) == 0) {
        				sendEmptyMessageDelayed(WHAT, 10);
        				return;
        			}
        			if(!isMannerMode) {
        				playingStreamId = sp.play(id, volumeValue, volumeValue, 1, 0, 1.0f);
        			}
        		}
        		// In manner mode the step comes straight here and skips all sound handling.
        		imgSkip.setVisibility(View.VISIBLE);
        		waitTapTime = System.currentTimeMillis();
        		senario++;
        		sendEmptyMessage(WHAT);
        	}
        	break;
        	case 4: {
        		// 0x00FFFFFF: white with zero alpha
        		surface.setBackgroundColor(0x00FFFFFF);
            	text1.setText( me.get().getApplicationContext().getResources().getString(R.string.oc_ready1));
            	text2.setText( me.get().getApplicationContext().getResources().getString(R.string.oc_ready2));

        		// This polls every 50 ms until isTaped becomes true or 5000 ms have passed since
        		// waitTapTime.
        		if(!isTaped && System.currentTimeMillis() - waitTapTime < 5000) {
       				sendEmptyMessageDelayed(WHAT, 50);
        			return;
        		}
        		senario = 5;
        		imgSkip.setVisibility(View.INVISIBLE);
				sendEmptyMessage(WHAT);
        	}
        	break;
        	case 5:
        	{
    			System.gc();
            	text1.setText( me.get().getApplicationContext().getResources().getString(R.string.oc_close1));
            	text2.setText( me.get().getApplicationContext().getResources().getString(R.string.oc_close2));
        		// Each close pose is followed by a 9000 ms wait, and each direction pose by 5000
        		// ms.
        		actStretch(R.drawable.co_close, SOUND_ID_CLOSE);

        		senario++;
        		sendEmptyMessageDelayed(WHAT, 9000);
        	}
        	break;
        	case 6:
        	{
            	text1.setText( me.get().getApplicationContext().getResources().getString(R.string.oc_up1));
            	text2.setText( me.get().getApplicationContext().getResources().getString(R.string.oc_up2));
        		actStretch(R.drawable.co_up, SOUND_ID_UP);
        		senario++;
        		sendEmptyMessageDelayed(WHAT, 5000);
        	}
        	break;
        	case 7:
        	{
            	text1.setText( me.get().getApplicationContext().getResources().getString(R.string.oc_close1));
            	text2.setText( me.get().getApplicationContext().getResources().getString(R.string.oc_close2));
        		actStretch(R.drawable.co_close, SOUND_ID_CLOSE);
        		senario++;
        		sendEmptyMessageDelayed(WHAT, 9000);
        	}
        	break;
        	case 8:
        	{
            	text1.setText( me.get().getApplicationContext().getResources().getString(R.string.oc_down1));
            	text2.setText( me.get().getApplicationContext().getResources().getString(R.string.oc_down2));
        		actStretch(R.drawable.co_down, SOUND_ID_DOWN);
        		senario++;
        		sendEmptyMessageDelayed(WHAT, 5000);
        	}
        	break;
        	case 9:
        	{
            	text1.setText( me.get().getApplicationContext().getResources().getString(R.string.oc_close1));
            	text2.setText( me.get().getApplicationContext().getResources().getString(R.string.oc_close2));
        		actStretch(R.drawable.co_close, SOUND_ID_CLOSE);
        		senario++;
        		sendEmptyMessageDelayed(WHAT, 9000);
        	}
        	break;
        	case 10:
        	{
            	text1.setText( me.get().getApplicationContext().getResources().getString(R.string.oc_right1));
            	text2.setText( me.get().getApplicationContext().getResources().getString(R.string.oc_right2));
        		actStretch(R.drawable.co_right,SOUND_ID_RIGHT);
        		senario++;
        		sendEmptyMessageDelayed(WHAT, 5000);
        	}
        	break;
        	case 11:
        	{
            	text1.setText( me.get().getApplicationContext().getResources().getString(R.string.oc_close1));
            	text2.setText( me.get().getApplicationContext().getResources().getString(R.string.oc_close2));
        		actStretch(R.drawable.co_close, SOUND_ID_CLOSE);
        		senario++;
        		sendEmptyMessageDelayed(WHAT, 9000);
        	}
        	break;
        	case 12:
        	{
            	text1.setText( me.get().getApplicationContext().getResources().getString(R.string.oc_left1));
            	text2.setText( me.get().getApplicationContext().getResources().getString(R.string.oc_left2));
        		actStretch(R.drawable.co_left, SOUND_ID_LEFT);
        		// This jumps directly to the final step 99, skipping the unused numbers in
        		// between.
        		senario = 99;
        		sendEmptyMessageDelayed(WHAT, 5000);
        	}
        	break;
        	case 99: {
            	text1.setText( me.get().getApplicationContext().getResources().getString(R.string.oc_fin1));
            	text2.setText( me.get().getApplicationContext().getResources().getString(R.string.oc_fin2));
        		actStretch(R.drawable.co_fin, SOUND_ID_FIN);
	    		senario = 100;

        		// サーバーに送っている場合はそれが完了するまで待つ
        		if(me.get().isConnected()) {
	    			sendEmptyMessageDelayed(WHAT, 60000);
	    		}else{
    				sendEmptyMessageDelayed(WHAT, 5000);
	    		}
        	}
        	break;
        	// This is the last step: finish() is called and no further message is queued.
        	case 100:
    			me.get().finish();
        		break;
        	}
        }
    };

	@Override
	protected void onResume() {
	    super.onResume();

	    // 体操番号などを消す
	    text3.setVisibility(View.GONE);
	    text4.setVisibility(View.GONE);

	    handler.sendEmptyMessage(WHAT);
	}

    @Override
    protected void onPause()
    {
    	// Pending steps are removed before super.onPause so no scheduled step fires while the
    	// activity is paused.
    	handler.removeMessages(WHAT);
		super.onPause();
    }
}
