/*
 * Runs a Processing sketch in which two fighters battle on a 256x224 stage while a neuroevolution
 * tournament breeds the small neural networks that drive them. draw() advances one frame of the
 * current round, or a whole round when Skip is set. ShowRoundEnd then adds the result to each
 * fighting brain's totals, and Initialize advances the stage machine in StageN, picks the next
 * pair into BrainN1/BrainN2 and rebuilds both MegaMan objects. The stages create 100 brains from
 * random candidates, test them against a copy of the champion, hill-climb single weights, breed
 * children from pairs and cull through five-brain round-robin groups; the generation end ranks Top
 * and revives 40 survivors. Nearly all state lives in applet fields shared by every method, and
 * SaveFile/LoadFile write and read that state as a CSV table.
 */
import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.data.IntList;
import processing.data.Table;

/**
 * All tournament, display and input state is held in fields of this applet; the nested classes
 * read them directly, e.g. MegaMan reads Man, Brain, FrameN and UseBrainEvery.
 */
public class HL_MegaManBattleAI extends PApplet {

	/**
	 * Node counts of the input, hidden and output layers. Index 14 of the first two layers is a
	 * bias fixed at 1, so each BrainC.Data has 17 rows: rows 0..13 feed hidden nodes 0..13 from
	 * the 15 inputs, and rows 14..16 feed the three outputs from the 15 hidden values.
	 */
	final int[] BrainHeight = { 15,15,3 };
	/**
	 * While true, Initialize keeps Skip at least 1, so every round is simulated without drawing.
	 */
	boolean ASAP = false;
	/**
	 * While true, the generation-end screen calls NextGeneration at once instead of waiting for a
	 * click; when false, reaching that screen also clears ASAP.
	 */
	boolean ALAP = false;
	boolean DrawBrain = true;
	boolean Pause = false;
	boolean DrawGenerationEnd = true; 
	boolean InputLoadG = false;
	/**
	 * Scale from the 400x224 logical layout to window pixels: every draw coordinate is multiplied
	 * by it and mouse positions are divided by it.
	 */
	int SizeM = 4;
	int Time;
	int FrameN;
	/**
	 * Frame at which the unchanged-input check ends the round; Initialize sets -2 so the first
	 * match only arms it.
	 */
	int FrameCheckSame;
	int mouseXM;
	int mouseYM;
	/**
	 * Brains are evaluated only on frames where FrameN is a multiple of this, and the last button
	 * decisions stay held in between. Example: 6 gives 10 decisions per second at 60 frames per
	 * second.
	 */
	int UseBrainEvery = 6;
	/**
	 * Frames still to simulate in this draw call; CheckInjury sets it to 0 on a knockout.
	 */
	int LoopTime;
	/**
	 * Index into Man of the fighter the keyboard drives; SetKey ignores keys when that fighter has
	 * a brain.
	 */
	int PlayerControl = 0;
	int RoundEndShowTime = 120;
	/**
	 * Round state: -1 while fighting, a positive number of frames to keep the result on screen, 0
	 * to set up the next round, and -2 for the generation-finished screen.
	 */
	int RoundEnd = -1;
	/**
	 * When above 0, rounds run without drawing; Initialize lowers it by one per round unless ASAP
	 * holds it at 1 or more.
	 */
	int Skip = 0;
	int Generation = 0;
	int GenerationRound = 0;
	int GenerationRate = 0;
	/**
	 * Stage number: 1 creates the first 100, 2 is the first test against the champion copy, 3..5
	 * are culling group fights, 6 is the later test against the champion copy, 7 mutation and 8
	 * breeding.
	 */
	int StageN = 0;
	/**
	 * Slot of the brain ranked first when stage 2 or 6 began; slot 101 holds a copy of it as the
	 * fixed opponent.
	 */
	int FChampion = 0;
	int StageEnd = 0;
	int SelectedBrain = 0;
	/**
	 * First rank shown in the 8x8 grid of the generation-end screen; the arrow keys move it by one
	 * row of 8.
	 */
	int SelectBrainStart = 1;
	/**
	 * Replay sequence read by Initialize: 0 is normal play, 1..14 replay the selected brain's
	 * stored matches, 18 is a human fight, 20 and 21 are two rounds against Top[1], and 15 returns
	 * to the end screen. Any nonzero value keeps results out of brain totals and history.
	 */
	int Replay = 0;
	/**
	 * Brain slots for Man[0] and Man[1] in the next round; 0 gives a keyboard-driven fighter.
	 */
	int BrainN1 = 101;
	int BrainN2 = 102;
	/**
	 * Offset into BrainP of the current five-brain group, which is
	 * BrainP[Game5Start+1..Game5Start+5]; -1 when no group plays and -2 on the generation-end
	 * screen.
	 */
	int Game5Start = -1;
	/**
	 * Position in BrainP of the brain facing the champion copy in stages 2 and 6, of the brain
	 * being mutated in stage 7, and of the breeding pair in the TopShuffle lists in stage 8.
	 */
	int GameVsChampion = 0;
	/**
	 * Stage 7 state: MutateStart counts the weights finished for the current brain (0..9),
	 * MutateA1/MutateA2 are the row and column of the weight being stepped, MutateStep is added
	 * per try, and the L/R best values keep the best weight found going down and going up.
	 */
	int MutateStart = 0;
	int MutateA1;
	int MutateA2;
	float MutateStep;
	float MutateLBest;
	float MutateRBest;
	float MutateOriginal;
	/**
	 * Shuffled pools of weight rows (0..16) and of columns, which are also hidden node numbers
	 * (0..14); stage 7 takes its ten weight coordinates from the front of each, and Mate takes the
	 * first z of the second as hidden nodes to inherit.
	 */
	IntList MutateAxon1 = new IntList();
	IntList MutateAxon2 = new IntList();
	/**
	 * True while the current weight is being stepped downward; the search then restarts upward
	 * from the original value.
	 */
	boolean MutateLeft = false;
	/**
	 * One-based list of brain slots that schedules the fights: groups of five, challengers of the
	 * champion, or alive slots first and dead slots from 41 on. The end-of-generation family count
	 * also borrows its low entries as scratch.
	 */
	int[] BrainP = new int[106];
	/**
	 * Slots of the five brains in the current group (1..5), and the same slots ordered by score
	 * with the best at 1.
	 */
	int[] Game5 = new int[6];
	int[] Game5Top = new int[6];
	/**
	 * Activations per fighter and layer, written by MegaMan.Calculate and read by DrawBrain and by
	 * the stall check in draw().
	 */
	float[][][] BrainValue = new float[2][3][BrainHeight[0]];
	/**
	 * Each fighter's inputs, without the bias, as of the last brain frame where they differed; the
	 * stall check in draw() compares against them.
	 */
	float[][] BrainPrevValueIn = new float[2][BrainHeight[0] - 1];
	String[] BrainInputName = { "Y Speed","Face","Shootable","Jumpable","T_Injury","EnemyXD","EnemyYD","EShot0","EShot0XD","EShot0YD","EShot1","EShot1XD","EShot1YD","ET_Injury","Bias" };
	String[] BrainOutputName = { "LR","B","A" };
	Table table;

	/**
	 * The two fighters of the current round; Initialize replaces both before every round, which
	 * resets HP, position and shots.
	 */
	MegaMan[] Man;
	/**
	 * Slots 1..100 hold the population and 101 the champion copy, or random candidates 101..125
	 * during stage 1; 102..111 hold the mutant or the children under test. Slot 0 stays empty
	 * because BrainN 0 means no brain.
	 */
	BrainC[] Brain;
	ButtonC Button1;
	ButtonC Button2;
	ButtonC Button3;
	ButtonC Button4;
	ButtonC Button5;
	ButtonC Button6;
	/**
	 * The last six finished tournament rounds, newest first, drawn as coloured tiles at the top of
	 * the sidebar.
	 */
	PrevRoundC[] PrevRound;

	/**
	 * Sizes the window from SizeM, loads fonts and images, fills the mutation pools and sets up
	 * the first round; with Generation 0, Initialize gives both fighters slot 0, so the first
	 * round is played from the keyboard.
	 */
	public void setup() {
		background(0);
		surface.setSize(400 * SizeM, 224 * SizeM);
		frameRate(60);
		strokeWeight(2);
		noStroke();
		surface.setTitle("Rockman vs. Mega Man");
		FontNES = createFont("PressStart2P.ttf", 6 * SizeM);
		FontX = createFont("", 4 * SizeM);
		FontYH = createFont("Microsoft YaHei", 4 * SizeM);
		FontBold = createFont("Arial Bold", 4 * SizeM);
		fill(255);
		textSize(4 * SizeM);
		textFont(FontX);
		textAlign(LEFT, TOP);

		// Files are numbered from 00 by nf, e.g. M00.png to M25.png for the 26 fighter frames.
		for (int i = 0; i < ImageMegaMan.length; i++) {
			ImageMegaMan[i] = loadImage("M" + nf(i, 2) + ".png");
		}
		for (int i = 0; i < ImageBack.length; i++) {
			ImageBack[i] = loadImage("Back" + nf(i, 2) + ".png");
		}
		for (int i = 0; i < ImageZ.length; i++) {
			ImageZ[i] = loadImage("Z" + nf(i, 2) + ".png");
		}
		
		for( int i=0; i<17; i++ ){  MutateAxon1.append(i);  }
		for( int i=0; i<15; i++ ){  MutateAxon2.append(i);  }


		// Slot 0 is never filled, so 126 entries give slots 1..125.
		Brain = new BrainC[126];
		PrevRound = new PrevRoundC[6];
		// Placeholders with RoundN 0 stop the history loop in draw() until real rounds replace
		// them.
		for (int i = 0; i < 6; i++) { PrevRound[i] = new PrevRoundC(0, "", "", 0, 0, 0); }

		Initialize();
	}

	/**
	 * Every frame redraws the sidebar, then branches on RoundEnd: fight frames, a result pause,
	 * setting up the next round, or the generation-end grid.
	 */
	public void draw() {
		mouseXM = mouseX / SizeM;
		mouseYM = mouseY / SizeM;
		fill(0);
		// Clears only the sidebar; the stage on the left is repainted by the background tiles
		// while fighting and is left as is during the result pause.
		rect(256 * SizeM, 0 * SizeM, 144 * SizeM, 224 * SizeM);
		fill(255);
		textFont(FontBold);
		if (Generation > 0)
		{
			textAlign(RIGHT, TOP);
			textSize(9 * SizeM);
			// Integer percent of the generation's rounds played, set in ShowRoundEnd.
			text(GenerationRate + "%", 398 * SizeM, 0 * SizeM);
			textSize(6 * SizeM);
			text(RoundTotal + " / " + GenerationRound, 398 * SizeM, 10 * SizeM);
		}
		textSize(12 * SizeM);
		textAlign(LEFT, TOP);
		text("Generation " + Generation, 258 * SizeM, 1 * SizeM);
		textFont(FontYH);
		textSize(4 * SizeM);
		text("Population: " + Population, 260 * SizeM, 45 * SizeM);
		text("Stage: " + Stage, 300 * SizeM, 45 * SizeM);
		text("Round: " + Round + "/" + GameRound, 368 * SizeM, 45 * SizeM);
		textAlign(CENTER, TOP);
		text(Subtitle2, 328 * SizeM, 53 * SizeM);
		textSize(5 * SizeM);
		textAlign(RIGHT, TOP);
		fill(224, 176, 255);
		text("Rockman vs. MegaMan  v1.0 by ExampleAuthor", 396 * SizeM, 216 * SizeM);
		textAlign(CENTER, CENTER);
		// Tiles stop at the first empty history entry.
		for (int i = 0; i < 6; i++)
		{
			if (PrevRound[i].RoundN > 0)
			{
				// Text brightness rises with the tile's opacity: alpha 0 gives 128, alpha 254
				// gives 255.
				int c = min(255, 128 + PrevRound[i].c4 / 2);
				fill(PrevRound[i].c1, PrevRound[i].c2, PrevRound[i].c3, PrevRound[i].c4);
				rect((256 + i * 24) * SizeM, 60 * SizeM, 24 * SizeM, 22 * SizeM);
				fill(c);
				textSize(4 * SizeM);
				text("Round " + PrevRound[i].RoundN, (268 + i * 24) * SizeM, 64 * SizeM);
				text(PrevRound[i].HP1 + " - " + PrevRound[i].HP2, (268 + i * 24) * SizeM, 76 * SizeM);
				// The round winner's name is drawn slightly larger, and a yellow name belongs to
				// last generation's champion.
				if (PrevRound[i].w == 1)
					textSize(4 * SizeM);
				else
					textSize(3.5F * SizeM);
				if (PrevRound[i].c == 1)
					fill(255, 240, 144);
				text(PrevRound[i].BrainN1N, (262 + i * 24) * SizeM, 70 * SizeM);
				if (PrevRound[i].w == -1)
					textSize(4 * SizeM);
				else
					textSize(3.5F * SizeM);
				if (PrevRound[i].c == 2)
					fill(255, 240, 144);
				else
					fill(c);
				text(PrevRound[i].BrainN2N, (274 + i * 24) * SizeM, 70 * SizeM);
			}
			else { break; }
		}
		// The ten best alive brains as left in Top by the latest CalculateTop; a rank holding 0
		// shows only its number.
		for (int i = 1; i <= 10; i++)
		{
			int b = Top[i];
			int h = 82 + (i - 1) * 13;
			fill(b > 0 ? 216 : 40, b > 0 ? 64 : 40, b > 0 ? 96 : 40, 255 - (i - 1) * 25);
			rect(256 * SizeM, h * SizeM, 104 * SizeM, 13 * SizeM);
			textSize(5 * SizeM);
			textAlign(LEFT, TOP);
			if (b > 0)
			{
				if (Brain[b].PrevRank == 1) { fill(255, 240, 144); } else { fill(255 - (i - 1) * 10); }
				text(nf(i, 2) + "   " + Brain[b].Name, 260 * SizeM, h * SizeM);
				textAlign(CENTER, TOP);
				text(Brain[b].WinCount + "/" + Brain[b].MatchCount, 300 * SizeM, h * SizeM);
				text("Score: " + Brain[b].Score, 334 * SizeM, h * SizeM);
				textSize(4 * SizeM);
				text("Attack: " + Brain[b].AttackSuccess + "/" + Brain[b].AttackCount, 273 * SizeM, (h + 7) * SizeM);
				text("Defense: " + Brain[b].DefenseSuccess + "/" + Brain[b].DefenseCount, 308 * SizeM, (h + 7) * SizeM);
				// Second line: the rank in the previous generation if any, else a mutant's score
				// gain, else the mother of a bred brain.
				if (Brain[b].PrevRank > 0)
					text("PrevRank: " + Brain[b].PrevRank, 343 * SizeM, (h + 7) * SizeM);
				else if (Brain[b].Property >= 'M')
					text("MScore: " + Brain[b].MScore, 343 * SizeM, (h + 7) * SizeM);
				else if (Brain[b].Mother > 0)
					text("Mother: " + Brain[Brain[b].Mother].Name, 343 * SizeM, (h + 7) * SizeM);
			}
			else { fill(128 - (i - 1) * 10); text(nf(i, 2), 260 * SizeM, h * SizeM); }
		}
		textSize(4 * SizeM);
		textAlign(CENTER, TOP);
		// While a group plays, list it by current standing: ranks below Game5KillFrom are blue,
		// the rest orange, and the two brains now fighting are brightened by 48.
		if (Game5Start >= 0)
		{
			for (int i = 1; i <= 5; i++)
			{
				int b = Game5Top[i];
				int h = 82 + (i - 1) * 26;
				int in = b == BrainN1 || b == BrainN2 ? 48 : 0;
				fill(i < Game5KillFrom ? 6 + in : 96 + in, i < Game5KillFrom ? 34 + in : 48 + in, i < Game5KillFrom ? 166 + in : 0 + in, 255 - (i - 1) * 50 + in);
				rect(360 * SizeM, h * SizeM, 40 * SizeM, 26 * SizeM);
				if (Brain[b].Score < 0) { fill(216, 64, 96); } else { fill(159 + in * 2); }
				text("Score: " + Brain[b].Score, 380 * SizeM, (h + 7) * SizeM);
				fill(159 + in * 2);
				text("Attack: " + Brain[b].AttackSuccess + "/" + Brain[b].AttackCount, 380 * SizeM, (h + 13) * SizeM);
				text("Defense: " + Brain[b].DefenseSuccess + "/" + Brain[b].DefenseCount, 380 * SizeM, (h + 19) * SizeM);
				if (Brain[b].PrevRank == 1)
					fill(255, 240, 144);
				if (in > 0)
					textSize(5 * SizeM);
				text(Brain[b].Name + "  " + Brain[b].WinCount + "/" + Brain[b].MatchCount, 380 * SizeM, (in > 0 ? h : h + 1) * SizeM);
				textSize(4 * SizeM);
			}
		}
		else if( StageN == 2 || StageN == 6 )
		{
			for (int i = 1; i <= 5; i++)
			{
				// Row 1 is the champion copy; rows 2..5 are challengers BrainP[GameVsChampion-1]
				// to BrainP[GameVsChampion+2], so the current one sits on row 3.
				int b = i == 1 ? 101 : BrainP[GameVsChampion + i - 3];
				int h = 82 + (i - 1) * 26;
				int in = b == BrainN1 || b == BrainN2 ? 48 : 0;
				fill(i < 2 ? 6 + in : 96 + in, i < 2 ? 34 + in : 48 + in, i < 2 ? 166 + in : 0 + in, 255 - (i - 1) * 50 + in);
				rect(360 * SizeM, h * SizeM, 40 * SizeM, 26 * SizeM);
				// Slots that hold 0 leave the row blank.
				if (b > 0)
				{
					if (Brain[b].Score < 0) { fill(216, 64, 96); } else { fill(159 + in * 2); }
					text("Score: " + Brain[b].Score, 380 * SizeM, (h + 7) * SizeM);
					fill(159 + in * 2);
					text("Attack: " + Brain[b].AttackSuccess + "/" + Brain[b].AttackCount, 380 * SizeM, (h + 13) * SizeM);
					text("Defense: " + Brain[b].DefenseSuccess + "/" + Brain[b].DefenseCount, 380 * SizeM, (h + 19) * SizeM);
					if (Brain[b].PrevRank == 1)
						fill(255, 240, 144);
					if (in > 0)
						textSize(5 * SizeM);
					text(Brain[b].Name + "  " + Brain[b].WinCount + "/" + Brain[b].MatchCount, 380 * SizeM, (in > 0 ? h : h + 1) * SizeM);
					textSize(4 * SizeM);
				}
			}
		}
		else if( StageN == 7 || StageN == 8 )
		{
			int h = 96;
			int s1,s2,s3,s4;
			String t1,t2;
			if( StageN == 7 )
			{
				// Stage 7: s1 is the original's score, s2 the best gain so far, s3 the best score
				// clamped to ±200 for the colour, s4 the best score.
				s1 = Brain[BrainP[GameVsChampion]].Score;
				s2 = MutateBestScore - s1;
				s3 = MutateBestScore > 200 ? 200 : MutateBestScore < -200 ? -200 : MutateBestScore;
				s4 = MutateBestScore;
				t1 = Brain[BrainP[GameVsChampion]].Name;
				t2 = "M";
			}
			else
			{
				// Stage 8: s1 is the father's score, s2 his lead over the mother, s3 the live
				// score of Man[0] clamped to ±200, s4 the mother's score.
				s1 = Brain[TopShuffle3.get(GameVsChampion)].Score;
				s2 = TopShuffle2.get(GameVsChampion);
				s3 = Man[0].Score > 200 ? 200 : Man[0].Score < -200 ? -200 : Man[0].Score;
				s4 = Brain[TopShuffle4.get(GameVsChampion)].Score;
				t1 = Brain[TopShuffle3.get(GameVsChampion)].Name;
				t2 = Brain[TopShuffle4.get(GameVsChampion)].Name;
			}
			// s3 from -200 to 200 moves the tile from (224,80,0) to (64,96,248), and its opacity
			// grows with s2 up to 255.
			fill(144 - s3 * 80 / 200, 88 + s3 * 8 / 200, 124 + s3 * 124 / 200, 55 + min(s2,200));
			rect( 360 * SizeM, 82 * SizeM, 40 * SizeM, 14 * SizeM ); 
			fill(255,155+min(s2,100));
			textSize(5 * SizeM);
			text(t1, 370 * SizeM, 82 * SizeM );
			text(t2, 390 * SizeM, 82 * SizeM );
			text(s1, 370 * SizeM, 88 * SizeM );
			text(s4, 390 * SizeM, 88 * SizeM );
			textFont(FontX);
			textSize(4 * SizeM);
			fill(240);
			// Log lines from AddMutateText, newest at the top.
			for( int i=0; i<MutateText.length; i++ )
			{
				text(MutateText[i], 380 * SizeM, (h + i*5) * SizeM);
			}
		}
		else if (SelectedBrain > 0)
		{
			int h = 82;
			if (SelectedBrain == FChampion) { fill(255, 240, 144); } else { fill(255); }
			textSize(5 * SizeM);
			text(Brain[SelectedBrain].Name + "  " + Brain[SelectedBrain].WinCount + "/" + Brain[SelectedBrain].MatchCount, 380 * SizeM, h * SizeM);
			textSize(4 * SizeM);
			if (Brain[SelectedBrain].PrevRank > 0)
				text("PrevRank: " + Brain[SelectedBrain].PrevRank, 380 * SizeM, (h + 7) * SizeM);
			else if (Brain[SelectedBrain].Property >= 'M')
				text("MScore: " + Brain[SelectedBrain].MScore, 380 * SizeM, (h + 7) * SizeM);
			else
				text("Mother: " + Brain[Brain[SelectedBrain].Mother].Name, 380 * SizeM, (h + 7) * SizeM);
			fill(240);
			// Match rows fill in order, so the first empty row ends the list. Losses are red; wins
			// where the opponent's HP reached 0 are yellow, read from column 4 - side (4 for side
			// 0, 3 for side 1).
			for (int i = 0; i < 14; i++)
			{
				if (Brain[SelectedBrain].Match[i][0] > 0)
				{
					if (Brain[SelectedBrain].Match[i][2] > 0) { fill(216, 64, 96); }
					else if (Brain[SelectedBrain].Match[i][4 - Brain[SelectedBrain].Match[i][1]] == 0) { fill(255, 240, 144); }
					else { fill(240); }
					// Each name is placed on the side that brain fought from, with the HP of both
					// sides between.
					text(Brain[SelectedBrain].Match[i][1] == 0 ?
						Brain[SelectedBrain].Match[i][3] + " - " + Brain[SelectedBrain].Match[i][4] + "   " + Brain[Brain[SelectedBrain].Match[i][0]].Name :
						Brain[Brain[SelectedBrain].Match[i][0]].Name + "   " + Brain[SelectedBrain].Match[i][3] + " - " + Brain[SelectedBrain].Match[i][4],
						380 * SizeM, (h + 12 + i * 5) * SizeM);
				}
				else { break; }
			}
		}

		//Buttons
		Button1 = new ButtonC(256, 18, 144, 13, 5, Generation == 0 ? "Create first generation" : RoundEnd == -2 ? "Next generation" : "Finish this generation", 8, -1);
		// Buttons draw themselves and read the hover state in their constructors, so they are
		// rebuilt each frame; Button3..Button6 are rebuilt only on the setup and generation-end
		// screens and otherwise keep their old objects and MouseOn flags.
		Button2 = new ButtonC(256, 31, 144, 13, 2, "Evolve continuously", 8, -1);
		if (Generation == 0)
		{
			Button3 = new ButtonC(360, 160, 40, 12, 3, "Size: " + SizeT, 6, -1);
			Button5 = new ButtonC(360, 172, 40, 20, 7, "Use brain\nevery: " + UseBrainEveryT, 6, -1);
			Button4 = new ButtonC(360, 192, 40, 20, 1, "Load" + "\n" + LoadG, 6, -1);
		}
		else if (RoundEnd == -2)
		{
			Button3 = new ButtonC(360, 167, 40, 11, 3, "Replay", 6, -1);
			Button5 = new ButtonC(360, 178, 40, 11, 7, "Fight", 6, -1);
			Button6 = new ButtonC(360, 189, 40, 11, 4, "Champion", 6, -1);
			Button4 = new ButtonC(360, 200, 40, 12, 1, "Save", 6, -1);
		}

		if (RoundEnd == -1)
		{
			if (Skip == 0)
			{
				// Four 64-wide background tiles cover the 256-wide stage.
				image(ImageBack[0], 0 * SizeM, 0 * SizeM, ImageBack[0].width * SizeM, ImageBack[0].height * SizeM);
				image(ImageBack[0], 64 * SizeM, 0 * SizeM, ImageBack[0].width * SizeM, ImageBack[0].height * SizeM);
				image(ImageBack[0], 128 * SizeM, 0 * SizeM, ImageBack[0].width * SizeM, ImageBack[0].height * SizeM);
				image(ImageBack[0], 192 * SizeM, 0 * SizeM, ImageBack[0].width * SizeM, ImageBack[0].height * SizeM);
				textFont(FontYH);
				textSize(6 * SizeM);
				textAlign(CENTER, TOP);
				fill(0);
				text(Subtitle, 128 * SizeM + 2, 216 * SizeM + 2);
				fill(255);
				text(Subtitle, 128 * SizeM, 216 * SizeM);
				// Subtitle stays for SubtitleTimer frames, then clears.
				if (SubtitleTimer > 0) { SubtitleTimer--; } else { Subtitle = ""; }
				textFont(FontX);
				textSize(4 * SizeM);
				textAlign(LEFT, TOP);
			}
			// When skipping, 3609 frames is more than the 3600-frame round, so the loop finishes
			// the round in this draw call; otherwise one frame per call.
			LoopTime = Skip > 0 ? 3609 : 1;
			while (LoopTime > 0)
			{
				FrameN++;

				// Both fighters decide and take hits before either moves, so both brains see
				// positions from the same frame.
				for (int i = 0; i < 2; i++)
				{
					Man[i].Calculate();
					if (DrawBrain && Skip == 0 && Man[i].BrainControl) { Man[i].DrawBrain(); }
					Man[i].CheckInjury();
				}//for i
				for (int i = 0; i < 2; i++)
				{
					// In the first 20 frames of the 31-frame injury timer a fighter can neither
					// walk nor shoot; CheckInjury moves it instead.
					if (Man[i].TimerInjury <= 10) { Man[i].Move(); }
					Man[i].ShotMove();
					if (Man[i].TimerInjury <= 10) { Man[i].Shoot(); }
					// Saved after Shoot so the next Shoot can demand that B is released between
					// shots.
					Man[i].PrevPressB = Man[i].PressB;
					if (Skip == 0)
					{
						// Each fighter is drawn exactly once per frame, but every three frames the
						// draw order swaps, so neither sprite stays on top.
						if (FrameN % 6 < 3) { Man[i].Display(); }
						else { Man[(i == 0) ? 1 : 0].Display(); }
						Man[i].CalculateScore();
						if( RoundEnd == -1 ){ Man[i].TestValue2(); }
						Man[i].ShowJoypad();
					}

				}//for i

				// Both brains unchanged for a full second of checks: end the round early
				if (FrameN % UseBrainEvery == 0 && FrameN >= FrameCheckSame && Man[0].BrainControl && Man[1].BrainControl)
				{
					boolean same = true;
					for( int i = 0; i < 2; i++ )
					{
						if( same ){
						for (int j = 0; j < BrainHeight[0] - 1; j++)
						{
							if (BrainPrevValueIn[i][j] != BrainValue[i][0][j])
								{
									same = false;
									break;
								}
						}//for j
						}
						else break;
					}
					if (same)
					{
						// FrameCheckSame starts at -2, so the first match only arms the deadline, on the
						// first brain frame at least 60 frames on. Example: every 7 gives 63.
						// Jumping FrameN to 3600 makes the check below end the round this frame.
						// The "L" suffix marks a round that ended this way.
						if( FrameN == FrameCheckSame )
						{
							Time = 60 - FrameN / 60;
							FrameN = 3600;
							RoundEndTime = Time + "L";
						}
						else FrameCheckSame = FrameN + (59 / UseBrainEvery + 1) * UseBrainEvery;
					}
					else{
						for (int i = 0; i < 2; i++)
						{
							for (int j = 0; j < BrainHeight[0] - 1; j++)
							{
								BrainPrevValueIn[i][j] = BrainValue[i][0][j];
							}
						}
					}
				}

				// 3600 frames is 60 seconds at 60 per second; a knockout sets RoundEnd to 0
				// instead.
				if (FrameN == 3600 || RoundEnd == 0)
				{
					ShowRoundEnd();
					break;
				}
				LoopTime--;
			}
			// Seconds left, e.g. FrameN 1830 gives 60 - 30 = 30.
			Time = 60 - FrameN / 60;
			if (Skip == 0) { ShowRoundData(); }
			return;
		}
		else if( RoundEnd > 0 ) { RoundEnd--; }
		else if (RoundEnd == 0)
		{
			// Only tournament rounds enter the history; Round wraps to 1 after GameRound, which
			// Initialize reads as the start of a new cycle.
			if (Round > 0 && Replay == 0)
			{
				PrevRound[5] = PrevRound[4];
				PrevRound[4] = PrevRound[3];
				PrevRound[3] = PrevRound[2];
				PrevRound[2] = PrevRound[1];
				PrevRound[1] = PrevRound[0];
				// Last argument marks which side, if any, was last generation's champion.
				PrevRound[0] = new PrevRoundC(Round, Brain[BrainN1].Name, Brain[BrainN2].Name, Man[0].HP, Man[1].HP, Brain[BrainN1].PrevRank == 1 ? 1 : Brain[BrainN2].PrevRank == 1 ? 2 : 0);
				Round++;
				RoundTotal++;
				if( Round > GameRound ){ Round = 1; }
			}
			// Generation end, reached when RoundTotal passes GenerationRound after stage 5.
			if (RoundTotal > GenerationRound)
			{
				int t;
				// The final group's loser dies here, because the kill normally happens when the
				// next group starts and none follows.
				Brain[ Game5Top[5] ].Alive = false;
				AddTo6580( Game5Top[5] );
				Population--;
				// Ranks the 64 alive brains into 1..64; ranks 65..100 still hold the brains killed
				// in stages 5 and 3, sorted by AddTo6580 and AddTo81100.
				CalculateTop(64);
				// First generation: only the top 40 of the 64 survivors stay alive.
				if (Generation == 1)
					{
						for (int i = 41; i <= 64; i++)
							Brain[Top[i]].Alive = false;
						Population = 40;
					}
					else
					{
						// Later generations: everyone is marked dead, and then the first 40 of
						// ranks 1..100 not flagged Duplicate are revived, so brains killed in
						// stages 3 and 5 can come back.
						for (int i = 1; i <= 64; i++)
							Brain[Top[i]].Alive = false;
						// Of a mutant and the brain it came from, whichever ranks lower is
						// flagged, so the pair never takes two places.
						for (int i = 1; i < 100; i++)
						{
							t = Top[i];
							if( Brain[t].Duplicate == 0 )
							{
								if( Brain[t].Property >= 'M' )
								{
									for (int j = i + 1; j <= 100; j++)
										{ if( Top[j] == Brain[t].Father )
											{ Brain[Top[j]].Duplicate = 1; break; }
										}
								}
								else
								{
									for (int j = i + 1; j <= 100; j++)
										{ if( Brain[Top[j]].Father == t )
											{ Brain[Top[j]].Duplicate = 1; break; }
										}
								}
							}//if Duplicate
						}//for i
						// Caps each family of bred brains (Property B or N, same Origin) at the
						// first unflagged one in rank order plus four more: c counts from 2, and
						// the sixth member onward is flagged. -1 marks a kept member so it is not
						// treated as a family head.
						for( int i=1; i<95; i++ )
						{
							t = Top[i];
							if( Brain[t].Duplicate == 0 && (Brain[t].Property == 'B' || Brain[t].Property == 'N') )
							{
								int c=2;
								for (int j = i + 1; j <= 100; j++)
								{
									int d = Top[j];
									if( Brain[d].Origin == Brain[t].Origin && Brain[d].Duplicate == 0 && (Brain[d].Property == 'B' || Brain[d].Property == 'N') )
									{ 
										if( c > 5 ) { Brain[d].Duplicate = 1; } 
										else { Brain[d].Duplicate = -1; c++; }
									}
								}
							}
						}
						Population = 0;
						for( int i=1; i<=100; i++ )
						{
							// Revives in rank order until 40 are alive.
							if( Brain[Top[i]].Duplicate < 1 ) { Brain[Top[i]].Alive = true; Population++; }
							if( Population == 40 ) break;
						}
						// If last generation's champion fell out but is not flagged, it replaces
						// the lowest-ranked brain revived among ranks 1..99.
						if( !Brain[FChampion].Alive && Brain[FChampion].Duplicate < 1 ) 
						{ 
							int i=99;
							while( !Brain[Top[i]].Alive ) i--;
							Brain[Top[i]].Alive = false;
							Brain[FChampion].Alive = true;
						}
					}
				// cf counts distinct Origins among the alive, collected in BrainP[0..] as scratch;
				// cpb counts Property 0 or M, cn brains with no previous rank, and the last two
				// count revivals from ranks 65..80 and 81..100.
				int cf=0, cpb=0, cn=0, c6580=0, c81100=0;
				for( int i=1; i<=100; i++ ){ 
					if( Brain[Top[i]].Alive ) 
					{ 
						int cj=0;
						while( cj<cf && BrainP[cj] != Brain[Top[i]].Origin ){ cj++; } 
						if( cj == cf ) { BrainP[cf] = Brain[Top[i]].Origin; cf++; }
						if( Brain[Top[i]].Property == 0 || Brain[Top[i]].Property == 'M' ) { cpb++; }
						if( Brain[Top[i]].PrevRank == 0 ) { cn++; }
						if( i > 64 ) { if( i > 80 ) { c81100++; } else { c6580++; } }
					} 
				}
				// Slot of the lowest-ranked alive brain.
				int cl=100; while( !Brain[Top[cl]].Alive ){ cl--; } cl = Top[cl];
				Subtitle2 = "Families: "+cf + "   Pure-blood: "+cpb + "   New: "+cn + "   65-80: "+c6580 + "   81-100: "+c81100 + "   Last: "+Brain[cl].Name;
				// RoundTotal is one past GenerationRound here, so this makes the display read
				// GenerationRound / GenerationRound.
				RoundTotal--;
				Round = GameRound;
				Stage = "Generation finished";
				Game5Start = -2;
				SelectBrainStart = 1;
				SelectedBrain = Top[1];
				DrawGenerationEnd = true;
				RoundEnd = -2;
				return;
			}
			Initialize();
		}
		else
		{
			// The grid is drawn once per change; clicks and arrow keys set DrawGenerationEnd to
			// redraw it.
			if (DrawGenerationEnd)
			{
				fill(0);
				rect(0, 0, 256 * SizeM, 224 * SizeM);
				textSize(4 * SizeM);
				textAlign(CENTER, TOP);
				// Shows up to 64 ranks from SelectBrainStart, never past 100, as an 8x8 grid of
				// 32x28 tiles; e.g. rank 10 with start 1 is tile 9, column 1, row 1.
				for (int i = SelectBrainStart; i < min(SelectBrainStart + 64, 101); i++)
				{
					int id = i - SelectBrainStart;
					int ii = i - 1;
					int j = id % 8;
					int k = id / 8;
					int b = Top[i];
					int c = 255 - ii;
					// White outline for the selected brain, grey for others of its family.
					if (b == SelectedBrain) { stroke(255); }
					else if (Brain[b].Origin == Brain[SelectedBrain].Origin) { stroke(192, 128); }
					else { noStroke(); }
					colorMode(HSB, 360, 100, 100);
					// Hue steps 8 degrees per rank, dead brains are grey, and lower ranks fade.
					fill((ii * 8) % 360, Brain[b].Alive ? 50 : 0, Brain[b].Alive ? 80 : 50, 255 * (100 - ii) / 100);
					rect(j * 32 * SizeM, k * 28 * SizeM, 32 * SizeM, 28 * SizeM);
					noStroke();
					colorMode(RGB, 255, 255, 255);
					if (Brain[b].Score < 0) fill(216, 64, 96, c); else fill(c);
					text("Score: " + Brain[b].Score, (j * 32 + 16) * SizeM, (k * 28 + 5) * SizeM);
					fill(c);
					text("Attack: " + Brain[b].AttackSuccess + "/" + Brain[b].AttackCount, (j * 32 + 16) * SizeM, (k * 28 + 9) * SizeM);
					text("Defense: " + Brain[b].DefenseSuccess + "/" + Brain[b].DefenseCount, (j * 32 + 16) * SizeM, (k * 28 + 13) * SizeM);
					text("BM: " + Brain[b].BestMatch + " " + Brain[b].BestMatchScore, (j * 32 + 16) * SizeM, (k * 28 + 17) * SizeM);
					text("WM: " + Brain[b].WorstMatch + " " + Brain[b].WorstMatchScore, (j * 32 + 16) * SizeM, (k * 28 + 21) * SizeM);
					if (Brain[b].PrevRank == 1)
						fill(255, 240, 144);
					text(Brain[b].Name + "  " + Brain[b].WinCount + "/" + Brain[b].MatchCount, (j * 32 + 16) * SizeM, (k * 28 + 1) * SizeM);
					textSize(4 * SizeM);
				}
			DrawGenerationEnd = false;
			fill(255);
			if (ALAP)
				{ NextGeneration(); }
			else
				ASAP = false;
			return;
			}
		}//if RoundEnd

	}//end of draw()

	/**
	 * Draws the round number, fighter names and seconds left over the stage.
	 */
	public void ShowRoundData()
	{
		textFont(FontNES);
		textSize(6 * SizeM);
		textAlign(CENTER, CENTER);
		text("Round " + Round, 128 * SizeM, Height1 * SizeM);
		text(Man[0].BrainControl ? "Rockman " + Brain[BrainN1].Name : "Rockman", 48 * SizeM, Height1 * SizeM);
		text(Man[1].BrainControl ? "Mega Man " + Brain[BrainN2].Name : "Mega Man", 208 * SizeM, Height1 * SizeM);
		textSize(12 * SizeM);
		text(nf(Time, 2), 128 * SizeM, (Height1 + 14) * SizeM);
		textSize(4 * SizeM);
		textFont(FontX);
		textAlign(LEFT, TOP);
	}


	/**
	 * Ends a round: picks the winner by HP, computes both scores and the attack and defence
	 * tallies, adds them to the two brains only in a brain-against-brain round outside replays,
	 * refreshes the rankings and draws the result unless skipping.
	 */
	public void ShowRoundEnd()
	{
		int[] shots = new int[2];
		int[] successes = new int[2];
		int[] defShots = new int[2];
		int[] defSuccesses = new int[2];
		println("End of round " + Round);
		// When skipping there is no result pause; draw() sets up the next round on its next call.
		RoundEnd = Skip > 0 ? 0 : RoundEndShowTime;
		Time = 60 - FrameN / 60;
		// Equal HP, including a timeout with no hits, is a draw (2).
		Winner = Man[0].HP > Man[1].HP ? 0 : Man[0].HP < Man[1].HP ? 1 : 2;
		// Integer percent, e.g. 1340 of 2680 rounds gives 50.
		if (Generation > 0) { GenerationRate = floor(RoundTotal * 100 / GenerationRound); }
		for (int i = 0; i < 2; i++)
		{
			int ie = i == 0 ? 1 : 0;
			// Recomputed now that Winner is set, so the win or loss bonus is included.
			Man[i].CalculateScore();
			shots[i] = Man[i].ShotCount;
			// Hits landed equal the opponent's HP lost.
			successes[i] = 14 - Man[ie].HP;
			defShots[i] = Man[ie].DefenseShotCount;
			// defShots[i] counts shots the opponent fired facing this fighter; subtracting the
			// hits it took (14 - HP) leaves those it avoided. Example: 10 such shots and HP 11
			// give 7.
			defSuccesses[i] = defShots[i] - 14 + Man[i].HP;
			if (Man[0].BrainControl && Man[1].BrainControl && Replay == 0)
			{
				int b = Man[i].BrainN;
				Brain[b].Score += Man[i].Score;
				Brain[b].AttackCount += shots[i];
				Brain[b].AttackSuccess += successes[i];
				Brain[b].DefenseCount += defShots[i];
				Brain[b].DefenseSuccess += defSuccesses[i];
				if( Man[i].Score > Brain[b].BestMatchScore ) 
				{ 
					Brain[b].BestMatch = i == 0 ? Brain[BrainN2].Name : Brain[BrainN1].Name;
					Brain[b].BestMatchScore = Man[i].Score;
				}
				if( Man[i].Score < Brain[b].WorstMatchScore ) 
				{ 
					Brain[b].WorstMatch = i == 0 ? Brain[BrainN2].Name : Brain[BrainN1].Name;
					Brain[b].WorstMatchScore = Man[i].Score;
				}
				// Only 14 match rows exist; from the 14th match on, row 13 is overwritten each
				// time.
				int c = min(Brain[b].MatchCount, 13);
				Brain[b].Match[c][0] = Man[ie].BrainN;
				Brain[b].Match[c][1] = i;
				// Row layout: opponent slot, own side, 1 if lost, HP of side 0, HP of side 1.
				Brain[b].Match[c][2] = Winner == ie ? 1 : 0;
				Brain[b].Match[c][3] = Man[0].HP;
				Brain[b].Match[c][4] = Man[1].HP;
				Brain[b].MatchCount++;
			}
		}//for i
		if (Man[0].BrainControl && Man[1].BrainControl && Replay == 0)
		{
			// Refreshes the sidebar's top ten and, during a group, the group order.
			CalculateTop(10);
			if( Game5Start >= 0 ) { CalculateGame5Top(); }
			if (Winner < 2)
			{
				WinnerBrain = Man[Winner].BrainN;
				Brain[WinnerBrain].WinCount++;
			}
		}
		if (Skip == 0)
		{
			fill(0);
			rect(0, 0, 256 * SizeM, 56 * SizeM);
			fill(255);
			textFont(FontNES);
			textSize(12 * SizeM);
			textAlign(CENTER, TOP);
			int h = 20;
			if (Winner == 2)
				text("Draw", 128 * SizeM, 4 * SizeM);
			else
				text("Winner", (64 + Winner * 128) * SizeM, 4 * SizeM);
			textSize(4 * SizeM);
			for (int i = 0; i < 2; i++)
			{
				int x = 64 + i * 128;
				text("Score: " + Man[i].Score, x * SizeM, h * SizeM);
				text("Attack: " + successes[i] + "/" + shots[i], x * SizeM, (h + 6) * SizeM);
				text("Defense: " + defSuccesses[i] + "/" + defShots[i], x * SizeM, (h + 12) * SizeM);
				if (Man[0].BrainControl && Man[1].BrainControl)
				{
					text("Brain " + Brain[Man[i].BrainN].Name + ": " + Brain[Man[i].BrainN].WinCount + "/" + Brain[Man[i].BrainN].MatchCount + "  " + Brain[Man[i].BrainN].Score, x * SizeM, (h + 22) * SizeM);
					text("Attack: " + Brain[Man[i].BrainN].AttackSuccess + "/" + Brain[Man[i].BrainN].AttackCount, x * SizeM, (h + 28) * SizeM);
					text("Defense: " + Brain[Man[i].BrainN].DefenseSuccess + "/" + Brain[Man[i].BrainN].DefenseCount, x * SizeM, (h + 34) * SizeM);
				}
			}//for i
			textSize(4 * SizeM);
			textFont(FontX);
			textAlign(LEFT, TOP);
		}//if skip
	}//end of ShowRoundEnd

	/**
	 * Resets per-round state, lets the current stage choose the next two slots (possibly moving to
	 * the next stage) and builds fresh fighters. It runs after every round and from the buttons,
	 * with Round and RoundTotal already pointing at the round to set up.
	 */
	public void Initialize()
	{
		int Round10 = Round % 10;
		int Round2 = Round % 2;
		// Starts at -1 because draw() increments before use, so the first frame is 0 and both
		// brains decide at once.
		FrameN = -1;
		Winner = 2;
		FrameCheckSame = -2;
		RoundEnd = -1;
		if (Generation == 0) { BrainN1 = 0; BrainN2 = 0; }
		else
		{
			// Stage 1 runs in 60-round cycles: five groups of five random candidates play ten
			// rounds each, the five group winners play a final group, and the final's winner joins
			// the population; 100 cycles make 100 brains from 2500 candidates.
			if( FirstGenerationCreated < 100 )
			{
				if( Round10 == 1 )
				{
					if( Round == 1 )
					{ 
						boolean cg;
						// The very first round only sets up stage 1; each later cycle start first
						// saves the final group's winner.
						if( RoundTotal == 1 ) { Stage = "Creating 100 from 2500"; StageN = 1; GameRound = 60; cg = false; Game5KillFrom = 2; }
						else { cg = true; }
						if( cg )
						{
							FirstGenerationCreated++;
							Population++;
							// Stores the final group's winner as the next population slot and
							// renames it after that slot.
							Brain[Population] = Brain[ Game5Top[1] ];
							Brain[Population].Name = "#" + Population;
							Subtitle2 = "Created: " + Brain[Population].Name + "   " + Brain[Population].WinCount + "/" + Brain[Population].MatchCount + "   Score: " + Brain[Population].Score + "   Origin: #" + Game5Top[1] + "T" + "   BM: " + Brain[Population].BestMatch + " " + Brain[Population].BestMatchScore;
						}
						// 6001 = 100 cycles of 60 rounds plus one, so stage 2 begins.
						if( RoundTotal == 6001 ) 
						{
							Stage = "100 vs. Champion"; StageN = 2; GameRound = 200; Game5Start = -1;
							// Ranking only slots 1..100 keeps the leftover candidates out;
							// afterwards slot 101 is scanned too, so the champion copy ranks while
							// alive.
							BrainTotal2 = 100;
							CalculateTop(100);
							BrainTotal2 = 101;
							FChampion = Top[1];
							for( int i=1; i <= 100; i++ ) { Brain[ Top[i] ].PrevRank = i; }
							for( int i=1; i<=100; i++ ){ Brain[i].ClearData2(); Brain[i].Origin = i; BrainP[i] = i; } //重設 以便挑戰冠軍
							// The copy takes FChampion's weights and Origin with fresh stats.
							Brain[101] = new BrainC(FChampion);
							Brain[101].Name = "#" + FChampion + "T"; Brain[101].PrevRank = 1;
							GameVsChampion = 1;
							BrainN1 = 1;
							BrainN2 = 101;
						}
						else
						{
							// New cycle: 25 fresh random candidates in 101..125, listed in
							// BrainP[1..25].
							for( int i=101; i<=125; i++ ) 
							{
								Brain[i] = new BrainC(0);
								Brain[i].Name = "#" + i + "T";
							}
							for( int i=1; i<=25; i++ ) { BrainP[i] = 100 + i; }
							Game5Start = 0;
						}
					}
					else
					{
						// Rounds 11, 21, 31, 41 and 51 store the winner of the group just ended in
						// BrainP[26..30] and kill the other four so CalculateTop skips them.
						BrainP[ 25 + floor( Round / 10 ) ] = Game5Top[1];
						for (int i = 2; i <= 5; i++) { Brain[Game5Top[i]].Alive = false; }
						if( Round == 51 )
						{
							// Before the final group the five winners keep half of their group
							// scores, e.g. 250 becomes 125.
							for( int i=26; i<=30; i++ ){ Brain[ BrainP[i] ].Score = floor( Brain[ BrainP[i] ].Score / 2 ); }
						}
						// Round 11 gives offset 5 (BrainP[6..10]), up to round 51 giving 25, the
						// group of winners.
						Game5Start = floor( Round / 10 ) * 5;
					}
					CalculateTop(10);
				}//if Round10
				if (Game5Start >= 0) { Game5(Round10); }
			}
			else if (Replay == 0)
			{
				// Odd rounds move to the next challenger on the left; even rounds swap sides
				// against the same one, so 100 challengers fill the 200 rounds.
				if( StageN == 2 )
				{
					if( Round2 == 0 ){ BrainN1 = 101; BrainN2 = BrainP[ GameVsChampion ]; }
					else if (Round == 1)
					{ 
						// Stage 3 deals the ranked 100 into five tiers of 20, shuffles each tier
						// and forms 20 groups with one brain per tier in BrainP; ranks 81..100 are
						// cleared to collect the 20 brains it kills.
						Stage = "100->80 Group Fight"; StageN = 3; GameRound = 200; Game5KillFrom = 5;
						Brain[101].Alive = false;
						CalculateTop(100);
						for( int i=1; i<=20; i++ ){  TopShuffle1.append( Top[i] );  }
						for( int i=21; i<=40; i++ ){  TopShuffle2.append( Top[i] );  }
						for( int i=41; i<=60; i++ ){  TopShuffle3.append( Top[i] );  }
						for( int i=61; i<=80; i++ ){  TopShuffle4.append( Top[i] );  }
						for( int i=81; i<=100; i++ ){  TopShuffle5.append( Top[i] ); Top[i]=0;  }
						TopShuffle1.shuffle();
						TopShuffle2.shuffle();
						TopShuffle3.shuffle();
						TopShuffle4.shuffle();
						TopShuffle5.shuffle();
						for( int i=0; i<20; i++ )
						{
							int j = i*5+1;
							BrainP[j] = TopShuffle1.get(i);
							BrainP[j+1] = TopShuffle2.get(i);
							BrainP[j+2] = TopShuffle3.get(i);
							BrainP[j+3] = TopShuffle4.get(i);
							BrainP[j+4] = TopShuffle5.get(i);
						}
						Game5Start = 0;
						Game5(1);
					}
					else
					{
						GameVsChampion++;
						BrainN1 = BrainP[ GameVsChampion ];
						BrainN2 = 101;
					}
				}
				else if( StageN == 6 )
				{
					// Same two-round schedule for the 40 survivors; RoundTotal 81 comes after
					// those 80 rounds.
					if( Round2 == 0 ){ BrainN1 = 101; BrainN2 = BrainP[ GameVsChampion ]; }
					else if( RoundTotal == 81 )
					{
						// Stage 7 improves a copy of each survivor in slot 102 one weight at a
						// time, with the champion copy as the fixed opponent.
						Stage = "Mutation"; StageN = 7; GameRound = 42;
						MSuccess = 0;
						Brain[101].ClearData2();
						MutateStart = 0;
						MutateAxon1.shuffle(); 
						MutateAxon2.shuffle();
						MutateLeft = true;
						MutateStep = -0.1F;
						MutateA1 = MutateAxon1.get(MutateStart);
						MutateA2 = MutateAxon2.get(MutateStart);
						GameVsChampion = 1;
						Brain[102] = new BrainC( BrainP[1] );
						Brain[102].Name = Brain[ BrainP[1] ].Name + "MT";
						MutateOriginal = Brain[102].Data[MutateA1][MutateA2];
						MutateLBest = MutateOriginal;
						MutateRBest = MutateOriginal;
						// Baseline: the survivor's score from its two rounds against the champion
						// copy.
						MutateOriginalScore = Brain[BrainP[1]].Score;
						MutateBestScore = MutateOriginalScore;
						MutateLBestScore = 0;
						MutateRBestScore = 0;
						for( int i=0; i<MutateText.length; i++ ){ MutateText[i] = ""; }
						AddMutateText( Brain[BrainP[1]].Name + "  1  (" + MutateA1 + ") (" + MutateA2 + ")  " + nf( MutateOriginal, 1, 2 ) );
						// The first try is applied here, so round 1 plays the weight lowered by
						// 0.1.
						Brain[102].Mutate();
						BrainN1 = 102;
						BrainN2 = 101;
					}
					else
					{
						GameVsChampion++;
						BrainN1 = BrainP[ GameVsChampion ];
						BrainN2 = 101;
					}
				}
				else if( StageN == 7 )
				{
					// Each trial is two rounds, one from each side.
					if( Round2 == 0 ){ BrainN1 = 101; BrainN2 = 102; }
					else 
					{ 
						BrainN1 = 102; BrainN2 = 101;
						// Round 1 of a cycle starts the next survivor; once the 40th mutant has
						// raised Population to 80, breeding starts.
						if ( Round == 1) 
						{ 
							Subtitle2 = "Mutated: " + Brain[102].Name + "   " + Brain[102].WinCount + "/" + Brain[102].MatchCount + "   Score: " + Brain[102].Score + "   MScore: " + Brain[102].MScore + "   MSuccess: " + MSuccess;
							if( Population == 80 )
							{ 
								Stage = "Having babies"; StageN = 8; GameRound = 20;
								Brain[101].ClearData2(); 
								for( int i=0; i<MutateText.length; i++ ){ MutateText[i] = ""; }
								GameVsChampion = 0;
								Mate( TopShuffle3.get(0), TopShuffle4.get(0), TopShuffle2.get(0) );
								CalculateTop(10);
							}
							else
							{
								MSuccess = 0;
								MutateStart = 0;
								MutateA1 = MutateAxon1.get(MutateStart);
								MutateA2 = MutateAxon2.get(MutateStart);
								GameVsChampion++;
								Brain[102] = new BrainC( BrainP[GameVsChampion] );
								Brain[102].Name = Brain[BrainP[GameVsChampion]].Name + "MT";
								MutateOriginal = Brain[102].Data[MutateA1][MutateA2];
								MutateLBest = MutateOriginal;
								MutateRBest = MutateOriginal;
								MutateOriginalScore = Brain[BrainP[GameVsChampion]].Score;
								MutateBestScore = MutateOriginalScore;
								MutateLBestScore = 0;
								MutateRBestScore = 0;
								AddMutateText( Brain[BrainP[GameVsChampion]].Name + "  " + (MutateStart + 1) + "  (" + MutateA1 + ") (" + MutateA2 + ")  " + nf( MutateOriginal, 1, 2 ) );
								Brain[102].Mutate();
							}
						}//if( Round == 1 )
						else
						{
							// Every odd round after the first ends a trial: the gain is the copy's
							// score over the baseline, and the copy's score restarts at 0 for the
							// next trial.
							MutateScore = Brain[102].Score - MutateOriginalScore;
							MutateText[0] += "  " + Brain[102].Score + "  " + MutateScore;
							MutateBestScore = max( MutateBestScore, Brain[102].Score );
							Brain[102].Score = 0;
							// A gain above this direction's best keeps the value and winds Round
							// and RoundTotal back by 2, so the cycle length stays 42; the next try
							// steps 0.1 further the same way.
							if( MutateScore > ( MutateLeft ? MutateLBestScore : MutateRBestScore ) )
							{
								Round -= 2;
								RoundTotal -= 2;
								MSuccess++;
								if( MutateLeft )
								{
									MutateLBest = Brain[102].Data[MutateA1][MutateA2]; 
									MutateLBestScore = MutateScore;
								}
								else
								{
									MutateRBest = Brain[102].Data[MutateA1][MutateA2];
									MutateRBestScore = MutateScore;
								}
								MutateStep = MutateLeft ? -0.1F : 0.1F;
								Brain[102].Mutate();
							}
							else if( MutateScore == ( MutateLeft ? MutateLBestScore : MutateRBestScore ) && abs(MutateStep) < 0.6F )
							{
								Round -= 2;
								RoundTotal -= 2;
								MutateStep *= 2;
								Brain[102].Mutate();
							}
							else if( MutateLeft )
							{
								MutateLeft = false;
								MutateStep = 0.1F;
								Brain[102].Data[MutateA1][MutateA2] = MutateOriginal;
								Brain[102].Mutate();
							}
							else
							{
								MutateScore = max( MutateLBestScore, MutateRBestScore );
								if( MutateLBestScore > MutateRBestScore )
								{
									Brain[102].Data[MutateA1][MutateA2] = MutateLBest;
								}
								else if( MutateLBestScore < MutateRBestScore )
								{
									Brain[102].Data[MutateA1][MutateA2] = MutateRBest;
								}
								else
								{
									if( random(2) < 1 ) { Brain[102].Data[MutateA1][MutateA2] = MutateLBest; }
									else { Brain[102].Data[MutateA1][MutateA2] = MutateRBest; }
								}
								AddMutateText( "(" + MutateA1 + ") (" + MutateA2 + ")  " + nf( Brain[102].Data[MutateA1][MutateA2], 1, 2 ) + "  " + MutateScore );
								MutateStart++;
								MutateLeft = true;
								MutateStep = -0.1F;
								if( MutateStart < 10 )
								{ 
									MutateA1 = MutateAxon1.get(MutateStart);
									MutateA2 = MutateAxon2.get(MutateStart);
									MutateOriginal = Brain[102].Data[MutateA1][MutateA2];
									MutateLBest = MutateOriginal;
									MutateRBest = MutateOriginal;
									MutateOriginalScore = MutateBestScore;
									MutateLBestScore = 0;
									MutateRBestScore = 0;
									AddMutateText( Brain[BrainP[GameVsChampion]].Name + "  " + (MutateStart + 1) + "  (" + MutateA1 + ") (" + MutateA2 + ")  " + nf( MutateOriginal, 1, 2 ) );
									Brain[102].Mutate();
								}
								else
								{
									Brain[101].ClearData2();
									Brain[102].ClearData2();
									// Copies of B brains become N, all others M.
									Brain[102].Property = Brain[ BrainP[GameVsChampion] ].Property == 'B' ? 'N' : 'M';
									Brain[102].Father = BrainP[GameVsChampion];
									Brain[102].MScore = MutateBestScore - Brain[ BrainP[GameVsChampion] ].Score;
									// Drops the trailing T, leaving the M suffix that ClearData2
									// strips later.
									Brain[102].Name = Brain[102].Name.substring( 0, Brain[102].Name.length() - 1 );
									AddMutateText( Brain[102].Name + " finished " + Brain[102].MScore );
									AddMutateText("");
									Population++;
									// The finished mutant takes a slot from BrainP[41..80], which
									// NextGeneration filled with slots of dead brains.
									Brain[ BrainP[Population] ] = Brain[102];
									CalculateTop(10);
								}
							}
						}
					}//if( Round2 == 1 )
				}//if StageN
				else if( StageN == 8 ) 
				{
					// Each cycle tests ten children in 102..111, two rounds each: round 2k puts
					// the champion copy against child 101+k, and round 2k+1 puts child 102+k
					// against it.
					if( Round2 == 0 ){ BrainN1 = 101; BrainN2 = 101 + floor(Round/2); }
					else
					{
						AddMutateText( Brain[BrainN2].Name + "   " + Brain[BrainN2].Score );
						if( Round == 1 )
						{
							// Best child by score; on ties the lower slot wins.
							int s = -99999, b=0;
							for( int i=102; i < 112; i++ ) { if( Brain[i].Score > s ){ b=i; s=Brain[i].Score; } }
							Brain[b].Mother = TopShuffle4.get(GameVsChampion);
							char n = 'B'; int ni;
							// Gives the child the first letter from B to K not yet used in its
							// family, or L if all are taken; e.g. with #12B present the child
							// becomes #12C.
							while( n < 'L' )
							{
								for( ni = 1; ni <= Population; ni++ )
								{
									if( Brain[ BrainP[ni] ].Origin == Brain[b].Origin && Brain[ BrainP[ni] ].Name.equals( "#" + str(Brain[b].Origin) + n ) ) { break; }
								}
								if( ni > Population ) { break; }
								n++;
							}
							Brain[b].Name = "#" + str(Brain[b].Origin) + n;
							AddMutateText( Brain[b].Name + " finished  " + s );
							AddMutateText( "" );
							Subtitle2 = "Born: " + Brain[b].Name + "   " + Brain[b].WinCount + "/" + Brain[b].MatchCount + "   Score: " + Brain[b].Score + "   Father: " + Brain[ TopShuffle3.get(GameVsChampion) ].Name + " " + Brain[ TopShuffle3.get(GameVsChampion) ].Score + "   Mother: " + Brain[ TopShuffle4.get(GameVsChampion) ].Name + " " + Brain[ TopShuffle4.get(GameVsChampion) ].Score;
							Brain[b].Property = 'B';
							Population++;
							// Like the mutants, the child reuses a dead brain's slot, here from
							// BrainP[81..100].
							Brain[ BrainP[Population] ] = Brain[b];
							// After 20 children the population is back to 100 and the cull starts.
							if( Population == 100 )
							{
								Stage = "100->80 Group Fight"; StageN = 3; GameRound = 200; Game5KillFrom = 5;
								Brain[101].Alive = false;
								CalculateTop(100);
								TopShuffle1.clear();
								TopShuffle2.clear();
								TopShuffle3.clear();
								TopShuffle4.clear();
								TopShuffle5.clear();
								for( int i=1; i<=20; i++ ){  TopShuffle1.append( Top[i] );  }
								for( int i=21; i<=40; i++ ){  TopShuffle2.append( Top[i] );  }
								for( int i=41; i<=60; i++ ){  TopShuffle3.append( Top[i] );  }
								for( int i=61; i<=80; i++ ){  TopShuffle4.append( Top[i] );  }
								for( int i=81; i<=100; i++ ){  TopShuffle5.append( Top[i] ); Top[i] = 0;  }
								TopShuffle1.shuffle();
								TopShuffle2.shuffle();
								TopShuffle3.shuffle();
								TopShuffle4.shuffle();
								TopShuffle5.shuffle();
								for( int i=0; i<20; i++ )
								{
									int j = i*5+1;
									BrainP[j] = TopShuffle1.get(i);
									BrainP[j+1] = TopShuffle2.get(i);
									BrainP[j+2] = TopShuffle3.get(i);
									BrainP[j+3] = TopShuffle4.get(i);
									BrainP[j+4] = TopShuffle5.get(i);
								}
								Game5Start = 0;
								Game5(1);
							}
							else
							{
								Brain[101].ClearData2();
								GameVsChampion++;
								Mate( TopShuffle3.get(GameVsChampion),TopShuffle4.get(GameVsChampion),TopShuffle2.get(GameVsChampion) );
								CalculateTop(10);
								BrainN1 = 102;
								BrainN2 = 101;
							}
						}//if( Round == 1 )
						else
						{
							BrainN1 = 102 + Round / 2;
							BrainN2 = 101;
						}
					}//if( Round2 == 1 )
				}
				else
				{
					// When a new group starts and Game5KillFrom is 5, the previous group's last
					// brain dies; stage 3 files it under ranks 81..100, stage 5 under 65..80.
					if( Round10 == 1 )
					{
						if( Game5KillFrom == 5 )
						{
							Brain[ Game5Top[5] ].Alive = false;
							Subtitle2 = "Died: " + Brain[Game5Top[5]].Name + "   " + Brain[Game5Top[5]].WinCount + "/" + Brain[Game5Top[5]].MatchCount + "   Score: " + Brain[Game5Top[5]].Score + ( Brain[Game5Top[5]].PrevRank > 0 ? "   PrevRank: " + Brain[Game5Top[5]].PrevRank : Brain[Game5Top[5]].Property >= 'M' ? "   MScore: "+ Brain[Game5Top[5]].MScore : "   Mother: " + Brain[ Brain[Game5Top[5]].Mother ].Name ) + "   WM: " + Brain[Game5Top[5]].WorstMatch + " " + Brain[Game5Top[5]].WorstMatchScore;
							Population--;
							if( StageN == 3 ) { AddTo81100( Game5Top[5] ); } else { AddTo6580( Game5Top[5] ); }
						}
						if (Round == 1)
						{
							if( StageN == 3 )
							{ 
								// Stage 4 plays 16 groups with no kills (Game5KillFrom 9) so
								// scores build up; stage 5 then regroups by the new ranks and
								// kills 16, leaving 64.
								Stage = "80->64 Group Fight 1"; StageN = 4; GameRound = 160; Game5KillFrom = 9;
								CalculateTop(80);
								TopShuffle1.clear();
								TopShuffle2.clear();
								TopShuffle3.clear();
								TopShuffle4.clear();
								TopShuffle5.clear();
								for( int i=1; i<=16; i++ ){  TopShuffle1.append( Top[i] );  }
								for( int i=17; i<=32; i++ ){  TopShuffle2.append( Top[i] );  }
								for( int i=33; i<=48; i++ ){  TopShuffle3.append( Top[i] );  }
								for( int i=49; i<=64; i++ ){  TopShuffle4.append( Top[i] );  }
								for( int i=65; i<=80; i++ ){  TopShuffle5.append( Top[i] );  }
								TopShuffle1.shuffle();
								TopShuffle2.shuffle();
								TopShuffle3.shuffle();
								TopShuffle4.shuffle();
								TopShuffle5.shuffle();
								for( int i=0; i<16; i++ )
								{
									int j = i*5+1;
									BrainP[j] = TopShuffle1.get(i);
									BrainP[j+1] = TopShuffle2.get(i);
									BrainP[j+2] = TopShuffle3.get(i);
									BrainP[j+3] = TopShuffle4.get(i);
									BrainP[j+4] = TopShuffle5.get(i);
								}
								Game5Start = 0;
							}
							else if( StageN == 4 )
							{
								Stage = "80->64 Group Fight 2"; StageN = 5; Game5KillFrom = 5;
								CalculateTop(80);
								TopShuffle1.clear();
								TopShuffle2.clear();
								TopShuffle3.clear();
								TopShuffle4.clear();
								TopShuffle5.clear();
								for( int i=1; i<=16; i++ ){  TopShuffle1.append( Top[i] );  }
								for( int i=17; i<=32; i++ ){  TopShuffle2.append( Top[i] );  }
								for( int i=33; i<=48; i++ ){  TopShuffle3.append( Top[i] );  }
								for( int i=49; i<=64; i++ ){  TopShuffle4.append( Top[i] );  }
								for( int i=65; i<=80; i++ ){  TopShuffle5.append( Top[i] ); Top[i] = 0;  }
								TopShuffle1.shuffle();
								TopShuffle2.shuffle();
								TopShuffle3.shuffle();
								TopShuffle4.shuffle();
								TopShuffle5.shuffle();
								for( int i=0; i<16; i++ )
								{
									int j = i*5+1;
									BrainP[j] = TopShuffle1.get(i);
									BrainP[j+1] = TopShuffle2.get(i);
									BrainP[j+2] = TopShuffle3.get(i);
									BrainP[j+3] = TopShuffle4.get(i);
									BrainP[j+4] = TopShuffle5.get(i);
								}
								Game5Start = 0;
							}
						}
						else
						{ Game5Start = floor( Round / 10 ) * 5; }
					}//if Round10
					// Game5 loads the group on tenth-round boundaries and picks the pair for this
					// round.
					Game5(Round10);
				}
			}
			else
			{
				if (Replay == 40) {}
				else if (Replay == 20) 
				{ 
					// Replay 20 and 21 play the selected brain against Top[1] once from each side.
					Round = 1; GameRound = 2; BrainN1 = SelectedBrain; BrainN2 = Top[1]; Replay = 21;  
				} 
				else if (Replay == 21) 
				{ 
					Round = 2; BrainN1 = Top[1]; BrainN2 = SelectedBrain; Replay = 15;  
				} 
				else if (Replay == 15) 
				{ 
					Stage = "Generation finished";
					DrawGenerationEnd = true; RoundEnd = -2; Replay = 0;
				} 
				else if (Replay == 18) { Round = 0; GameRound = 0; Replay = 15; }
				else
				{
					// Replay 1..14 replays stored match Replay-1 with the recorded sides, then
					// counts up until 15 returns to the end screen; an empty row gives opponent 0,
					// a keyboard fighter.
					Round = Replay; GameRound = 14;
					if (Brain[SelectedBrain].Match[Replay - 1][1] == 0)
					{ BrainN1 = SelectedBrain; BrainN2 = Brain[SelectedBrain].Match[Replay - 1][0]; }
					else { BrainN1 = Brain[SelectedBrain].Match[Replay - 1][0]; BrainN2 = SelectedBrain; }
					Replay++;
				}
			}
		}
		// ASAP forces skipping; otherwise skipping lasts for the number of rounds set in Skip.
		if (ASAP) { Skip = max(Skip, 1); }
		else { if (Skip > 0) { Skip--; } }
		RoundEndTime = "0";
		// New fighters every round reset HP, positions, shots and timers.
		Man = new MegaMan[2];
		Man[0] = new MegaMan(0, BrainN1);
		Man[1] = new MegaMan(1, BrainN2);
	}//close of Initialize

	/**
	 * Sets BrainN1/BrainN2 for one round of the five-brain round robin, where r is Round % 10 so 0
	 * is the tenth round. At r 1 it loads the group from BrainP[Game5Start+1..+5]; across r 1..9
	 * and 0 each of the 10 pairs meets once.
	 */
	public void Game5( int r )
	{
		if( r == 1 )
		{
			for( int i=1; i<=5; i++ ){ Game5[i] = BrainP[Game5Start + i]; }
			CalculateGame5Top();
		}
		switch( r )
		{
		case 0: BrainN1 = Game5[5]; BrainN2 = Game5[2]; break;
		case 1: BrainN1 = Game5[1]; BrainN2 = Game5[2]; break;
		case 2: BrainN1 = Game5[3]; BrainN2 = Game5[4]; break;
		case 3: BrainN1 = Game5[5]; BrainN2 = Game5[1]; break;
		case 4: BrainN1 = Game5[2]; BrainN2 = Game5[3]; break;
		case 5: BrainN1 = Game5[4]; BrainN2 = Game5[5]; break;
		case 6: BrainN1 = Game5[1]; BrainN2 = Game5[3]; break;
		case 7: BrainN1 = Game5[2]; BrainN2 = Game5[4]; break;
		case 8: BrainN1 = Game5[3]; BrainN2 = Game5[5]; break;
		case 9: BrainN1 = Game5[4]; BrainN2 = Game5[1]; break;
		case 10: BrainN1 = Game5[5]; BrainN2 = Game5[2]; break;
		}
	}

	/**
	 * Fills Top[1..t] with alive slots in descending score by insertion. For t above 10 any score
	 * qualifies, but for t up to 10 an empty place needs a score above 0, so unfilled ranks stay
	 * 0. A newcomer goes below equal scores, so ties keep slot order; e.g. scores 5, 9, 5 in slots
	 * 1..3 give Top 2, 1, 3. During stage 1 slots after FirstGenerationCreated up to 100 are
	 * skipped.
	 */
	public void CalculateTop( int t ){
		int s;
		int j;
		int low = t > 10 ? -99999 : 0;
		for( int i=1; i<=t; i++ ){ Top[i] = 0; }
		for (int i = 1; i <= BrainTotal2; i++)
		{
			if( i == FirstGenerationCreated + 1 ) { i = 101; }
			if (Brain[i].Alive)
			{
				s = Brain[i].Score;
				if (s > ( Top[t] > 0 ? Brain[Top[t]].Score : low ) )
				{
					for( j = t-1; j > 0 && s > ( Top[j] > 0 ? Brain[Top[j]].Score : low ); j-- ){ }
					j++;
					for (int k = t - 1; k >= j; k--)
						Top[k + 1] = Top[k];
					Top[j] = i;
				}
			}
		}//for i
	}//close of CalculateTop()

	/**
	 * Each member's place is 1 plus the members scoring higher plus equal scorers listed before
	 * it, so the places are distinct. Example: scores 10, 30, 10, 5, 30 give Game5[2], Game5[5],
	 * Game5[1], Game5[3], Game5[4].
	 */
	public void CalculateGame5Top(){
		int s;
		int x;
		for( int i=1; i<=5; i++ )
		{
			s = Brain[Game5[i]].Score;
			x = 1;
			for( int j=1; j<=5; j++ ){ if( Brain[Game5[j]].Score > s || ( Brain[Game5[j]].Score == s && j < i ) ){ x++; } }
			Game5Top[x] = Game5[i];
		}
	}//close of CalculateGame5Top()

	/**
	 * Inserts b from rank 81 on, above the first entry it ties or beats or at the first empty
	 * rank, shifting the rest down; whatever was at Top[100] is lost.
	 */
	public void AddTo81100( int b ){
		int j = 81;
		while( Top[j] > 0 && Brain[b].Score < Brain[ Top[j] ].Score ){ j++; }
		for (int k = 99; k >= j; k--)
			Top[k + 1] = Top[k];
		Top[j] = b;
	}

	/**
	 * Same insertion for ranks 65..80; the shift stops at 80, so that entry is overwritten.
	 */
	public void AddTo6580( int b ){
		int j = 65;
		while( Top[j] > 0 && Brain[b].Score < Brain[ Top[j] ].Score ){ j++; }
		for (int k = 79; k >= j; k--)
			Top[k + 1] = Top[k];
		Top[j] = b;
	}

	/**
	 * Starts the next generation: saves a screenshot and, every 10th generation, a CSV; stores
	 * every brain's rank as PrevRank, lists alive slots first in BrainP and dead ones from 41,
	 * pairs 40 alive brains at random into fathers and mothers, clears their stats, copies the
	 * champion into slot 101 and calls Initialize for stage 6.
	 */
	public void NextGeneration(){
		int m = 1, n = 41;
		saveFrame("Screenshots/G" + nf(Generation,6) + ".png");
		if( Generation % 10 == 0 ){ SaveFile(Generation); }
		Stage = "40 vs. Champion"; StageN = 6; GameRound = 80;
		Game5Start = -1;
		FChampion = Top[1];
		TopShuffle1.clear();
		TopShuffle2.clear();
		TopShuffle3.clear();
		TopShuffle4.clear();
		for( int i=1; i<=100; i++ ){ 
			if( Brain[Top[i]].Alive )
			{ 
				BrainP[m] = Top[i];
				TopShuffle1.append( Top[i] );
				m++;
			}
			else
			{ 
				BrainP[n] = Top[i];
				n++;
			}
			Brain[Top[i]].PrevRank = i; 
			Top[i] = 0;
		}
		TopShuffle1.shuffle();
		int t1,t2;
		for( int i=0; i<20; i++ )
		{
			t1 = i*2;
			t2 = t1+1;
			// TopShuffle3 gets the higher scorer of each pair, TopShuffle4 the other and
			// TopShuffle2 the score gap, all at the same index.
			if( Brain[TopShuffle1.get(t2)].Score > Brain[TopShuffle1.get(t1)].Score ){ TopShuffle3.append(TopShuffle1.get(t2)); TopShuffle4.append(TopShuffle1.get(t1)); TopShuffle2.append( Brain[TopShuffle1.get(t2)].Score - Brain[TopShuffle1.get(t1)].Score ); }
			else { TopShuffle3.append(TopShuffle1.get(t1)); TopShuffle4.append(TopShuffle1.get(t2)); TopShuffle2.append( Brain[TopShuffle1.get(t1)].Score - Brain[TopShuffle1.get(t2)].Score ); }
		}
		// Spread between the best and 40th alive scores; Mate scales each pair's gap against it.
		PrevScoreD = Brain[BrainP[1]].Score - Brain[BrainP[40]].Score;
		for( int i=1; i<=40; i++ ){ Brain[ BrainP[i] ].ClearData2(); } //重設 以便挑戰冠軍
		Brain[101] = new BrainC(FChampion);
		Brain[101].Name = Brain[FChampion].Name + "T"; Brain[101].PrevRank = 1;
		GameVsChampion = 0;
		Round = 1;
		RoundTotal = 1;
		Generation++;
		// 80 rounds against the champion + 40 × 42 of mutation + 20 × 20 of breeding + 200 + 160 +
		// 160 group rounds = 2680 = 67 × 40.
		GenerationRound = 67 * 40;
		GenerationRate = 0;

		RoundEnd = -1;
		SelectedBrain = 0;
		// These buttons are rebuilt, and their hover flags refreshed, only on the setup and end
		// screens, so the flags are reset here.
		Button3.MouseOn = false;
		Button4.MouseOn = false;
		Button5.MouseOn = false;
		Button6.MouseOn = false;
		if (!ALAP) { ASAP = false; Skip = 0; }
		Initialize();
	}

	/**
	 * Fills 102..111 with ten children, each a copy of x that takes z randomly chosen hidden nodes
	 * whole from y: for a node below 14 its 15 incoming weights, and for every node its three
	 * weights to the outputs. z = 7 - round(sd*6/PrevScoreD) with integer division: a gap equal to
	 * PrevScoreD gives 1, a gap of 0 gives 7, and sd 150 with PrevScoreD 300 gives 4.
	 */
	public void Mate( int x, int y, int sd ){
		int z = 7 - round( sd * 6/PrevScoreD );
		for( int i = 102; i < 112; i++ )
		{
			Brain[i] = new BrainC(x);
			Brain[i].Name = Brain[x].Name + "B" + (i-102);
			AddMutateText( Brain[i].Name );
			MutateAxon2.shuffle();
			for( int j=0; j<z; j++ )
			{
				int m = MutateAxon2.get(j);
				if( m < 14 ) { for( int k=0; k<15; k++ ){ Brain[i].Data[m][k] = Brain[y].Data[m][k]; } }
				for( int k=14; k<17; k++ ){ Brain[i].Data[k][m] = Brain[y].Data[k][m]; }
				MutateText[0] += " " + m;
			}
		}
	}

	/**
	 * Row 0 holds Generation, Top[1..100] in columns 1..100, GenerationRound, FChampion,
	 * Subtitle2, then six history entries of 11 columns from 104. Rows 1..100 hold slots 1..100:
	 * weights at row*15+column in 0..254, Alive at 255, the 14x5 match table at 256..325 and the
	 * other fields at 326..343. LoadFile reads the same columns, so both must change together.
	 */
	public void SaveFile(int g){
		table = new Table();
		table.addRow();
		for( int h=1; h<=100; h++ )
		{
			table.addRow();
			for(int i=0; i<17; i++ )
			{
				for(int j=0; j<15; j++ )
				{
					// Columns are created while the first brain is written: 255 here and 89 below,
					// 344 in all.
					if( h == 1 ) table.addColumn();
					table.setFloat(h, i*15 + j, Brain[h].Data[i][j] );
				}
			}
			if( h == 1 ) { for(int i=0; i<89; i++ ) table.addColumn(); }
			table.setInt(h, 255, Brain[h].Alive ? 1 : 0 );
			for(int i=0; i<14; i++ )
			{
				for(int j=0; j<5; j++ )
				{
					table.setInt(h, 256 + i*5 + j, Brain[h].Match[i][j] );
				}
			}
			table.setInt(   h, 326, Brain[h].Father );
			table.setInt(   h, 327, Brain[h].Mother );
			table.setInt(   h, 328, Brain[h].Score );
			table.setInt(   h, 329, Brain[h].PrevRank );
			table.setInt(   h, 330, Brain[h].MatchCount );
			table.setInt(   h, 331, Brain[h].WinCount );
			table.setInt(   h, 332, Brain[h].AttackCount );
			table.setInt(   h, 333, Brain[h].AttackSuccess );
			table.setInt(   h, 334, Brain[h].DefenseCount );
			table.setInt(   h, 335, Brain[h].DefenseSuccess );
			table.setInt(   h, 336, Brain[h].BestMatchScore );
			table.setInt(   h, 337, Brain[h].WorstMatchScore );
			table.setInt(   h, 338, Brain[h].Property );
			table.setString(h, 339, Brain[h].Name );
			table.setString(h, 340, Brain[h].BestMatch );
			table.setString(h, 341, Brain[h].WorstMatch );
			table.setInt(   h, 342, Brain[h].Origin );
			table.setInt(   h, 343, Brain[h].MScore );
		}
		table.setInt(   0, 0, Generation     );
		for( int i=1; i<=100; i++ ){ table.setInt( 0, i, Top[i] ); }
		table.setInt(   0, 101, GenerationRound );
		table.setInt(   0, 102, FChampion    );
		table.setString(0, 103, Subtitle2    );
		for( int i=0; i<6; i++ ){
			int j = i*11;
			table.setInt(   0, 104+j, PrevRound[i].RoundN );
			table.setInt(   0, 105+j, PrevRound[i].HP1 );
			table.setInt(   0, 106+j, PrevRound[i].HP2 );
			table.setInt(   0, 107+j, PrevRound[i].c1 );
			table.setInt(   0, 108+j, PrevRound[i].c2 );
			table.setInt(   0, 109+j, PrevRound[i].c3 );
			table.setInt(   0, 110+j, PrevRound[i].c4 );
			table.setInt(   0, 111+j, PrevRound[i].w  );
			table.setInt(   0, 112+j, PrevRound[i].c );
			table.setString(0, 113+j, PrevRound[i].BrainN1N );
			table.setString(0, 114+j, PrevRound[i].BrainN2N );
		}
		// Argument 0 writes the fixed file used by the Save button; other values name the file by
		// generation.
		saveTable(table, g == 0 ? "Generation.csv" : "G" + nf(g,6) + ".csv" );
	}

	/**
	 * Restores a saved generation and opens the generation-end screen with 40 alive and stage 1
	 * marked done; the champion copy is rebuilt from FChampion's weights.
	 */
	public void LoadFile(int g){
		table= loadTable( g == 0 ? "Generation.csv" : "G" + nf(g,6) + ".csv" );
		for( int i=1; i<=100; i++ ){ Top[i] = table.getInt( 0, i ); Brain[i] = new BrainC(0); }
		Generation = table.getInt(   0, 0     );
		GenerationRound = table.getInt(   0, 101 );
		FChampion = table.getInt(   0, 102    );
		Subtitle2 = table.getString(0, 103    );
		for( int i=0; i<6; i++ ){
			int j = i*11;
			PrevRound[i].RoundN = table.getInt(   0, 104+j );
			PrevRound[i].HP1 = table.getInt(   0, 105+j );
			PrevRound[i].HP2 = table.getInt(   0, 106+j );
			PrevRound[i].c1 = table.getInt(   0, 107+j );
			PrevRound[i].c2 = table.getInt(   0, 108+j );
			PrevRound[i].c3 = table.getInt(   0, 109+j );
			PrevRound[i].c4 = table.getInt(   0, 110+j );
			PrevRound[i].w  = table.getInt(   0, 111+j );
			PrevRound[i].c = table.getInt(   0, 112+j );
			PrevRound[i].BrainN1N = table.getString(0, 113+j );
			PrevRound[i].BrainN2N = table.getString(0, 114+j );
		}
		for( int h=1; h<=100; h++ )
		{
			for(int i=0; i<17; i++ )
			{
				for(int j=0; j<15; j++ )
				{
					Brain[h].Data[i][j] = table.getFloat(h, i*15 + j );
				}
			}
			Brain[h].Alive = table.getInt(h, 255) == 1;
			for(int i=0; i<14; i++ )
			{
				for(int j=0; j<5; j++ )
				{
					Brain[h].Match[i][j] = table.getInt(h, 256 + i*5 + j );
				}
			}
			Brain[h].Father = table.getInt(   h, 326);
			Brain[h].Mother = table.getInt(   h, 327);
			Brain[h].Score = table.getInt(   h, 328);
			Brain[h].PrevRank = table.getInt(   h, 329);
			Brain[h].MatchCount = table.getInt(   h, 330);
			Brain[h].WinCount = table.getInt(   h, 331);
			Brain[h].AttackCount = table.getInt(   h, 332);
			Brain[h].AttackSuccess = table.getInt(   h, 333);
			Brain[h].DefenseCount = table.getInt(   h, 334);
			Brain[h].DefenseSuccess = table.getInt(   h, 335);
			Brain[h].BestMatchScore = table.getInt(   h, 336);
			Brain[h].WorstMatchScore = table.getInt(   h, 337);
			// Property was stored as its character code.
			Brain[h].Property = PApplet.parseChar(table.getInt(   h, 338));
			Brain[h].Name = table.getString(h, 339);
			Brain[h].BestMatch = table.getString(h, 340);
			Brain[h].WorstMatch = table.getString(h, 341);
			Brain[h].Origin = table.getInt(   h, 342);
			Brain[h].MScore = table.getInt(   h, 343);
		}
		Brain[101] = new BrainC(FChampion);
		Brain[101].Name = Brain[FChampion].Name + "T";
		BrainTotal2 = 101;
		Stage = "Generation finished";
		GenerationRate = 100;
		FirstGenerationCreated = 100;
		Population = 40;
		GameRound = 160;
		Round = 160;
		RoundTotal = GenerationRound;
		Game5Start = -2;
		SelectedBrain = Top[1];
		SelectBrainStart = 1;
		DrawGenerationEnd = true; 
		RoundEnd = -2;
	}

	/**
	 * Pushes a line onto the 23-line log, newest at index 0, dropping the oldest.
	 */
	public void AddMutateText( String s ){
		for( int i=MutateText.length - 1; i > 0; i-- ){ MutateText[i] = MutateText[i-1]; }
		MutateText[0] = s;
	}

	/**
	 * One fighter: position, speed, up to two shots, HP and animation timers, with its buttons set
	 * by its brain in Calculate or by SetKey.
	 */
	class MegaMan
	{
		int HP = 14;
		int Score = 0;
		int Player;
		int Enemy;
		int BrainN;
		int Face;
		/**
		 * Jumpable and Shootable gate actions and also feed the brain as inputs.
		 */
		int Jumpable = 1;
		int Shootable = 1;
		int ShotC = 0;
		int TimerInjury = 0;
		int ImgNum = 1;
		int ImgNumF = 1;
		int ImgTimerBlink = 0;
		int ImgTimerLand = 0;
		int ImgTimerWalking = 0;
		int ImgWalkingNext;
		int ImgTimerShoot = 0;
		int Text1H;
		int HPX;
		int HPY = 72;
		int JoypadX;

		int ShotCount = 0;
		int DefenseShotCount = 0;

		boolean PressLeft;
		boolean PressRight;
		boolean PressB;
		boolean PressA;
		boolean PrevPressB = false;
		boolean BrainControl;

		/**
		 * Per shot slot: 1 while flying, position, and direction (1 right, -1 left).
		 */
		int[] Shot = new int[2];
		int[] ShotX = new int[2];
		int[] ShotY = new int[2];
		int[] ShotF = { 1, 1 };
		/**
		 * Position on the stage: the ground is at YY 180 and XX stays within 10..247; XS is a
		 * speed magnitude whose direction comes from Face.
		 */
		float XX;
		float XS = 0;
		float YY = 180;
		float YS = 0;
		float XF;
		float YF;
		/**
		 * Offsets from this fighter to the enemy and to each enemy shot, refreshed every frame by
		 * Calculate and read by CheckInjury and Shoot.
		 */
		float EXD;
		float EYD;
		float[] ESXD = { 0, 0 };
		float[] ESYD = { 0, 0 };

		/**
		 * Player 0 starts on the left facing right and player 1 on the right facing left, each
		 * with its own text row, joypad and HP bar place.
		 */
		MegaMan(int tPlayer, int tBrainN) {
			if (tPlayer == 0)
			{
				Player = 0;
				Enemy = 1;
				BrainN = tBrainN;
				XX = 26;
				Face = 1;
				Text1H = 0;
				JoypadX = 0;
				HPX = 24;
			}
			else
			{
				Player = 1;
				Enemy = 0;
				BrainN = tBrainN;
				XX = 230;
				Face = -1;
				Text1H = 32;
				JoypadX = 224;
				HPX = 224;
			}
			// Slots 1..125 are brains; 0 leaves the fighter to the keyboard.
			BrainControl = BrainN > 0 && BrainN <= 125;
		}//close of constructor

		/**
		 * Updates the enemy offsets every frame and on brain frames runs the network: 15 scaled
		 * inputs, 14 sigmoid hidden nodes plus a bias, and 3 linear outputs that become button
		 * presses.
		 */
		public void Calculate() {
			EXD = Man[Enemy].XX - XX;
			EYD = Man[Enemy].YY - YY;
			for( int i=0; i<2; i++ )
			{
				ESXD[i] = Man[Enemy].ShotX[i] - XX;
				ESYD[i] = Man[Enemy].ShotY[i] - YY;
			}
			if (FrameN % UseBrainEvery == 0)
			{
				if (BrainControl)
				{
					BrainValue[Player][0][0] =  YS / 5.0F;
					BrainValue[Player][0][1] =  Face;
					BrainValue[Player][0][2] =  Shootable / 2.0F;
					BrainValue[Player][0][3] =  Jumpable;
					BrainValue[Player][0][4] =  TimerInjury / 30.0F;
					// Distances are scaled down, e.g. an enemy 50 pixels to the right gives 0.5.
					BrainValue[Player][0][5] =  EXD / 100.0F;
					BrainValue[Player][0][6] =  EYD / 50.0F;
					// An enemy shot's input is its direction while it flies and 0 otherwise.
					BrainValue[Player][0][7] =  Man[Enemy].Shot[0] * Man[Enemy].ShotF[0] ;
					BrainValue[Player][0][8] =  ESXD[0] / 100.0F;
					BrainValue[Player][0][9] =  ESYD[0] / 50.0F;
					BrainValue[Player][0][10] = Man[Enemy].Shot[1] * Man[Enemy].ShotF[1] ;
					BrainValue[Player][0][11] = ESXD[1] / 100.0F;
					BrainValue[Player][0][12] = ESYD[1] / 50.0F;
					BrainValue[Player][0][13] = Man[Enemy].TimerInjury / 30.0F;
					BrainValue[Player][0][14] = 1;//Bias
					for( int i=0; i<14; i++ )
					{
						float total = 0;
						for( int j=0; j<15; j++ ) { total += Brain[BrainN].Data[i][j] * BrainValue[Player][0][j]; }
						BrainValue[Player][1][i] = sigmoid( total );
					}
					BrainValue[Player][1][14] = 1;//Bias
					for( int i=0; i<3; i++ )
					{
						float total = 0;
						for (int j = 0; j < 15; j++) { total += Brain[BrainN].Data[i+14][j] * BrainValue[Player][1][j];  }
						BrainValue[Player][2][i] = total;
					}
				}//if BrainControl
				if (BrainControl)
				{
					// Output 0 has a dead zone: below -0.5 walks left, above 0.5 walks right,
					// between stands.
					PressLeft = BrainValue[Player][2][0] < -0.5F;
					PressRight = BrainValue[Player][2][0] > 0.5F;
					PressB = BrainValue[Player][2][1] > 0;
					PressA = BrainValue[Player][2][2] > 0;
				}
			}//if (FrameN % UseBrainEvery == 0)
		}//close of Calculate()

		/**
		 * Draws this fighter's network in its half of the lower sidebar; node colour shows
		 * activation. For the node under the mouse, lines show its weights, red for negative and
		 * green for positive, and a hidden or output node also lists its incoming weights in
		 * Subtitle.
		 */
		public void DrawBrain() {
			int x = 256, y = 102, w = 72, h = 122, xshift = 22, yshift = -4, r = 3, rr = 6, dy = 8, dx = 20, dd = 1;
			x = 256 + 72 * Player;
			fill(0);
			textAlign(CENTER, CENTER);
			textSize(3 * SizeM);
			rect(x * SizeM, y * SizeM, w * SizeM, h * SizeM);
			// Draw the connections of the node under the mouse
			for (int i = 0; i < 3; i++)
			{
				// Output nodes are spaced four times wider to spread three nodes over the panel.
				dd = i < 2 ? 1 : 4;
				int x2,y2,x3,y3;
				for (int j = 0; j < BrainHeight[i]; j++)
				{
					x2 = x + xshift + i * dx;
					y2 = y + yshift + (j+1) * dy * dd;
					if (abs(mouseXM - x2) > r || abs(mouseYM - y2) > r) { continue; 	}
					if (i > 0)
					{
						x3 = x + xshift + (i-1) * dx;
						Subtitle = " ";
						for( int k=0; k<BrainHeight[0]; k++ )
						{
							float t,t2;
							if( i == 1 )
							{
								// The hidden bias node has no incoming weights.
								t = j == 14 ? 0 : Brain[BrainN].Data[j][k];
							} else {
								t = Brain[BrainN].Data[j+14][k];
							}
							t2 = abs(t) * BrainValue[Player][i-1][k];
							stroke(t < 0 ? -t*128 : -t2 * 64, t > 0 ? t*128 : -t2 * 64, t2 * 128);
							y3 = y + yshift + (k+1) * dy;
							line(x2 * SizeM, y2 * SizeM, (x3 + r) * SizeM, y3 * SizeM);
							Subtitle += nf( t, 1, 2 ) + " ";
						}//for k
					}
					if (i < 2)
					{
						x3 = x + xshift + (i+1) * dx;
						for (int k = 0; k < BrainHeight[i+1]; k++)
						{
							float t;
							if( i == 1 )
							{
								t = Brain[BrainN].Data[k+14][j];
							} else {
								t = k == 14 ? 0 : Brain[BrainN].Data[k][j];
							}
							float t2 = abs(t) * BrainValue[Player][i][j];
							stroke(t < 0 ? -t*128 : -t2 * 64, t > 0 ? t*128 : -t2 * 64, t2 * 128);
							y3 = y + yshift + (k+1) * dy * ( i == 1 ? 4 : 1 );
							line(x2 * SizeM, y2 * SizeM, (x3 - r) * SizeM, y3 * SizeM);
						}
					}
					// At most one node per layer can be under the mouse.
					break;
				}//for j
			}//for i
			noStroke();
			for (int i = 0; i < 3; i++)
			{
				dd = i < 2 ? 1 : 4;
				for (int j = 0; j < BrainHeight[i]; j++)
				{
					int x2, y2;
					x2 = x + xshift + i * dx;
					y2 = y + yshift + (j+1) * dy * dd;
					fill(64 - BrainValue[Player][i][j] * 128, 64 + BrainValue[Player][i][j] * 128, 96 - abs(BrainValue[Player][i][j]) * 128);
					ellipse(x2 * SizeM, y2 * SizeM, rr * SizeM, rr * SizeM);
					fill( 255 );
					if( i == 0 ) { textAlign(RIGHT, CENTER); text(BrainInputName[j], (x2 - r - 1) * SizeM, (y2 - 0.5F) * SizeM); }
					else if( i == 2 ) { textAlign(LEFT, CENTER); text(BrainOutputName[j], (x2 + r + 1) * SizeM, (y2 - 0.5F) * SizeM); }
					textAlign(CENTER, CENTER);
					text( nf( BrainValue[Player][i][j], 1, 1 ), (x2) * SizeM, (y2 - 0.5F) * SizeM );
				}
			}
			fill(255);
			textSize(4 * SizeM);
			textAlign(LEFT, TOP);
		}

		/**
		 * A hit needs no running injury timer and an enemy shot within 8 pixels across and from 12
		 * above to 14 below centre. It starts a 31-frame timer, turns the fighter toward the
		 * shooter and pushes it 0.56 per frame the way the shot flew; e.g. a shot moving right
		 * sets Face -1, so XX grows by 0.56 each frame.
		 */
		public void CheckInjury() {
			for (int i = 0; i < 2; i++) {
				if (TimerInjury == 0 && Man[Enemy].Shot[i] == 1)
					if (ESXD[i] > -8 && ESXD[i] < 8 && ESYD[i] > -12 && ESYD[i] < 14) {
						TimerInjury = 31;
						Face = -Man[Enemy].ShotF[i];
						XS = -0.56F;
						YS = -1.128F;
						Man[Enemy].Shot[i] = 0;
						HP--;
						// RoundEnd 0 makes draw() end the round after this frame.
						if (HP == 0) { RoundEnd = 0; LoopTime = 0; }
					}
			}
			// While the timer runs the fighter cannot shoot or jump and falls under gravity.
			if (TimerInjury > 0) {
				TimerInjury--;
				Shootable = 0;
				Jumpable = 0;
				YS += 0.25F;
				YF = YY + YS;
				if (YF > 180) { YY = 180; YS = 0; } else { YY = YF; }
				XF = XX + XS * Face;
				if (XF >= 10 && XF < 247) { XX = XF; }
			}
		}//close of CheckInjury

		/**
		 * A jump starts at -4.87 and gains 0.25 per frame; releasing A while rising faster than -1
		 * cuts the speed to -1, so short presses give low jumps.
		 */
		public void Move() {
			if (PressA) {
				if (Jumpable == 1) { YS = -4.87F; Jumpable = 0; } else { YS += 0.25F; }
			} else { if (Jumpable == 0) { if (YS < -1) { YS = -1; } else { YS += 0.25F; } } }
			YF = YY + YS;
			if (YF > 180) { YY = 180; YS = 0; } else { YY = YF; }
			// Landing with A still held leaves Jumpable 0, so A must be released before the next
			// jump.
			if (YY == 180) { if (PressA) { Jumpable = 0; } else { Jumpable = 1; } }

			if (PressLeft == true && PressRight == false) {
				Face = -1;
				// Speed builds by 1 in the air but by 0.1 on the ground, capped at 1.35; from rest
				// on the ground full speed takes 14 frames.
				XS += YY < 180 ? 1.0F : 0.1F;
			} else if (PressLeft == false && PressRight == true) {
				Face = 1;
				XS += YY < 180 ? 1.0F : 0.1F;
			} else { XS -= YY < 180 ? 1.0F : 0.2F; }
			if (XS > 1.35F) { XS = 1.35F; } else if (XS < 0) { XS = 0; }
			XF = XX + XS * Face;

			// A step that would leave 10..247 is dropped.
			if (XF >= 10 && XF < 247) { XX = XF; }
		}//close of Move

		public void ShotMove() {
			for (int i = 0; i < 2; i++) {
				if (Shot[i] == 1)
				{
					// Shots fly 4 pixels per frame and vanish past 0..255.
					ShotX[i] += ShotF[i] * 4;
					if (ShotX[i] > 255 || ShotX[i] < 0) { Shot[i] = 0; }
				}
			}

		}//close of ShotMove

		/**
		 * Shootable is 0 if B was held last frame, else the number of free slots. A shot takes
		 * slot 0 if free and starts 16 pixels ahead; it adds to DefenseShotCount only when fired
		 * toward the enemy more than 4 pixels away.
		 */
		public void Shoot() {
			Shootable = PrevPressB ? 0 : 2 - Shot[0] - Shot[1];
			if (PressB && Shootable > 0) {
				if (Shot[0] == 0) { ShotC = 0; } else { ShotC = 1; }
				ShotF[ShotC] = Face;
				ShotX[ShotC] = PApplet.parseInt(XX) + 16 * Face;
				ShotY[ShotC] = PApplet.parseInt(YY);
				Shot[ShotC] = 1;
				ImgTimerShoot = 15;
				ShotCount++;
				if (Face == 1 && EXD > 4 || Face == -1 && EXD < -4) DefenseShotCount++;
			}
		}//close of Shoot

		/**
		 * Draws the HP bar, shots and sprite; it also advances the animation timers, so it runs
		 * once per fighter per drawn frame.
		 */
		public void Display() {
			image(ImageZ[3], HPX * SizeM, HPY * SizeM, 8 * SizeM, 64 * SizeM);
			// One 4-pixel segment per HP, stacked from the bottom.
			for (int i = 0; i < HP; i++) {
				image(ImageZ[2], HPX * SizeM, (HPY + 60 - i * 4) * SizeM, 8 * SizeM, 4 * SizeM);
			}

			if (YY < 180) {
				ImgNum = 3;
				ImgTimerLand = 2;
				ImgTimerWalking = 0;
				ImgTimerBlink = 0;
			} else if (XS > 0.6F) {
				if (ImgTimerWalking == 0) {
					ImgNum = 4;
					ImgTimerWalking = 7;
				} else if (ImgTimerWalking == 1) {
					ImgTimerWalking = 7;
					if (ImgNum == 4 || ImgNum == 6) {
						ImgWalkingNext = ImgNum;
						ImgNum = 5;
					} else { ImgNum = ImgWalkingNext; }
				} else { ImgTimerWalking--; }
				ImgTimerBlink = 0;
				ImgTimerLand = 0;
			} else if (XS > 0) {
				ImgNum = ImgTimerShoot == 0 ? 2 : 1;
				ImgTimerWalking = 0;
				ImgTimerBlink = 0;
				ImgTimerLand = 0;
			} else {
				ImgTimerWalking = 0;
				if (ImgTimerLand > 0) {
					ImgNum = 6;
					ImgTimerLand--;
				} else {
					ImgNum = 1;
					// The idle blink timer counts down from 100; its last 9 frames show the blink
					// frame unless a shot pose is active.
					if (ImgTimerBlink == 0) { ImgTimerBlink = 101; }
					if (ImgTimerBlink > 9) { ImgNum = 1; } else if (ImgTimerShoot == 0) { ImgNum = 0; }
					ImgTimerBlink--;
				}
			}
			// Frame 8 is the hurt pose during the first 20 injury frames; shooting poses are the
			// normal poses plus 6.
			ImgNumF = TimerInjury > 10 ? 8 : ImgNum + (ImgTimerShoot > 0 ? 6 : 0);
			if (ImgTimerShoot > 0) { ImgTimerShoot--; }

			for (int i = 0; i < 2; i++) {
				if (Shot[i] == 1) {
					image(ImageZ[ShotF[i] == 1 ? 0 : 1], (ShotX[i] - 4) * SizeM, (ShotY[i] - 3) * SizeM, 8 * SizeM, 6 * SizeM);
				}
			}
			// Left-facing sprites are drawn mirrored by flipping the x axis, with x negated and
			// shifted by the sprite width; the second scale flips it back.
			if (Face == -1) { scale(-1.0F, 1.0F); }
			// While injured the sprite is hidden two frames out of every four.
			if (TimerInjury == 0 || (TimerInjury % 4 > 1)) {
				// Each fighter has 13 frames, so player 1 adds 13 to the image index; offsets are
				// shared.
				image(ImageMegaMan[ImgNumF + Player * 13], (Face == 1 ? XX + ManImgXShift[ImgNumF] : -XX + ManImgXShift[ImgNumF] + ImageMegaMan[ImgNumF].width) * SizeM, (YY + ManImgYShift[ImgNumF]) * SizeM, ImageMegaMan[ImgNumF].width * SizeM * Face, ImageMegaMan[ImgNumF].height * SizeM);
			}
			if (Face == -1) { scale(-1.0F, 1.0F); }
		}//close of Display

		/**
		 * Score is 10 per hit landed minus 5 per hit taken, plus 100 + seconds left for a winner
		 * and minus that for a loser. Winner stays 2 until ShowRoundEnd, so only that call adds
		 * the bonus; e.g. a knockout after taking 4 hits with 30 seconds left gives 140 - 20 + 130
		 * = 250.
		 */
		public void CalculateScore() {
			Score = ( 14 - Man[Enemy].HP ) * 10 - ( 14 - HP ) * 5;   
			if( Winner == Player ) { Score += 100 + Time; } else if( Winner == Enemy ) { Score -= 100 + Time; }
		}

		public void TestValue1() {
			for (int i = 0; i < ManImgXShift.length; i++)
			{
				text("XShift[" + i + "]=" + ManImgXShift[i], (32 * 8) * SizeM, (1 + i) * 8 * SizeM);
				text("XShift[" + i + "]=" + ManImgYShift[i], (32 * 9) * SizeM, (1 + i) * 8 * SizeM);
			}
		}

		/**
		 * Prints this fighter's physics and shot values in a strip at Text1H, player 1 32 units
		 * below player 0.
		 */
		public void TestValue2()
		{
			text("XX: " + nf(XX,1,2), 0 * SizeM, (Text1H) * SizeM);
			text("XS: " + nf(XS,1,2), 32 * SizeM, (Text1H) * SizeM);
			text("YY: " + nf(YY,1,2), 64 * SizeM, (Text1H) * SizeM);
			text("YS: " + nf(YS,1,2), 96 * SizeM, (Text1H) * SizeM);
			text("Face: " + Face, 128 * SizeM, (Text1H) * SizeM);
			text("Jumpable: " + Jumpable, 160 * SizeM, (Text1H) * SizeM);
			text("Shootable: " + Shootable, 192 * SizeM, (Text1H) * SizeM);
			text("TimerInjury: " + TimerInjury, 224 * SizeM, (Text1H) * SizeM);
			text("Shot0: " + Shot[0], 0 * SizeM, (Text1H+8) * SizeM);
			text("Shot1: " + Shot[1], 32 * SizeM, (Text1H+8) * SizeM);
			text("Shot0X: " + ShotX[0], 64 * SizeM, (Text1H+8) * SizeM);
			text("Shot1X: " + ShotX[1], 96 * SizeM, (Text1H+8) * SizeM);
			text("Shot0Y: " + ShotY[0], 128 * SizeM, (Text1H+8) * SizeM);
			text("Shot1Y: " + ShotY[1], 160 * SizeM, (Text1H+8) * SizeM);
			text("Shot0F: " + ShotF[0], 192 * SizeM, (Text1H+8) * SizeM);
			text("Shot1F: " + ShotF[1], 224 * SizeM, (Text1H+8) * SizeM);
			text("EXD: " + nf(EXD,1,1), 0 * SizeM, (Text1H+16) * SizeM);
			text("EYD: " + nf(EYD,1,1), 32 * SizeM, (Text1H+16) * SizeM);
			text("ES0XD: " + nf(ESXD[0],1,1), 64 * SizeM, (Text1H+16) * SizeM);
			text("ES1XD: " + nf(ESXD[1],1,1), 96 * SizeM, (Text1H+16) * SizeM);
			text("ES0YD: " + nf(ESYD[0],1,1), 128 * SizeM, (Text1H+16) * SizeM);
			text("ES1YD: " + nf(ESYD[1],1,1), 160 * SizeM, (Text1H+16) * SizeM);
			text("HP: " + HP, 192 * SizeM, (Text1H+16) * SizeM);
			text("Score: " + Score, 224 * SizeM, (Text1H+16) * SizeM);
		}

		/**
		 * Shows which of this fighter's buttons are pressed.
		 */
		public void ShowJoypad() {
			textFont(FontYH);
			textSize(6 * SizeM);
			if (PressLeft) { text("L", (0 + Player * 192 + 16) * SizeM, (224 - 14) * SizeM); }
			if (PressRight) { text("R", (0 + Player * 192 + 24) * SizeM, (224 - 14) * SizeM); }
			if (PressB) { text("B", (0 + Player * 192 + 32) * SizeM, (224 - 14) * SizeM); }
			if (PressA) { text("A", (0 + Player * 192 + 40) * SizeM, (224 - 14) * SizeM); }
			textFont(FontX);
			textSize(4 * SizeM);
		}

	}//close of MegaMan

	/**
	 * A brain: its 17x15 weights plus tournament stats and lineage.
	 */
	class BrainC 
	{
		/**
		 * Family number: a slot number set in stage 2 and kept by every copy, mutant and child.
		 */
		int Origin = 0;
		int Father = 0;
		int Mother = 0;
		int Score = 0;
		int PrevRank = 0;
		int MatchCount = 0;
		int WinCount = 0;
		int AttackCount = 0;
		int AttackSuccess = 0;
		int DefenseCount = 0;
		int DefenseSuccess = 0;
		/**
		 * Start outside any reachable score so the first match sets both.
		 */
		int BestMatchScore = -999;
		int WorstMatchScore = 999;
		int MScore = 0;
		/**
		 * 0 unchecked, 1 excluded from revival, -1 kept as a family member.
		 */
		int Duplicate = 0;
		/**
		 * Up to 14 match rows, layout as written in ShowRoundEnd.
		 */
		int[][] Match = new int[14][5];
		float[][] Data = new float[17][BrainHeight[0]];
		String Name = "";
		String BestMatch = "";
		String WorstMatch = "";
		/**
		 * 0 first-generation line, B bred, M mutant of a non-bred brain, N mutant of a bred one;
		 * >= 'M' matches both mutant kinds.
		 */
		char Property = 0;
		boolean Alive = true;

		// sourceId 0 creates random weights, otherwise copies that brain
		BrainC(int sourceId) {
			for (int i = 0; i < 17; i++) {
				for (int j = 0; j < BrainHeight[0]; j++) {
					// Random weights are uniform in -1..1.
					Data[i][j] = sourceId == 0 ? random(-1, 1) : Brain[sourceId].Data[i][j];
				}
			}
			// Only weights and Origin are copied; stats, name and lineage start fresh.
			if (sourceId > 0) { Origin = Brain[sourceId].Origin; }
		}

		public void ClearData1() 
		{
			for(int i=0; i<14; i++ ) { for( int j=0; j<5; j++ ) { Match[i][j] = 0; } }
			BestMatch = "";
			WorstMatch = "";
			BestMatchScore = -999;
			WorstMatchScore = 999;
		}

		/**
		 * Clears all match stats. A mutant (M or N) also drops the last character of its name, its
		 * Father and MScore, with M going back to 0 and N to B; a bred brain forgets both parents.
		 */
		public void ClearData2() 
		{
			ClearData1();
			if( Property >= 'M' )
			{
				Father = 0; 
				MScore = 0; 
				Name = Name.substring( 0, Name.length() - 1 );
				Property = Property == 'M' ? '\0' : 'B';
			}
			else if( Property == 'B' ){ Father = 0; Mother = 0; }
			MatchCount = 0;
			WinCount = 0;
			Duplicate = 0;
			Score = 0; 
			AttackCount = 0;
			AttackSuccess = 0;
			DefenseCount = 0;
			DefenseSuccess = 0;
		}

		/**
		 * Adds the shared MutateStep to the weight at MutateA1, MutateA2 and logs the new value.
		 */
		public void Mutate(){
			Data[MutateA1][MutateA2] += MutateStep;
			AddMutateText( MutateStep + "   " + nf( Data[MutateA1][MutateA2], 1,2 ) );
		}

	}

	/**
	 * Left clicks act on the buttons of the current screen; right clicks on the setup screen empty
	 * a field so the digit keys can retype it.
	 */
	public void mouseClicked(){
		if( mouseButton == LEFT )
		{
			if( Generation == 0 )
			{
				InputLoadG = false;
				// A left click ends an unfinished field by restoring its default.
				if( SizeT == "" ){ 
					SizeT = "4";
					if( SizeM != 4 ){ SizeM = 4; surface.setSize(400*SizeM, 224*SizeM); }
				}
				else if( UseBrainEveryT == "" ){ UseBrainEveryT = "6"; UseBrainEvery = 6; }
				if( Button1.MouseOn || Button2.MouseOn )
				{ 
					if( Button2.MouseOn ) { ALAP = true; ASAP = true; Skip = 1; }
					Round = 1;
					RoundTotal = 1;
					Generation = 1;
					// round(100 × 67.2) = 6720 rounds: 6000 to create, 200 against the champion
					// and 200 + 160 + 160 of group fights.
					GenerationRound = round( BrainTotal * 67.2F );
					Initialize();
				} 
				else if( Button4.MouseOn )
				{ 
					// The typed digits pick the file; 0 selects Generation.csv.
					LoadFile( PApplet.parseInt(LoadG ) );
				}
			}
			else if( RoundEnd == -2 )
			{ 
				if( Button1.MouseOn )
				{ 
					NextGeneration();
				}
				else if( Button2.MouseOn )
				{ 
					ALAP = true; ASAP = true;
					NextGeneration();
				}
				else if( Button3.MouseOn )
				{ 
					Stage = "Replay";
					Replay = 1;
					Initialize();
				}
				else if( Button4.MouseOn )
				{ 
					SaveFile( 0 );
				}
				else if( Button5.MouseOn )
				{ 
					Stage = "Fight";
					// The human takes the side the selected brain does not hold; Replay 18 returns
					// to the end screen after one round.
					if( BrainN2 == SelectedBrain )
					{ 
						BrainN1 = SelectedBrain;
						BrainN2 = 0;
						PlayerControl = 1;
					}
					else
					{ 
						BrainN1 = 0;
						BrainN2 = SelectedBrain;
						PlayerControl = 0;
					}
					Replay = 18;
					Initialize();
				}
				else if( Button6.MouseOn )
				{ 
					Stage = "Fight with Champion";
					Replay = 20;
					Initialize();
				}
				else if( mouseXM < 256 && mouseYM < 224 )
				{
					// Tile index is column + 8 × row + SelectBrainStart, capped at rank 100.
					SelectedBrain = Top[ min( 100, floor(mouseXM / 32) + floor(mouseYM / 28) * 8 + SelectBrainStart ) ];
					DrawGenerationEnd = true;
				}
			}//if RoundEnd
			else
			{ 
				if( Button1.MouseOn ) { ASAP = true; ALAP = false; Skip = 1; } 
				else if( Button2.MouseOn ) { ALAP = true; ASAP = true; Skip = 1; } 
			}
		}
		else if( mouseButton == RIGHT )
		{
			if( Generation == 0 )
			{
				if( Button3.MouseOn ) 
				{ 
					SizeT = ""; 
				} 
				else if( Button5.MouseOn ) 
				{ 
					UseBrainEveryT = "";
				} 
				else if( Button4.MouseOn ) 
				{ 
					LoadG = "";
					InputLoadG = true;
				} 
			}
		}
		
	}

	public void mouseMoved(){
	}
	
	/**
	 * Every key first goes to SetKey for a keyboard fighter; then q swaps the keyboard side, p
	 * pauses drawing, b toggles the network view, v toggles fast mode, s and d skip 1 or 10
	 * rounds, and n starts the next generation from the end screen.
	 */
	public void keyPressed(){
		SetKey(keyCode, true);
		if(key == 'q')
		{
			PlayerControl = PlayerControl == 0 ? 1 : 0;
		}
		else if(key == 'p')
		{
			if (Pause) {
				loop();
			}
			else {
				noLoop();
			}
			Pause = !Pause;
		}
		else if(key == 'b')
		{
			DrawBrain = !DrawBrain;
		}
		else if(key == 'v')
		{
			ASAP = !ASAP;
			Skip = 1;
			ALAP = false;
		}
		else if(key == 's')
		{
			Skip = 1;
			ASAP = false;
			ALAP = false;
		}
		else if(key == 'd')
		{
			Skip = 10;
			ASAP = false;
			ALAP = false;
		}
		else if(key == 'n' && RoundEnd == -2)
		{
			NextGeneration();
		}
		else if(keyCode == DOWN && RoundEnd == -2 && SelectBrainStart < 40)
		{
			SelectBrainStart += 8;
			DrawGenerationEnd = true;
		}
		else if(keyCode == UP && RoundEnd == -2 && SelectBrainStart > 2 )
		{
			SelectBrainStart -= 8;
			DrawGenerationEnd = true;
		}
		else if( Generation == 0 && key >= '0' && key <= '9' )
		{
			// A field emptied by a right click takes one digit; 0 restores the default.
			if( SizeT == "" ) { 
				SizeT += key;
				if( key == '0' ) { SizeT = "4"; } 
				SizeM = PApplet.parseInt(SizeT);
				surface.setSize(400 * SizeM, 224 * SizeM);
			} 
			else if( UseBrainEveryT == "" ) { 
				UseBrainEveryT += key;
				if( key == '0' ) { UseBrainEveryT = "6"; } 
				UseBrainEvery = PApplet.parseInt(UseBrainEveryT);
			} 
			else if( InputLoadG ) { LoadG += key; } 
		}
	}

	public void keyReleased(){
		SetKey(keyCode, false);
	}

	/**
	 * Only a keyboard fighter reacts: arrows walk, Z (code 90) shoots and X (code 88) jumps.
	 */
	public void SetKey(int code, boolean decision) {
		if (Man[PlayerControl].BrainControl == false) {
			if (code                        == LEFT)  {Man[PlayerControl].PressLeft = decision;}
			else if (code                   == RIGHT) {Man[PlayerControl].PressRight = decision;}
			else if (code                   == 90) {Man[PlayerControl].PressB = decision;} // Z KEY
			else if (code                   == 88) {Man[PlayerControl].PressA = decision;} // X KEY
		}
	}

	/**
	 * Logistic function: 0 gives 0.5, large inputs approach 1 and large negative ones 0.
	 */
	public float sigmoid(float input)
	{
		return 1 / ( 1 + pow( 2.71828182845904523536028747f, -input ) );
	}

	/**
	 * Loads the file on every call before drawing it at scale.
	 */
	public void HLImage(String fileName, int x, int y){
		PImage ImageX;
		ImageX = loadImage(fileName);
		image(ImageX, x*SizeM, y*SizeM, ImageX.width*SizeM, ImageX.height*SizeM);
	}

	PFont FontNES;
	PFont FontYH;
	PFont FontYHLight;
	PFont FontX;
	PFont FontBold;
	int BrainTotal = 100;
	/**
	 * Highest slot CalculateTop scans: 125 while stage 1 candidates exist, 101 afterwards.
	 */
	int BrainTotal2 = 125;
	/**
	 * Round counts within the current cycle of GameRound rounds; RoundTotal counts through the
	 * whole generation.
	 */
	int Round = 0;
	int RoundTotal = 0;
	int GameRound = 0;
	int FirstGenerationCreated = 0;
	int Population = 0;
	int Winner;
	int WinnerBrain;
	/**
	 * Group places at or above this survive; with 5 the last place dies when the next group
	 * starts.
	 */
	int Game5KillFrom;
	int PrevScoreD;
	int MSuccess;
	int MutateScore;
	int MutateLBestScore;
	int MutateRBestScore;
	int MutateBestScore;
	int MutateOriginalScore;
	int SubtitleTimer;
	int Height1 = 68;
	int Height2 = 80;
	int Height3 = 80;
	int Height4 = 80;
	int Height5 = 80;
	String RoundEndTime;
	String Subtitle = "";	
	String Subtitle2 = "";	
	String Stage = "Human vs. Human";	
	String LoadG = "";	
	String SizeT = "4";	
	String UseBrainEveryT = "6";	
	/**
	 * Slots by rank at 1..100; 0 marks an empty rank.
	 */
	int[] Top = new int[102];
	/**
	 * Tier lists for group drawing, and in stages 6..8 the pairing lists filled by NextGeneration.
	 */
	IntList TopShuffle1 = new IntList();
	IntList TopShuffle2 = new IntList();
	IntList TopShuffle3 = new IntList();
	IntList TopShuffle4 = new IntList();
	IntList TopShuffle5 = new IntList();
	/**
	 * 13 frames per fighter.
	 */
	PImage[] ImageMegaMan = new PImage[26];
	PImage[] ImageZ = new PImage[4];
	PImage[] ImageBack = new PImage[1];
	/**
	 * Draw offsets per frame number 0..12, shared by both fighters.
	 */
	float[] ManImgXShift = { -11, -11, -11, -13, -13, -10, -14, -11, -11, -13, -13, -10, -14 };
	float[] ManImgYShift = { -11, -11, -11, -11, -9, -11, -9, -11, -11, -11, -9, -11, -9 };
	String[] MutateText = { "","","","","","","","","","","","","","","","","","","","","","","" };

	/**
	 * One finished round for the history tiles, with its colours computed once.
	 */
	class PrevRoundC
	{

		int RoundN = 0;
		int HP1;
		int HP2;
		int c1;
		int c2;
		int c3;
		int c4;
		int w;
		int c = 0;
		String BrainN1N;
		String BrainN2N;

		PrevRoundC( int tn, String tn1, String tn2, int thp1, int thp2, int tc )
		{ RoundN = tn; BrainN1N = tn1; BrainN2N = tn2; HP1 = thp1; HP2 = thp2; w = HP1 == HP2 ? 0 : HP1 > HP2 ? 1 : -1 ; c = tc;
			int hpd = HP1-HP2;
			c1 = 144 - 80 * hpd/28 - 80 * w; 
			c2 = 88 + 8 * hpd/28 + 8 * w; 
			c3 = 124 + 124 * hpd/28 + 124 * w; 
			// Opacity grows with total HP lost: no hits gives 0, a clean knockout (14 and 0) gives
			// 255.
			c4 = 255 * (28-HP1-HP2)/14; 
		}

	}//close of PrevRound

	/**
	 * A button drawn and tested in its constructor; c picks the colour pair and shift moves the
	 * text vertically.
	 */
	class ButtonC {

		int x;
		int y;
		int w;
		int h;
		int m1;
		int m2;
		int x2;
		int y2;
		boolean MouseOn;

		ButtonC(int xx, int yy, int ww, int hh, int c, String txt, int ts, int shift) {
			x = xx;
			y = yy;
			w = ww;
			h = hh;
			m1 = x + w / 2;
			m2 = y + h / 2;
			x2 = x + w;
			y2 = y + h;
			// Hover test uses the logical mouse position from the last draw call.
			MouseOn = mouseXM > x && mouseXM < x2 && mouseYM > y && mouseYM < y2;
			if (MouseOn) {
				if (c == 1) { fill(64, 64, 255); }
				else if (c == 2) { fill(152, 232, 0); }
				else if (c == 3) { fill(255, 120, 48); }
				else if (c == 4) { fill(192, 112, 0); }
				else if (c == 5) { fill(216, 64, 192); }
				else if (c == 6) { fill(255, 216, 160); }
				else if (c == 7) { fill(96, 208, 224); }
			}
			else {
				if (c == 1) { fill(40, 0, 184); }
				else if (c == 2) { fill(80, 160, 0); }
				else if (c == 3) { fill(224, 80, 0); }
				else if (c == 4) { fill(120, 64, 0); }
				else if (c == 5) { fill(96, 16, 160); }
				else if (c == 6) { fill(255, 160, 0); }
				else if (c == 7) { fill(64, 144, 192); }
			}
			rect(x * SizeM, y * SizeM, w * SizeM, h * SizeM);
			fill(255);
			textAlign(CENTER, CENTER);
			textFont(FontBold);
			textSize(ts * SizeM);
			text(txt, m1 * SizeM, (m2+shift) * SizeM);
			textAlign(LEFT, TOP);
			textFont(FontX);
			textSize(4 * SizeM);
		}
	}//close of Button

	/**
	 * The window opens at 400x224 and setup resizes it by SizeM.
	 */
	public void settings() {
		size(400, 224);
		noSmooth();
	}

	/**
	 * Launches the sketch by class name, passing any command-line arguments to Processing.
	 */
	public static void main(String[] passedArgs) {
		String[] appletArgs = { "HL_MegaManBattleAI" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}

}//close of Program
