import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Starts the sketch as main() does, with a folder of its own as sketch path, and acts on it as a
 * user does: mouse and key events go through its own event queue. Reads run on the sketch's thread
 * after a frame.
 */
public class SketchDriver {
	final HL_MegaManBattleAI sketch = new HL_MegaManBattleAI();
	final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	volatile Consumer<HL_MegaManBattleAI> everyFrame = s -> {};

	SketchDriver(Path folder) {
		// post() then runs on the sketch's thread after every draw.
		sketch.registerMethod("post", this);
		PApplet.runSketch(new String[] { "--sketch-path=" + folder, "HL_MegaManBattleAI" }, sketch);
		waitUntil(s -> s.frameCount > 2, 30);
	}

	public void post() {
		// everyFrame runs before the queued tasks, so a task sees the round record of the same
		// frame.
		everyFrame.accept(sketch);
		for (Runnable r; (r = tasks.poll()) != null; ) r.run();
	}

	<T> T on(Function<HL_MegaManBattleAI, T> f) {
		CompletableFuture<T> result = new CompletableFuture<>();
		tasks.add(() -> {
			try { result.complete(f.apply(sketch)); } catch (Throwable t) { result.completeExceptionally(t); }
		});
		// Waits up to 60 s; any failure, assertions included, comes back as an AssertionError.
		try { return result.get(60, TimeUnit.SECONDS); } catch (Exception e) { throw new AssertionError(e); }
	}

	int num(ToIntFunction<HL_MegaManBattleAI> f) {
		return on(f::applyAsInt);
	}

	boolean is(Predicate<HL_MegaManBattleAI> p) {
		return on(p::test);
	}

	void waitUntil(Predicate<HL_MegaManBattleAI> done, int seconds) {
		long end = System.nanoTime() + seconds * 1_000_000_000L;
		// Each check is one on() call, so the condition is tested at most once per frame.
		while (!is(done)) {
			if (System.nanoTime() > end) fail("timed out after " + seconds + " s at stage " + on(s -> s.Stage));
		}
	}

	/** Frames pass; the sketch draws them. */
	void frames(int n) {
		// The count starts from the frame read here, not from when the call began.
		int target = on(s -> s.frameCount) + n;
		waitUntil(s -> s.frameCount >= target, 60);
	}

	/** Points the mouse at arena position (x, y) and clicks there. */
	void click(int x, int y, int button) {
		mouse(MouseEvent.MOVE, x, y, 0);
		// Two frames after the move, so the sketch has seen where the mouse is before the click.
		frames(2);
		mouse(MouseEvent.CLICK, x, y, button);
		frames(2);
	}

	void mouse(int action, int x, int y, int button) {
		// Arena positions are multiplied by SizeM, so tests work at any window size.
		int m = on(s -> s.SizeM);
		sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x * m, y * m, button, 1));
	}

	void key(char key, int code, int action) {
		sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, key, code, false));
	}

	/** A key pressed and released, with a frame between. */
	void type(char key, int code) {
		key(key, code, KeyEvent.PRESS);
		frames(1);
		key(key, code, KeyEvent.RELEASE);
		frames(1);
	}

	void type(char key) {
		// The key code is the upper-case letter.
		type(key, Character.toUpperCase(key));
	}

	void stop() {
		// Drawing stops before the window is disposed.
		sketch.noLoop();
		sketch.dispose();
	}
}
