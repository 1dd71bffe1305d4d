/*
 * Starts the sketch in a temporary folder while capturing standard error, then checks the window,
 * the loaded images and font, the starting human-vs-human state, and that the round clock
 * advances. Standard error is restored in a finally block even if start-up fails.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the window opens with every image and font, and a human-vs-human round runs. */
class StartTest {
	@TempDir Path folder;

	@Test
	void startsWithAllResourcesAndRunsAHumanRound() {
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// Resource loading reports failures on standard error; the capture lets the next check
		// look for the words "missing or inaccessible".
		System.setErr(new PrintStream(err, true));
		SketchDriver d;
		try { d = new SketchDriver(folder); d.frames(5); } finally { System.setErr(stderr); }
		assertFalse(err.toString().contains("missing or inaccessible"), err.toString());
		Frame window = Arrays.stream(Frame.getFrames()).filter(f -> f.getTitle().equals("Rockman vs. Mega Man")).findFirst().orElseThrow();
		assertTrue(window.isShowing());
		d.on(s -> {
			// The default scale of 4 gives a 1600 by 896 window.
			assertEquals(1600, s.width);
			assertEquals(896, s.height);
			assertNotNull(s.FontNES);
			for (var images : Arrays.asList(s.ImageMegaMan, s.ImageBack, s.ImageZ))
				for (var image : images) assertTrue(image != null && image.width > 0);
			assertEquals(0, s.Generation);
			assertEquals("Human vs. Human", s.Stage);
			assertFalse(s.Man[0].BrainControl || s.Man[1].BrainControl);
			return null;
		});
		int frame = d.on(s -> s.FrameN);
		d.frames(10);
		// A later FrameN shows the round's clock runs without any input.
		assertTrue(d.on(s -> s.FrameN) > frame, "the round's clock runs");
		d.stop();
	}
}
