package galnotro.uae.radio;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubs.StationServer;

/**
 * Starts the app as a launcher would, with Robolectric as its host: the stub station servers,
 * then Radio107595. It prints what the screen shows and writes it to target/screen.png.
 * With -Dtap=N it then taps row N and shows the screen again (target/screen-playing.png).
 * It is the README's start command, not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	@Test
	public void start() throws Exception {
		StationServer one = new StationServer(8000, "Morning news", 128, 50).start();
		StationServer two = new StationServer(8002, "Blue in green", 192, 20).start();
		try {
			Host host = new Host();
			Radio107595 screen = host.launch().get();
			System.out.print(Host.describe(screen));
			Host.screenshot(screen, new File("target/screen.png"));
			String tap = System.getProperty("tap");
			if (tap != null && !tap.isEmpty()) {
				int row = Integer.parseInt(tap);
				shadowOf(screen.getListView()).performItemClick(row);
				host.run();
				host.pass(1500);
				System.out.println("Tapped row " + row);
				System.out.print(Host.describe(screen));
				Host.screenshot(screen, new File("target/screen-playing.png"));
			}
		}
		finally {
			one.stop();
			two.stop();
		}
	}
}
