/*
 * Starts the launcher screen under Robolectric with native graphics, waits for the config fetch to
 * store "download", then dumps the visible texts and writes the rendered window to a PNG. The
 * config server is started first so that the launcher's fetch has something to reach. print walks
 * the content view's tree, summing up icon rows instead of descending into them.
 */
package us.ixrotor.caller.name.announcer.announce.sms;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: opens the app by its launcher activity as Android would, with the config
 * stand-in serving, lets the config fetch finish, prints what the screen shows and the "download"
 * flag, and saves a picture of a 360 by 800 dp screen as target/launcher.png. Run it with
 * mvn test -Dtest=LaunchApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class LaunchApp
{
	@Test public void launch() throws Exception
	{
		ConfigServer.start();
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		boolean download = false;
		// 100 rounds of 100 ms cap the wait at ten seconds; idling the main looper each round lets
		// the fetch's result be delivered and stored.
		for(int wait = 0; wait < 100 && !download; wait++)
		{
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			download = launcher.getSharedPreferences(launcher.getPackageName(), Context.MODE_PRIVATE).getBoolean("download", false);
		}
		View screen = launcher.getWindow().getDecorView();
		print(launcher.findViewById(android.R.id.content));
		System.out.println("download: " + download);

		// The bitmap takes the decor view's laid-out size in pixels, set by the screen qualifiers
		// in @Config.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try(FileOutputStream png = new FileOutputStream("target/launcher.png"))
		{
			picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("screen saved as target/launcher.png");
	}

	/** Prints each visible text, and each row of icons with how many it holds. */
	static void print(View view)
	{
		if(view instanceof TextView)
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		else if(view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			// A group whose first child is neither a group nor a text is treated as an icon row
			// and printed as one line; that group needs an id, since getResourceEntryName is given
			// view.getId().
			if(group.getChildCount() > 0 && !(group.getChildAt(0) instanceof ViewGroup) && !(group.getChildAt(0) instanceof TextView))
				System.out.println(view.getResources().getResourceEntryName(view.getId()) + ": " + group.getChildCount() + " icons");
			else for(int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i));
		}
	}
}
