// The start: launches the app in Robolectric as the launcher would (see README), lets it settle,
// plays the steps given in -Dsteps, and writes a PNG of each screen to target/ with its texts.
package com.selravel.jwhelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics make Canvas draw real pixels, which the PNGs and AppHost.drawFrame need; the
 * qualifiers give a screen 480 dp wide and 800 dp high.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class StartApp {
	@Test
	public void start() throws Exception {
		// Started before the launch, so the app's first loads find the server; a second start in
		// the same process returns at once.
		library.LibraryServer.start();
		AppHost host = new AppHost();
		host.launch();
		// -Dsteps="click TEXT; ..." plays a user's taps after the start, one screen each
		String steps = System.getProperty("steps", "");
		int n = 0;
		// Steps are split on ";" and trimmed, and empty ones, such as the single "" when no steps
		// are given, are skipped. "click A; back" writes screen0 before the click, screen1 before
		// back and screen2 at the end; with no steps the only shot is "screen".
		for (String step : steps.split(";")) {
			step = step.trim();
			if (step.isEmpty())
				continue;
			show(host, "screen" + n++);
			System.out.println(">>> " + step);
			// Each prefix includes its space, and the substring drops it: "click " is 6
			// characters. A step that matches no prefix does nothing beyond its screenshot.
			if (step.startsWith("click "))
				host.click(step.substring(6));
			else if (step.startsWith("longclick "))
				host.longClick(step.substring(10));
			else if (step.startsWith("menu "))
				host.menu(step.substring(5));
			else if (step.startsWith("search "))
				System.out.println("suggestion: " + host.search(step.substring(7)));
			else if (step.startsWith("pinch "))
				host.pinch(Float.parseFloat(step.substring(6)));
			else if (step.equals("rotate"))
				host.rotate();
			else if (step.startsWith("select "))
				host.select(step.substring(7));
			else if (step.startsWith("slide "))
				host.slide(Integer.parseInt(step.substring(6)));
			else if (step.equals("back"))
				host.back();
			else if (step.startsWith("crash "))
				host.crash(step.substring(6));
			else if (step.startsWith("ls ")) {
				// the files below a folder of the base folder
				java.io.File dir = new java.io.File(ReaderWriterRoutines.getBasePath() + step.substring(3));
				// Files.walk lists the folder itself too, as an empty path, and throws if the
				// folder does not exist; try closes the stream.
				try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(dir.toPath())) {
					files.forEach(f -> System.out.println("  " + dir.toPath().relativize(f)));
				}
			} else if (step.startsWith("file ")) {
				// a file left in the base folder, e.g. by an older version: file REL TEXT
				String[] file = step.split(" ", 3);
				// The limit of 3 keeps spaces in TEXT: "file a/b.txt one two" writes "one two" as
				// UTF-8 into a/b.txt under the base folder, creating folders and replacing an
				// older file.
				java.io.File target = new java.io.File(ReaderWriterRoutines.getBasePath() + file[1]);
				target.getParentFile().mkdirs();
				java.nio.file.Files.write(target.toPath(), file[2].getBytes("UTF-8"));
			} else if (step.startsWith("rm "))
				new java.io.File(ReaderWriterRoutines.getBasePath() + step.substring(3)).delete();
			else if (step.equals("restart"))
				host.relaunch();
			else if (step.startsWith("type "))
				host.type(step.substring(5));
			else if (step.startsWith("tap "))
				host.tap(step.substring(4));
			else if (step.startsWith("key "))
				host.key(Integer.parseInt(step.substring(4)));
			else if (step.startsWith("drag ")) {
				// drag FROM TO TEXT: fractions of the text's width
				String[] drag = step.split(" ", 4);
				// The limit of 4 lets TEXT hold spaces: "drag 0.2 0.8 two words" drags along "two
				// words" from a fifth to four fifths of its width.
				host.drag(drag[3], Float.parseFloat(drag[1]), Float.parseFloat(drag[2]));
			}
		}
		show(host, "screen" + (n == 0 ? "" : n));
	}

	static void show(AppHost host, String name) throws Exception {
		File png = new File("target/" + name + ".png");
		host.screenshot(png);
		// Logs the base text size of BookStyleView's static config with each shot. The screen's
		// texts follow, each line indented by two spaces.
		System.out.println("=== " + name + " (" + png + ", text size "
				+ com.selravel.jwhelper.bookstyleView.BookStyleView.mBookStyleConfig.getBaseTextSize() + ") ===");
		for (String text : host.screenTexts())
			System.out.println("  " + text.replace("\n", "\n  "));
	}
}
