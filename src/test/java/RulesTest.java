/*
 * Checks game rules directly on a sketch object that is never started: each test sets fields by
 * hand, calls one method and checks the fields it changes, so no window or frames are involved.
 * brains() fills a fresh Brain table with the given scores. JUnit makes a new instance for each
 * test, so no state carries over from one test to the next.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: ranking, group pairing, round scoring, hits, clearing and breeding. */
class RulesTest {
	final HL_MegaManBattleAI s = new HL_MegaManBattleAI();

	/** Brains 1..n with these scores. */
	void brains(int... scores) {
		// Brains are numbered from 1, so slot 0 stays empty.
		s.Brain = new HL_MegaManBattleAI.BrainC[126];
		for (int i = 0; i < scores.length; i++) {
			s.Brain[i + 1] = s.new BrainC(0);
			s.Brain[i + 1].Score = scores[i];
		}
		s.FirstGenerationCreated = 100;
		s.BrainTotal2 = scores.length;
	}

	int[] top(int from, int to) {
		// Both bounds are inclusive.
		return Arrays.copyOfRange(s.Top, from, to + 1);
	}

	@Test
	void rankingPutsLivingBrainsByScoreAndTheLowerNumberFirstOnATie() {
		// Brain 7, with score 8, is dead, so it is left out; the tie between brains 2 and 3 at 9
		// goes to 2.
		brains(5, 9, 9, -3, 0, 7, 8);
		s.Brain[7].Alive = false;
		s.CalculateTop(10);
		assertArrayEquals(new int[] { 2, 3, 6, 1, 0, 0, 0, 0, 0, 0 }, top(1, 10), "the board of ten shows positive scores only");
		s.CalculateTop(12);
		assertArrayEquals(new int[] { 2, 3, 6, 1, 5, 4, 0, 0, 0, 0, 0, 0 }, top(1, 12));
		// The members are brains 5, 2, 1, 3 and 4. Brains 2 and 3 both score 9, and brain 2 comes
		// first because it sits at member position 2, ahead of brain 3 at position 4.
		s.Game5 = new int[] { 0, 5, 2, 1, 3, 4 };
		s.CalculateGame5Top();
		assertArrayEquals(new int[] { 2, 3, 1, 5, 4 }, Arrays.copyOfRange(s.Game5Top, 1, 6), "a tie goes to the earlier member");
	}

	@Test
	void droppedBrainsKeepScoreOrderInsideTheirBand() {
		brains(5, 10, 7, -1, -2, -3, -4, -5, -6, -7, -8, -9, -10, -11, -12, -13, -14, -15, -16);
		s.AddTo81100(1);
		s.AddTo81100(2);
		// Added one at a time, the brains settle in score order 10, 7, 5, giving brains 2, 3 and
		// 1.
		s.AddTo81100(3);
		assertArrayEquals(new int[] { 2, 3, 1, 0 }, top(81, 84));
		// Fills ranks 65 to 80 with brains 4 to 19, whose scores fall from -1 to -16.
		for (int i = 65; i <= 80; i++) s.Top[i] = i - 61;
		s.AddTo6580(3);
		// Brain 3 (score 7) goes in front, and brain 19 (score -16) falls out of the band.
		assertArrayEquals(IntStream.concat(IntStream.of(3), IntStream.rangeClosed(4, 18)).toArray(), top(65, 80));
		assertArrayEquals(new int[] { 2, 3, 1 }, top(81, 83), "the full 65..80 band does not spill into 81");
	}

	@Test
	void aGroupsTenRoundsPairEveryTwoMembersOnceAndPutEachTwiceOnEachSide() {
		brains(0, 0, 0, 0, 0);
		for (int i = 1; i <= 5; i++) s.BrainP[i] = i;
		s.Game5Start = 0;
		Set<String> pairs = new HashSet<>();
		int[] left = new int[6], right = new int[6];
		for (int r = 1; r <= 10; r++) {
			// Round 10 is passed as 0. Ten distinct pairs means every one of the C(5,2) = 10 pairs
			// of five members meets once.
			s.Game5(r % 10);
			pairs.add(Math.min(s.BrainN1, s.BrainN2) + "-" + Math.max(s.BrainN1, s.BrainN2));
			left[s.BrainN1]++;
			right[s.BrainN2]++;
		}
		assertEquals(10, pairs.size());
		assertArrayEquals(new int[] { 0, 2, 2, 2, 2, 2 }, left);
		assertArrayEquals(new int[] { 0, 2, 2, 2, 2, 2 }, right);
	}

	@Test
	void aRoundEndScoresBothBrainsAndAReplayScoresNothing() {
		brains(0, 0);
		s.Skip = 1;
		s.BrainN1 = 1;
		s.BrainN2 = 2;
		s.Man = new HL_MegaManBattleAI.MegaMan[] { s.new MegaMan(0, 1), s.new MegaMan(1, 2) };
		s.Man[0].HP = 10;
		s.Man[1].HP = 4;
		s.Man[0].ShotCount = 15;
		s.Man[0].DefenseShotCount = 12;
		s.Man[1].ShotCount = 6;
		s.Man[1].DefenseShotCount = 5;
		// FrameN 1800 is half of the 3600-frame round, which leaves the 30 seconds the comment
		// below mentions.
		s.FrameN = 1800;
		s.ShowRoundEnd();
		// Left: 10 hits of 15 shots, and of the right's 5 aimed shots 4 hit. It wins with 30 s left.
		var l = s.Brain[1];
		var r = s.Brain[2];
		assertArrayEquals(new int[] { 210, 10, 15, 1, 5, 1, 1 }, new int[] { l.Score, l.AttackSuccess, l.AttackCount, l.DefenseSuccess, l.DefenseCount, l.WinCount, l.MatchCount });
		assertArrayEquals(new int[] { -140, 4, 6, 2, 12, 0, 1 }, new int[] { r.Score, r.AttackSuccess, r.AttackCount, r.DefenseSuccess, r.DefenseCount, r.WinCount, r.MatchCount });
		// The row starts with the opponent's number and this brain's side (0 for left) and ends
		// with both fighters' HP.
		assertArrayEquals(new int[] { 2, 0, 0, 10, 4 }, l.Match[0]);
		assertArrayEquals(new int[] { 1, 1, 1, 10, 4 }, r.Match[0]);
		// Only brain 1 has a positive score, so it alone is ranked.
		assertArrayEquals(new int[] { 1, 0 }, top(1, 2), "the ranking is refreshed");
		s.Replay = 1;
		s.ShowRoundEnd();
		assertEquals(210, l.Score);
		assertEquals(1, r.MatchCount);
	}

	@Test
	void aShotHitsInsideTheHitBoxOnlyWhenNotHurtKnocksBackAndTheLastHitEndsTheRound() {
		s.Man = new HL_MegaManBattleAI.MegaMan[] { s.new MegaMan(0, 0), s.new MegaMan(1, 0) };
		// The hit box around (100, 180) reaches 7 to either side, 13 downward and 11 upward; one
		// pixel more misses.
		int[][] inside = { { 7, 0 }, { -7, 0 }, { 0, 13 }, { 0, -11 } }, outside = { { 8, 0 }, { -8, 0 }, { 0, 14 }, { 0, -12 } };
		for (int[] at : inside) assertTrue(hit(at, 0), Arrays.toString(at));
		var man = s.Man[0];
		assertTrue(man.XX > 100 && man.YY < 180 && man.Face == -1, "knocked back along the shot, facing it");
		for (int[] at : outside) assertFalse(hit(at, 0), Arrays.toString(at));
		assertFalse(hit(new int[] { 0, 0 }, 5), "no hit while hurt");
		// With one HP left, the next hit ends the round and sets RoundEnd to 0.
		s.Man[0].HP = 1;
		assertTrue(hit(new int[] { 0, 0 }, 0));
		assertEquals(0, s.RoundEnd);
		assertEquals(0, s.Man[1].Shot[0], "the shot is spent");
	}

	boolean hit(int[] at, int hurt) {
		var man = s.Man[0];
		int hp = man.HP;
		man.XX = 100;
		man.YY = 180;
		// Places the fighter at (100, 180) with the given injury timer, puts one live shot from
		// the other fighter at the offset, then runs Calculate and CheckInjury; a hit is a drop in
		// HP.
		man.TimerInjury = hurt;
		s.Man[1].Shot[0] = 1;
		s.Man[1].ShotX[0] = 100 + at[0];
		s.Man[1].ShotY[0] = 180 + at[1];
		man.Calculate();
		man.CheckInjury();
		return man.HP < hp;
	}

	@Test
	void clearingStripsAMutantsSuffixAndKeepsABabysName() {
		var mutant = s.new BrainC(0);
		var babyMutant = s.new BrainC(0);
		var baby = s.new BrainC(0);
		mutant.Name = "#12M";
		mutant.Property = 'M';
		mutant.Father = 3;
		mutant.MScore = 9;
		mutant.Score = 50;
		babyMutant.Name = "#7CM";
		babyMutant.Property = 'N';
		baby.Name = "#7C";
		baby.Property = 'B';
		baby.Mother = 5;
		// A mutant loses its trailing M and its mutation fields; a baby that mutated goes back to
		// its baby name and property B; a plain baby keeps its name but loses its Mother link.
		for (var b : List.of(mutant, babyMutant, baby)) b.ClearData2();
		assertEquals(List.of("#12", 0, 0, 0, 0), List.of(mutant.Name, (int) mutant.Property, mutant.Father, mutant.MScore, mutant.Score));
		assertEquals(List.of("#7C", 'B'), List.of(babyMutant.Name, babyMutant.Property));
		assertEquals(List.of("#7C", 'B', 0), List.of(baby.Name, baby.Property, baby.Mother));
	}

	@Test
	void aChildTakesWholeHiddenSlotsFromTheMother() {
		brains(0, 0);
		for (float[] row : s.Brain[1].Data) Arrays.fill(row, 1);
		for (float[] row : s.Brain[2].Data) Arrays.fill(row, 2);
		// Lists all 15 hidden slots as candidates.
		for (int i = 0; i < 15; i++) s.MutateAxon2.append(i);
		s.PrevScoreD = 300;
		// A score gap of 50 against a spread of 300 takes 7 - 1 = 6 slots from the mother.
		s.Mate(1, 2, 50);
		// The ten children of the mating are brains 102 to 111.
		for (int c = 102; c < 112; c++) {
			float[][] data = s.Brain[c].Data;
			// A slot counts as the mother's when row 14 holds her value 2 in that column.
			List<Integer> slots = IntStream.range(0, 15).filter(m -> data[14][m] == 2).boxed().toList();
			assertEquals(6, slots.size());
			for (int m = 0; m < 15; m++) {
				float parent = slots.contains(m) ? 2 : 1;
				// Rows 14 to 16 in column m, and row m itself when m is below 14, come from the
				// same parent, so a slot's weights move as one unit.
				for (int k = 14; k < 17; k++) assertEquals(parent, data[k][m]);
				for (int k = 0; k < 15 && m < 14; k++) assertEquals(parent, data[m][k]);
			}
		}
	}
}
