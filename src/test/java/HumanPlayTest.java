/*
 * Drives one sketch at Generation 0 with ordered tests that share it, so each test starts from the
 * state the previous one left. The per-frame hook records FrameN and Winner for each finished
 * round; endCount tells how many rounds have ended, and ends gives the details of each. The first
 * test leaves the sketch at scale 1 and a frame rate of 1000, and the later timeouts rely on that.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import processing.core.PConstants;
import processing.event.KeyEvent;

/**
 * Jobs 2, 3 and 5 at Generation 0: set-up entries, keyboard play, the skip and pause keys and
 * "Evolve continuously".
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HumanPlayTest {
	static final int LEFT = PConstants.LEFT, RIGHT = PConstants.RIGHT;
	static final char CODED = PConstants.CODED;
	@TempDir static Path folder;
	SketchDriver d;
	/** Frame and winner of each round as it ends. */
	final List<int[]> ends = new ArrayList<>();

	@BeforeAll
	void start() {
		d = new SketchDriver(folder);
		int[] roundEnd = { -1 };
		d.everyFrame = s -> {
			// A round end is recorded only on the frame where RoundEnd leaves -1, because roundEnd
			// keeps the previous frame's value; a round end that lasts several frames counts once.
			if (s.RoundEnd != -1 && roundEnd[0] == -1) synchronized (ends) { ends.add(new int[] { s.FrameN, s.Winner }); }
			roundEnd[0] = s.RoundEnd;
		};
	}

	@AfterAll
	void stop() { d.stop(); }

	int endCount() {
		synchronized (ends) { return ends.size(); }
	}

	@Test @Order(1)
	void setUpEntriesRescaleSetTheBrainRateAndPickASaveNumber() {
		d.click(380, 166, RIGHT);
		// The window width is 400 times the typed digit, so 2 gives 800.
		d.type('2');
		assertEquals(800, d.num(s -> s.width));
		d.click(380, 166, RIGHT);
		d.click(100, 100, LEFT);
		assertEquals(1600, d.num(s -> s.width), "an empty size falls back to 4");
		d.click(380, 182, RIGHT);
		d.type('3');
		assertEquals(3, d.num(s -> s.UseBrainEvery));
		d.click(380, 182, RIGHT);
		d.click(100, 100, LEFT);
		assertEquals(6, d.num(s -> s.UseBrainEvery), "an empty brain rate falls back to 6");
		d.click(380, 202, RIGHT);
		d.type('1');
		d.type('2');
		d.click(100, 100, LEFT);
		// A digit typed after the entry has ended is not added, so LoadG stays "12".
		d.type('5');
		assertEquals("12", d.on(s -> s.LoadG), "a left click ends the entry");
		d.click(380, 166, RIGHT);
		d.type('1');
		assertEquals(400, d.num(s -> s.width));
		// At scale 1 the window is 400 by 224.
		assertEquals(224, d.num(s -> s.height));
		d.on(s -> { s.frameRate(1000); return null; });
	}

	@Test @Order(2)
	void keysMoveAndJumpTheFighterTheyDriveAndQSwitchesIt() {
		d.key(CODED, PConstants.RIGHT, KeyEvent.PRESS);
		d.key('x', 'X', KeyEvent.PRESS);
		d.frames(10);
		d.on(s -> {
			assertTrue(s.Man[0].XX > 26, "RIGHT moves the left fighter");
			assertTrue(s.Man[0].YY < 180, "X jumps");
			return null;
		});
		d.key(CODED, PConstants.RIGHT, KeyEvent.RELEASE);
		d.key('x', 'X', KeyEvent.RELEASE);
		// q swaps which fighter the keys drive; the second q, at the end of this test, gives
		// control back to the left fighter for the tests that follow.
		d.type('q');
		d.key(CODED, PConstants.LEFT, KeyEvent.PRESS);
		d.frames(10);
		assertTrue(d.is(s -> s.Man[1].XX < 230), "after q the keys drive the right fighter");
		d.key(CODED, PConstants.LEFT, KeyEvent.RELEASE);
		d.type('q');
	}

	@Test @Order(3)
	void shotsNeedAFreshPressAndAKnockoutEndsTheRoundWithAWinner() {
		d.type('s');
		// Waits for a new round to be running with skip mode off before the shots are counted.
		d.waitUntil(s -> s.RoundEnd == -1 && s.Skip == 0, 30);
		d.key('z', 'Z', KeyEvent.PRESS);
		d.frames(20);
		assertEquals(1, d.num(s -> s.Man[0].ShotCount), "holding Z fires once");
		d.key('z', 'Z', KeyEvent.RELEASE);
		int ended = endCount();
		// Fires at most 60 fresh presses, 40 frames apart, and stops as soon as a round end is
		// recorded.
		for (int shot = 0; shot < 60 && endCount() == ended; shot++) {
			d.type('z');
			d.frames(40);
		}
		assertEquals(ended + 1, endCount());
		assertEquals(0, ends.get(ended)[1], "the left fighter wins");
		// Test 4 shows that a draw ends at frame 3600, so an earlier end means a knockout.
		assertTrue(ends.get(ended)[0] < 3600, "by knockout, before the time runs out");
		d.waitUntil(s -> s.RoundEnd == -1, 30);
		// HP 14 is taken as a full bar, which shows that a new round has begun.
		assertEquals(14, d.num(s -> s.Man[1].HP), "the next round starts");
	}

	@Test @Order(4)
	void skipKeysRunRoundsToTheirSixtySecondDraw() {
		int ended = endCount();
		d.type('s');
		// FrameN above 10 makes sure the wait ends only after the following round has started.
		d.waitUntil(s -> s.Skip == 0 && s.FrameN > 10, 30);
		assertEquals(ended + 1, endCount(), "s skips one round");
		// Winner 2 marks a draw.
		assertArrayEquals(new int[] { 3600, 2 }, ends.get(ended), "an untouched round is a draw after 60 seconds");
		d.type('d');
		d.waitUntil(s -> s.Skip == 0 && s.FrameN > 10, 30);
		assertEquals(ended + 11, endCount(), "d skips ten rounds");
		d.type('v');
		d.waitUntil(s -> endCount() > ended + 20, 30);
		d.type('v');
		d.waitUntil(s -> s.Skip == 0 && s.FrameN > 10, 30);
		assertFalse(d.is(s -> s.ASAP), "v again ends skip mode");
	}

	@Test @Order(5)
	void pStopsTheRoundAndResumesIt() throws Exception {
		// Press and release are posted with no frame between; one press is enough to pause.
		d.key('p', 'P', KeyEvent.PRESS);
		d.key('p', 'P', KeyEvent.RELEASE);
		Thread.sleep(500);
		// FrameN is read straight from the field rather than through on(), so the check does not
		// need post() to run while the sketch is stopped.
		int frame = d.sketch.FrameN;
		Thread.sleep(500);
		assertEquals(frame, d.sketch.FrameN);
		// Only a press is posted here, which is enough to resume.
		d.key('p', 'P', KeyEvent.PRESS);
		d.frames(5);
		assertTrue(d.num(s -> s.FrameN) > frame);
	}

	@Test @Order(6)
	void evolveContinuouslyCreatesTheFirstGenerationInContinuousMode() {
		d.click(328, 37, LEFT);
		assertTrue(d.is(s -> s.Generation == 1 && s.ALAP && s.ASAP && s.Skip > 0));
	}
}
