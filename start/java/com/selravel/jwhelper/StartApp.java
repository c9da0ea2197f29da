// The start: launches the app in Robolectric as the launcher would (see README), lets it settle,
// writes a PNG of the screen to target/screen.png and prints the texts on it.
package com.selravel.jwhelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartApp {
	@Test
	public void start() throws Exception {
		library.LibraryServer.start();
		AppHost host = new AppHost();
		host.launch();
		// -Dsteps="click TEXT; ..." plays a user's taps after the start, one screen each
		String steps = System.getProperty("steps", "");
		int n = 0;
		for (String step : steps.split(";")) {
			step = step.trim();
			if (step.isEmpty())
				continue;
			show(host, "screen" + n++);
			System.out.println(">>> " + step);
			if (step.startsWith("click "))
				host.click(step.substring(6));
			else if (step.startsWith("longclick "))
				host.longClick(step.substring(10));
			else if (step.startsWith("menu "))
				host.menu(step.substring(5));
		}
		show(host, "screen" + (n == 0 ? "" : n));
	}

	static void show(AppHost host, String name) throws Exception {
		File png = new File("target/" + name + ".png");
		host.screenshot(png);
		System.out.println("=== " + name + " (" + png + ") ===");
		for (String text : host.screenTexts())
			System.out.println("  " + text.replace("\n", "\n  "));
	}
}
