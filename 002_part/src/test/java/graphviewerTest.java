/*
 * Tests the graphviewer sketch in its form that replays command.log: lines of a timestamp, a node
 * id, an action and optional arguments that activate, connect, disconnect, message or deactivate
 * nodes. Some tests start the real sketch with PApplet.runSketch, post key and mouse events, and
 * poll shared fields with waitFor until the animation thread has caught up; these also sample
 * rendered pixels after stopping the loop. The rest build Command objects directly against the
 * graph without starting the sketch and check what execute returns and how nodes and links change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

public class graphviewerTest {

	/**
	 * JUnit makes a new test instance per test, so every test gets a fresh sketch; tests that
	 * never call replay leave frame null, and close then skips disposal.
	 */
	graphviewer g = new graphviewer();

	@After
	public void close() {
		if (g.frame != null) {
			g.noLoop();
			g.dispose();
			g.frame.dispose();
		}
	}

	/**
	 * Polls every 20 ms until the condition holds and fails after 20 seconds; needed because the
	 * sketch changes its state on its own animation thread.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	//starts the sketch as main does and waits until command.log is replayed and the layout has settled
	void replay() throws InterruptedException {
		PApplet.runSketch(new String[] { "graphviewer" }, g);
		// Replay counts as done once the runner exists, its pending commands and queue are both
		// empty, and graph.arranges has dropped to zero or below, which the test takes as a
		// settled layout.
		waitFor(() -> g.cmdrunner != null && g.cmdrunner.commands.isEmpty() && g.cmdrunner.queue.isEmpty()
				&& g.graph.arranges <= 0);
	}

	void key(int key, int code) {
		// The typed character and the key code are passed separately, so arrow keys send
		// PApplet.CODED with the arrow's code.
		g.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, (char) key, code));
	}

	void mouse(int action, int x, int y) {
		g.postEvent(new MouseEvent(null, 0, action, 0, x, y, PApplet.LEFT, 1));
	}

	graphviewer.Node node(String id) {
		return g.graph.getNode(id);
	}

	boolean run(String line) {
		// Executes one command line straight on the graph, without a running sketch, and returns
		// whether it took effect.
		return g.new Command(line).execute();
	}

	@Test
	public void replaysCommandLogAroundTheFirstNode() throws Exception {
		replay();
		graphviewer.Node a = node("A"), b = node("B");
		// These values come from command.log: five nodes, A pinned at the centre 400,300, 50
		// messages on the A-B link, no A-C link and D deactivated.
		assertEquals(5, g.graph.numNodes());
		assertTrue(a.fixed);
		assertEquals(400, a.x);
		assertEquals(300, a.y);
		assertEquals(50, ((graphviewer.Link) a.links.get("B")).messages);
		assertNull(a.links.get("C"));
		assertFalse(node("D").active);
		assertEquals(2, g.graph.links.size()); //A-B and E-A are left
		// Stopping the loop and waiting lets the last frame finish, so get reads a stable image.
		g.noLoop();
		Thread.sleep(200);
		int centre = g.get(400, 300);
		// A's centre pixel counts as blue only when blue beats both red and green by more than 60.
		assertTrue("node A is drawn blue", g.blue(centre) > g.red(centre) + 60 && g.blue(centre) > g.green(centre) + 60);
		boolean red = false;
		// Samples the middle 30% to 70% of the A-B segment, away from the node discs at either
		// end; one clearly red pixel is enough.
		for (float t = 0.3f; t <= 0.7f; t += 0.05f) {
			int c = g.get(Math.round(a.x + t * (b.x - a.x)), Math.round(a.y + t * (b.y - a.y)));
			red |= g.red(c) > g.green(c) + 60;
		}
		assertTrue("the A-B link is drawn red", red);
	}

	@Test
	public void keysScrollToggleIdsChangeSpeedRearrangeAndZoom() throws Exception {
		replay();
		// The speed keys print their new value, so output is captured to check it.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			key(PApplet.CODED, PApplet.UP);
			key(PApplet.CODED, PApplet.LEFT);
			key('v', 'V');
			key('x', 'X');
			key('z', 'Z');
			key('z', 'Z');
			key('+', '+');
			key('+', '+');
			key('-', '-');
			key('r', 'R');
			// Waiting for the r key's rearrange also covers the earlier keys, because posted
			// events are handled in the order they were posted.
			waitFor(() -> g.graph.arranges > 0);
		} finally {
			System.setOut(old);
		}
		// One arrow press scrolls by 30, UP along y and LEFT along x.
		assertEquals(30, g.ytranslate);
		assertEquals(30, g.xtranslate);
		assertFalse(g.graph.shownodeid);
		assertEquals(2.5f, g.cmdrunner.dataPerSecond, 0);
		assertTrue(out.toString().contains("Simulation Speed = 10.0x"));
		assertTrue(out.toString().contains("Simulation Speed = 2.5x"));
		assertEquals(1.1f, g.ztranslate, 1e-5);
	}

	@Test
	public void pressOnNodeDragsItThroughScrollAndZoomUntilRelease() throws Exception {
		replay();
		key('+', '+');
		key(PApplet.CODED, PApplet.RIGHT);
		waitFor(() -> g.xtranslate == -30);
		graphviewer.Node b = node("B");
		// Screen position is graph position times the zoom plus the scroll: after one '+' the zoom
		// is 1.1, and one RIGHT press gives an x scroll of -30.
		mouse(MouseEvent.PRESS, Math.round(-30 + b.x * 1.1f), Math.round(b.y * 1.1f));
		waitFor(() -> g.graph.selectedNode == b);
		mouse(MouseEvent.DRAG, 250, 200);
		// The drag inverts that mapping: (250 - (-30)) / 1.1 is about 254.5 and 200 / 1.1 is about
		// 181.8, truncated to 254 and 181.
		waitFor(() -> b.x == (int) (280 / 1.1f) && b.y == (int) (200 / 1.1f));
		mouse(MouseEvent.RELEASE, 250, 200);
		waitFor(() -> g.graph.selectedNode == null);
	}

	@Test
	public void commandValidityPerAction() {
		// activate and deactivate take no second node, connect and disconnect exactly one, and
		// sendmessage one node plus a numeric count; the action is matched without regard to case.
		String[] valid = { "1 A activate", "1 A connect B", "1 A disconnect B", "1 A sendmessage B 0",
				"1 A deactivate", "1 A ACTIVATE" };
		// An empty line, a non-numeric time, a missing action, a missing or extra argument, a
		// non-numeric count or an unknown action each make a command invalid.
		String[] invalid = { "", "x A activate", "1 A", "1 A activate B", "1 A connect", "1 A connect B C",
				"1 A disconnect", "1 A sendmessage B", "1 A sendmessage B x", "1 A deactivate B", "1 A jump" };
		for (String line : valid)
			assertTrue(line, g.new Command(line).isValid);
		for (String line : invalid)
			assertFalse(line, g.new Command(line).isValid);
	}

	@Test
	public void connectLinksOnlyNodesThatBothExisted() {
		// The first connect creates both unknown nodes but returns false and adds no link; once
		// both exist, the second connect adds one Link object that both nodes share.
		assertFalse(run("1 A connect B"));
		assertNotNull(node("A"));
		assertNotNull(node("B"));
		assertTrue(g.graph.links.isEmpty());
		assertTrue(run("2 A connect B"));
		assertEquals(1, g.graph.links.size());
		assertSame(node("A").links.get("B"), node("B").links.get("A"));
	}

	@Test
	public void sendMessageOnlyOverAnExistingLinkToAnActiveNode() {
		run("1 A activate");
		run("1 B activate");
		run("1 C activate");
		// The send fails while A and B have no link; once linked, B's message to A counts 3 on the
		// shared link.
		assertFalse(run("2 A sendmessage B 3"));
		run("3 A connect B");
		run("3 B connect C");
		assertTrue(run("4 B sendmessage A 3"));
		assertEquals(3, ((graphviewer.Link) node("A").links.get("B")).messages);
		run("5 C deactivate");
		assertFalse(run("6 B sendmessage C 1"));
	}

	@Test
	public void disconnectAndDeactivateDropLinksOnBothSidesAndFromTheGraphAndActivateBringsANodeBack() {
		for (String id : new String[] { "A", "B", "C" })
			run("1 " + id + " activate");
		run("2 A connect B");
		run("2 A connect C");
		run("2 B connect C");
		assertTrue(run("3 A disconnect B"));
		assertNull(node("A").links.get("B"));
		assertNull(node("B").links.get("A"));
		// Only A-C and B-C remain after A-B is removed.
		assertEquals(2, g.graph.links.size());
		assertTrue(run("4 C deactivate"));
		// Deactivating an inactive node fails, just as activating an active one fails.
		assertFalse(run("5 C deactivate"));
		assertTrue(node("A").links.isEmpty());
		assertTrue(node("B").links.isEmpty());
		assertTrue(g.graph.links.isEmpty());
		assertTrue(run("6 C activate"));
		assertTrue(node("C").active);
		assertFalse(run("7 C activate"));
	}
}
