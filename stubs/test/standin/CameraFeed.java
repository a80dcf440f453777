/*
 * Stand-in for the phone's back camera (test class path), as Robolectric shadows that a run names in
 * @Config(shadows): while a preview runs, the camera looks at the other phone's screen (Air) and hands
 * each frame to the preview callback every 200 ms, as NV21 in the preview size (the screen scaled
 * to fit, on white). SurfaceView's shadow (Surface) gives a view its surface when it is attached to
 * the window, so the code's SurfaceHolder callbacks see surfaceCreated as on a phone.
 */
package standin;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

@Implements(Camera.class)
public class CameraFeed extends ShadowCamera {

	private final Handler main = new Handler(Looper.getMainLooper());

	@Implementation
	@Override
	protected void startPreview() {
		super.startPreview();
		main.postDelayed(this::frame, 200);
	}

	private void frame() {
		if (!isPreviewing() || isReleased()) {
			return;
		}
		Camera.Size size = getParameters().getPreviewSize();
		byte[] nv21 = see(Air.otherScreen(), size.width, size.height);
		if (nv21 != null) {
			invokePreviewCallback(nv21);
		}
		main.postDelayed(this::frame, 200);
	}

	/** The picture in the file as the camera's w x h NV21 frame, or null while there is nothing to see. */
	static byte[] see(File picture, int w, int h) {
		BufferedImage image;
		try {
			image = picture == null ? null : ImageIO.read(picture);
		} catch (IOException e) {
			image = null;
		}
		if (image == null) {
			return null;
		}
		byte[] frame = new byte[w * h * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		Arrays.fill(frame, w * h, frame.length, (byte) 128);
		double scale = Math.min((double) w / image.getWidth(), (double) h / image.getHeight());
		int sw = (int) (image.getWidth() * scale), sh = (int) (image.getHeight() * scale);
		int left = (w - sw) / 2, top = (h - sh) / 2;
		for (int y = 0; y < sh; y++) {
			for (int x = 0; x < sw; x++) {
				int argb = image.getRGB((int) (x / scale), (int) (y / scale));
				int a = argb >>> 24, r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
				int luma = (299 * r + 587 * g + 114 * b) / 1000;
				frame[(top + y) * w + left + x] = (byte) ((luma * a + 255 * (255 - a)) / 255);
			}
		}
		return frame;
	}

	/** SurfaceView: the surface is made when the view is attached to its window. */
	@Implements(SurfaceView.class)
	public static class Surface extends ShadowSurfaceView {
		@Implementation
		@Override
		protected void onAttachedToWindow() {
			FakeSurfaceHolder holder = getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
				callback.surfaceCreated(holder);
			}
		}
	}
}
