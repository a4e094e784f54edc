package com.calretro.busquerysystemkee;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

import com.sun.net.httpserver.HttpServer;

import stubserver.StandInServer;

/**
 * The README's example, not a test (run by name only): starts MainActivity in Robolectric with the
 * city folder -Dcity copied into the files dir, at -Dlat/-Dlng, with the stand-in server answering
 * from the data folder -Ddata; once the arrival times are in, prints the texts on the screen and,
 * where Robolectric draws (graphics mode NATIVE), saves the screen as target/mainscreen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreen {
	@Test
	public void show() throws Exception {
		// Port 0 lets the system pick a free port; the port actually used is read back from the
		// address.
		HttpServer server = StandInServer.start(new File(System.getProperty("data")), 0, false);
		// Points busquery.urlprefix at that port before the activity is built.
		System.setProperty("busquery.urlprefix", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		File city = new File(System.getProperty("city"));
		// The copy keeps the folder's own name, e.g. bussingapore.
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), city.getName());
		dir.mkdirs();
		// Only the top level is copied. Files.copy throws if a file of that name is already there,
		// and listFiles gives null when -Dcity is not a folder.
		for (File f : city.listFiles())
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		MainActivity.mUseSimulatedMyLocation = true;
		MainActivity.simulatedLat = Double.parseDouble(System.getProperty("lat"));
		MainActivity.simulatedLog = Double.parseDouble(System.getProperty("lng"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivityTest.waitForArrivals(activity);

		System.out.println("== " + activity.getTitle());
		View root = activity.getWindow().getDecorView();
		print(root, "");
		// Only the native graphics mode draws real pixels.
		if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
			// The decor view's size comes from the layout done in setup(). A width or height of 0
			// would make createBitmap throw.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream("mainscreen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== saved " + new File("mainscreen.png").getAbsolutePath());
		}
		server.stop(0);
	}

	/**
	 * Views that are not VISIBLE are skipped along with all their children. Line breaks in texts
	 * print as " / ".
	 */
	static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText().toString().replace("\n", " / "));
		// This test comes before the ViewGroup one because an AdapterView is also a ViewGroup, and
		// its rows are taken from its adapter.
		if (view instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				print(list.getAdapter().getView(i, null, list), indent + "| ");
		}
		else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
		}
	}
}
