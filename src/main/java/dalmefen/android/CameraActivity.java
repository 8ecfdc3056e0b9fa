package dalmefen.android;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes one picture: previews the camera on the screen, writes the JPEG into the app's pictures
 * folder, then finishes.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback {

	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.camera);
		SurfaceView preview = (SurfaceView) findViewById(R.id.cameraPreview);
		// The camera can preview only once the surface exists
		preview.getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		camera = Camera.open();
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.startPreview();
		camera.takePicture(null, null, this);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Left before the picture was taken
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	/**
	 * Receives the JPEG of the picture.
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera cam) {
		File folder = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File picture = new File(folder, "photo_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(picture);
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		camera.release();
		camera = null;
		finish();
	}
}
