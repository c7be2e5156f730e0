package jp.velrodor.eye_genki2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's SurfaceView gives no canvas, so drawBitmap would wait for ever. This one locks a
 * canvas over a bitmap of the view's size and keeps the last frame that was posted.
 */
@Implements(SurfaceView.class)
public class ShadowDrawingSurfaceView extends ShadowSurfaceView
{
	static Bitmap lastFrame;

	@RealObject
	private SurfaceView view;

	private final SurfaceHolder holder = new FakeSurfaceHolder()
	{
		private Bitmap frame;

		@Override
		public Canvas lockCanvas()
		{
			frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			return new Canvas(frame);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas)
		{
			lastFrame = frame;
		}
	};

	@Implementation
	@Override
	protected SurfaceHolder getHolder()
	{
		return holder;
	}
}
