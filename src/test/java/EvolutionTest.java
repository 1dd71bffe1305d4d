/*
 * Drives one sketch through the evolution workflow with ordered tests that share it, so each test
 * starts where the previous one left the sketch. The set-up picks the smallest scale, raises the
 * frame rate and installs a per-frame hook that logs each round as it starts. A test notes the
 * size of that log before it acts and then reads only the newer rounds through roundsSince or
 * played. awaitSummary is how most tests know an action has run its course. The @Order values
 * matter: later tests rely on the generation, selection and files that earlier tests leave behind.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import processing.core.PConstants;

/**
 * Jobs 4 to 13 on one run of the sketch, in the order a user meets them: the first generation, its
 * summary, replay, fight, champion, save and load, the next generation, and continuous evolution.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EvolutionTest {
	static final int LEFT = PConstants.LEFT, RIGHT = PConstants.RIGHT;
	static final char CODED = PConstants.CODED;
	@TempDir static Path folder;
	SketchDriver d;
	/** Each round as it starts: its stage, its number and the brains on the left and right. */
	record Played(String stage, int round, int left, int right) {}
	/**
	 * Written on the sketch thread by everyFrame and read on the test thread, so every access
	 * locks the list.
	 */
	final List<Played> rounds = new ArrayList<>();

	@BeforeAll
	void start() {
		d = new SketchDriver(folder);
		// The right click opens the size entry, typing 1 gives a 400-wide window (as HumanPlayTest
		// checks), and the left click elsewhere ends the entry.
		d.click(380, 166, RIGHT);
		d.type('1');
		d.click(100, 100, LEFT);
		// The high frame rate lets whole generations finish inside the waitUntil limits.
		d.on(s -> { s.frameRate(1000); return null; });
		// A one-element array lets the lambda keep the last Man array it saw; a new round is
		// recognised when s.Man refers to a different array than on the previous frame.
		Object[] man = { null };
		d.everyFrame = s -> {
			if (s.Man != man[0]) {
				man[0] = s.Man;
				// Recorded on the first frame the new fighters exist, so stage and round are those
				// of the round just starting.
				synchronized (rounds) { rounds.add(new Played(s.Stage, s.Round, s.Man[0].BrainN, s.Man[1].BrainN)); }
			}
		};
	}

	@AfterAll
	void stop() { d.stop(); }

	List<Played> roundsSince(int from) {
		// Copies under the lock so the caller can iterate while the sketch keeps appending.
		synchronized (rounds) { return new ArrayList<>(rounds.subList(from, rounds.size())); }
	}

	void assertStagesInOrder(List<Played> played, String... stages) {
		List<String> seen = new ArrayList<>();
		// Collapses runs of the same stage into one entry, so stages A, A, B, B, A give [A, B, A].
		for (Played r : played) if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(r.stage)) seen.add(r.stage);
		// Only the first stages.length runs are compared, so stages that follow are allowed; if
		// fewer runs were seen, the shorter list fails the equality.
		assertEquals(Arrays.asList(stages), seen.subList(0, Math.min(stages.length, seen.size())));
	}

	void awaitSummary() {
		// The tests treat RoundEnd at -2 with DrawGenerationEnd cleared as the summary being
		// shown.
		d.waitUntil(s -> s.RoundEnd == -2 && !s.DrawGenerationEnd, 300);
	}

	@Test @Order(1)
	void createFirstGenerationShowsBrainsAndFinishesWithFortySurvivors() {
		d.click(328, 24, LEFT);
		d.on(s -> {
			assertEquals(1, s.Generation);
			assertEquals("Creating 100 from 2500", s.Stage);
			assertTrue(s.Man[0].BrainControl && s.Man[1].BrainControl);
			return null;
		});
		// Job 13: the mouse on the left brain's first hidden node shows its incoming weights.
		d.mouse(processing.event.MouseEvent.MOVE, 298, 106, 0);
		// The subtitle must be a space followed by each weight of the hidden node's row, formatted
		// by nf(w, 1, 2), with a space after each; weights 0.5 and -1 give " 0.50 -1.00 ".
		d.waitUntil(s -> {
			StringBuilder weights = new StringBuilder(" ");
			for (float w : s.Brain[s.Man[0].BrainN].Data[0]) weights.append(HL_MegaManBattleAI.nf(w, 1, 2)).append(' ');
			return s.Subtitle.equals(weights.toString());
		}, 10);
		d.type('b');
		d.waitUntil(s -> s.Subtitle.isEmpty(), 10);
		d.type('b');
		// Taken before the click, so only rounds of this generation are examined.
		int from = rounds.size();
		d.click(328, 24, LEFT);
		awaitSummary();
		assertStagesInOrder(roundsSince(from), "Creating 100 from 2500", "100 vs. Champion", "100->80 Group Fight",
				"80->64 Group Fight 1", "80->64 Group Fight 2");
		d.on(s -> {
			assertEquals("Generation finished", s.Stage);
			assertEquals(40, s.Population);
			// Every rank from 1 to 100 holds a positive brain number, and no brain appears twice.
			assertEquals(100, IntStream.rangeClosed(1, 100).map(i -> s.Top[i]).filter(b -> b > 0).distinct().count());
			// Exactly 40 ranked brains are still alive, matching Population.
			assertEquals(40, IntStream.rangeClosed(1, 100).filter(i -> s.Brain[s.Top[i]].Alive).count());
			assertEquals(s.Top[1], s.SelectedBrain);
			return null;
		});
	}

	@Test @Order(2)
	void summaryGridSelectsAndScrolls() {
		d.click(80, 42, LEFT);
		// The grid cell at (80, 42) holds rank 11; after one DOWN press the same cell holds rank
		// 19, so the press shifts the grid by 8 ranks.
		assertEquals(d.num(s -> s.Top[11]), d.num(s -> s.SelectedBrain));
		d.type(CODED, PConstants.DOWN);
		d.click(80, 42, LEFT);
		assertEquals(d.num(s -> s.Top[19]), d.num(s -> s.SelectedBrain));
		d.type(CODED, PConstants.UP);
		assertEquals(1, d.num(s -> s.SelectBrainStart));
	}

	List<Played> played(int from, String stage) {
		return roundsSince(from).stream().filter(r -> r.stage.equals(stage)).toList();
	}

	@Test @Order(3)
	void replayPlaysTheSelectedBrainsStoredMatchesThenReturns() {
		d.click(16, 14, LEFT);
		int brain = d.num(s -> s.SelectedBrain), count = d.num(s -> s.Brain[s.SelectedBrain].MatchCount);
		// The Match rows are cloned on the sketch thread, so the rounds that follow cannot change
		// the expected list.
		int[][] match = d.on(s -> Arrays.stream(s.Brain[brain].Match).map(int[]::clone).toArray(int[][]::new));
		int from = rounds.size();
		d.click(380, 172, LEFT);
		// v switches on the skip mode that HumanPlayTest shows it toggling, so the 14 replays run
		// without waiting.
		d.type('v');
		awaitSummary();
		List<Played> replayed = played(from, "Replay");
		assertEquals(14, replayed.size());
		for (int i = 0; i < 14; i++) {
			// A side of 0 means the selected brain played on the left, so the stored opponent goes
			// on the right; otherwise the two sides swap.
			boolean left = match[i][1] == 0;
			assertEquals(new Played("Replay", i + 1, left ? brain : match[i][0], left ? match[i][0] : brain), replayed.get(i));
		}
		assertEquals(count, d.num(s -> s.Brain[brain].MatchCount), "a replay is not counted");
	}

	@Test @Order(4)
	void fightPutsThePlayerAgainstTheSelectedBrainForOneRound() {
		int brain = d.num(s -> s.SelectedBrain), count = d.num(s -> s.Brain[brain].MatchCount);
		d.click(380, 183, LEFT);
		// RIGHT is held down, not typed, so PressRight can be seen on the fighter the player
		// drives.
		d.key(CODED, PConstants.RIGHT, processing.event.KeyEvent.PRESS);
		d.frames(2);
		d.on(s -> {
			assertEquals("Fight", s.Stage);
			assertFalse(s.Man[s.PlayerControl].BrainControl);
			assertTrue(s.Man[s.PlayerControl].PressRight);
			assertEquals(brain, s.Man[1 - s.PlayerControl].BrainN);
			return null;
		});
		d.key(CODED, PConstants.RIGHT, processing.event.KeyEvent.RELEASE);
		// s skips the rest of the round, as in HumanPlayTest.
		d.type('s');
		awaitSummary();
		assertEquals("Generation finished", d.on(s -> s.Stage));
		assertEquals(count, d.num(s -> s.Brain[brain].MatchCount));
	}

	@Test @Order(5)
	void championFightsTheTopBrainTwiceWithSidesSwapped() {
		d.click(48, 14, LEFT);
		int brain = d.num(s -> s.SelectedBrain), top = d.num(s -> s.Top[1]), count = d.num(s -> s.Brain[brain].MatchCount);
		int from = rounds.size();
		d.click(380, 194, LEFT);
		d.type('v');
		awaitSummary();
		String stage = "Fight with Champion";
		// Round 1 puts the selected brain on the left against Top[1]; round 2 swaps the sides.
		assertEquals(List.of(new Played(stage, 1, brain, top), new Played(stage, 2, top, brain)), played(from, stage));
		assertEquals(count, d.num(s -> s.Brain[brain].MatchCount));
	}

	@Test @Order(6)
	void saveAndLoadBringBackTheSameGeneration() throws Exception {
		d.click(380, 206, LEFT);
		List<String> saved = Files.readAllLines(folder.resolve("Generation.csv"));
		// 101 lines are expected, the first beginning with the generation number 1.
		assertEquals(101, saved.size());
		assertTrue(saved.get(0).startsWith("1,"));
		SketchDriver loaded = new SketchDriver(folder);
		// Opening the load entry and closing it with no digits typed, then loading, reads
		// Generation.csv.
		loaded.click(380, 202, RIGHT);
		loaded.click(380, 202, LEFT);
		assertEquals(1, loaded.num(s -> s.Generation));
		assertEquals(summary(d), summary(loaded));
		// Every 10th generation is saved by number, and digits typed after Load pick that number.
		loaded.on(s -> s.Generation = 10);
		loaded.type('n');
		assertTrue(Files.exists(folder.resolve("G000010.csv")));
		assertTrue(Files.exists(folder.resolve("Screenshots/G000010.png")));
		loaded.stop();
		SketchDriver numbered = new SketchDriver(folder);
		numbered.click(380, 202, RIGHT);
		// Typing 1 and then 0 into the entry selects G000010.csv.
		numbered.type('1');
		numbered.type('0');
		numbered.click(380, 202, LEFT);
		assertEquals(10, numbered.num(s -> s.Generation));
		assertEquals(summary(d), summary(numbered));
		numbered.stop();
	}

	/** What the summary shows: ranking, brains and recent rounds. */
	static String summary(SketchDriver driver) {
		// Runs on the sketch thread; values are joined without separators because the string is
		// only compared for equality.
		return driver.on(s -> {
			StringBuilder b = new StringBuilder().append(s.RoundEnd).append(s.Stage);
			for (int i = 1; i <= 100; i++) {
				var brain = s.Brain[s.Top[i]];
				b.append(s.Top[i]).append(brain.Name).append(brain.Alive).append(brain.Score).append(Arrays.deepToString(brain.Data))
						.append(Arrays.deepToString(brain.Match)).append(brain.WinCount).append(brain.MatchCount);
			}
			for (var r : s.PrevRound) b.append(r.RoundN).append(r.BrainN1N).append(r.BrainN2N).append(r.HP1).append(r.HP2);
			return b.toString();
		});
	}

	@Test @Order(7)
	void nextGenerationMutatesBreedsAndFightsAndEvolvingGoesOn() throws Exception {
		int from = rounds.size();
		// n moves on to generation 2 and leaves a screenshot of generation 1.
		d.type('n');
		assertTrue(Files.exists(folder.resolve("Screenshots/G000001.png")));
		assertEquals(2, d.num(s -> s.Generation));
		d.click(328, 37, LEFT);
		d.waitUntil(s -> s.Generation == 3, 300);
		// The screenshot of generation 2 exists only if that generation's summary was reached
		// before the run went on to 3.
		assertTrue(Files.exists(folder.resolve("Screenshots/G000002.png")), "generation 2's summary was passed");
		d.click(328, 24, LEFT);
		awaitSummary();
		assertStagesInOrder(roundsSince(from), "40 vs. Champion", "Mutation", "Having babies", "100->80 Group Fight",
				"80->64 Group Fight 1", "80->64 Group Fight 2", "40 vs. Champion");
		// Each mutation trial plays the mutant (102) on the left, then on the right, against the champion copy.
		List<Played> mutation = played(from, "Mutation");
		assertFalse(mutation.isEmpty());
		// Odd rounds put mutant 102 on the left against 101; even rounds swap the two.
		for (Played r : mutation) assertEquals(r.round % 2 == 1 ? List.of(102, 101) : List.of(101, 102), List.of(r.left, r.right), r.toString());
		assertEquals(new Played("Having babies", 1, 102, 101), played(from, "Having babies").get(0));
		assertEquals(3, d.num(s -> s.Generation));
		assertEquals(40, d.num(s -> s.Population));
	}

	@Test @Order(8)
	void evolveContinuouslyFromTheSummaryGoesOnPastTheNextSummary() {
		d.click(328, 37, LEFT);
		// Clicking "Evolve continuously" from the summary must at once start generation 4 in skip
		// mode.
		assertTrue(d.is(s -> s.ALAP && s.Skip > 0 && s.Generation == 4), "the next generation runs in skip mode");
		d.waitUntil(s -> s.Generation == 5, 300);
	}
}
