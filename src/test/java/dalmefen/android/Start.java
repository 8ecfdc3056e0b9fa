package dalmefen.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, with Robolectric as the phone (see README): logs in with -Daccount and
 * -Dpassword typed into the login form, runs for -Dseconds, prints the main screen's rows
 * whenever they change, and writes a PNG of the screen to -Dpng when given.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void run() throws Exception
	{
		Phone phone = new Phone();
		phone.login(System.getProperty("account", "dalmefen@localhost/phone"), System.getProperty("password", "dalmefen"));
		long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("seconds", "30"));
		String rows = null;
		while (System.currentTimeMillis() < end)
		{
			phone.run(200);
			DalmeFenActivity main = phone.activity(DalmeFenActivity.class);
			String now = main == null ? "(no main screen)\n" : "Main screen:\n" + phone.rows();
			if (!now.equals(rows))
				System.out.print(rows = now);
		}
		String png = System.getProperty("png");
		if (png != null && phone.activities.size() > 0)
		{
			View screen = phone.activities.get(phone.activities.size() - 1).get().getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(png))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}
}
