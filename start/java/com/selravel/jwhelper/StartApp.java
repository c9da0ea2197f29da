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
			else if (step.startsWith("search "))
				System.out.println("suggestion: " + host.search(step.substring(7)));
			else if (step.equals("rotate"))
				host.rotate();
			else if (step.startsWith("chapter "))
				host.chapter(step.substring(8));
			else if (step.startsWith("tap "))
				host.tap(step.substring(4));
			else if (step.startsWith("key "))
				host.key(Integer.parseInt(step.substring(4)));
			else if (step.startsWith("drag ")) {
				// drag FROM TO TEXT: fractions of the text's width
				String[] drag = step.split(" ", 4);
				host.drag(drag[3], Float.parseFloat(drag[1]), Float.parseFloat(drag[2]));
			}
		}
		show(host, "screen" + (n == 0 ? "" : n));
		if (System.getProperty("dump") != null) dump(host.front().getWindow().getDecorView(), "");
	}

	static void dump(android.view.View v, String indent) {
		System.out.println(indent + v.getClass().getSimpleName() + " " + v.getLeft() + "," + v.getTop() + "-" + v.getRight() + "," + v.getBottom() + " vis=" + v.getVisibility() + " a=" + v.getAlpha() + " anim=" + v.getAnimation() + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				dump(((android.view.ViewGroup) v).getChildAt(i), indent + "  ");
	}

	static void show(AppHost host, String name) throws Exception {
		File png = new File("target/" + name + ".png");
		host.screenshot(png);
		System.out.println("=== " + name + " (" + png + ") ===");
		for (String text : host.screenTexts())
			System.out.println("  " + text.replace("\n", "\n  "));
	}
}
