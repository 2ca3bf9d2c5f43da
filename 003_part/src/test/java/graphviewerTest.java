/*
 * Tests the graphviewer sketch in its form that replays sqrt200.log: lines begin with a token that
 * is skipped, node ids are ip:port strings, and connections carry a numeric type. Layout is radial
 * around a source node, with each depth on a ring 80 apart centred at 400,300. Angular sectors are
 * shared out by leaf count, and nodes the layout does not reach are parked with x at FLT_MAX.
 * Clicking a node starts a transition that moves positions step by step toward the layout around
 * the new source. Sketch tests wait on the animation thread with waitFor; the other tests drive
 * Command and the layout methods directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

public class graphviewerTest {

	graphviewer g = new graphviewer();

	@After
	public void close() {
		if (g.frame != null) {
			g.noLoop();
			g.dispose();
			g.frame.dispose();
		}
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	//starts the sketch as main does and waits until sqrt200.log is replayed
	void replay() throws InterruptedException {
		PApplet.runSketch(new String[] { "graphviewer" }, g);
		waitFor(() -> g.cmdrunner != null && g.cmdrunner.commands.isEmpty() && g.cmdrunner.queue.isEmpty());
	}

	void key(int key, int code) {
		g.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, (char) key, code));
	}

	graphviewer.Node node(String ip) {
		// Replayed node ids are ip:6346, so tests give only the ip.
		return g.graph.getNode(ip + ":6346");
	}

	boolean run(String line) {
		return g.new Command(line).execute();
	}

	/**
	 * Distance from 400,300, the point every replayed layout here places its source on.
	 */
	float distanceFromCentre(graphviewer.Node n) {
		return PApplet.dist(n.x, n.y, 400, 300);
	}

	/**
	 * Scans the rectangle column by column and returns on the first pixel darker than brightness
	 * 100, such as drawn text.
	 */
	boolean darkPixelIn(int x0, int y0, int x1, int y1) {
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++)
				if (g.brightness(g.get(x, y)) < 100)
					return true;
		return false;
	}

	@Test
	public void replaysLogAsRadialTreeAroundTheFirstNode() throws Exception {
		replay();
		assertSame(node("10.0.0.1"), g.graph.source);
		assertNull(g.graph.getNode("1.2.3.4:2000"));
		assertEquals(0, distanceFromCentre(node("10.0.0.1")), 0.01);
		// Rings sit at multiples of 80: depth 1 at 80 and depth 2 at 160.
		assertEquals(80, distanceFromCentre(node("10.0.0.3")), 0.01);
		assertEquals(160, distanceFromCentre(node("10.0.0.10")), 0.01);
		assertEquals(g.FLT_MAX, node("10.0.0.8").x, 0); //joined only by type 2000
		assertEquals(g.FLT_MAX, node("10.0.0.4").x, 0); //disconnected
		// Link keys are the two node ids and the connection type joined with dashes.
		assertNull(g.graph.links.get("10.0.0.1:6346-10.0.0.4:6346-1000"));
		g.noLoop();
		Thread.sleep(200);
		graphviewer.Node a = node("10.0.0.1"), b = node("10.0.0.2");
		// Samples the midpoint of the link from the source to 10.0.0.2.
		int c = g.get(Math.round((a.x + b.x) / 2), Math.round((a.y + b.y) / 2));
		assertTrue("the tree link is drawn red", g.red(c) > g.green(c) + 60);
	}

	@Test
	public void clickOnNodeMakesItTheCentreWithATransition() throws Exception {
		replay();
		graphviewer.Node n = node("10.0.0.2");
		key(PApplet.CODED, PApplet.LEFT);
		// LEFT scrolls x by +30, so the click below adds 30 to the node's x to land on it.
		waitFor(() -> g.xtranslate == 30);
		g.postEvent(new MouseEvent(null, 0, MouseEvent.PRESS, 0, Math.round(n.x + 30), Math.round(n.y), PApplet.LEFT, 1));
		// The click makes the node the source at once and starts a transition; after it ends the
		// node sits at the centre and the old source on the first ring.
		waitFor(() -> g.transitionMode);
		assertSame(n, g.graph.source);
		waitFor(() -> !g.transitionMode);
		assertEquals(0, distanceFromCentre(n), 0.01);
		assertEquals(80, distanceFromCentre(node("10.0.0.1")), 0.01);
	}

	@Test
	public void keysScrollShowLinksRingsIdsSpeedAndCircles() throws Exception {
		replay();
		// UP and RIGHT scroll y by +30 and x by -30, '1' shows all connections, 'v' hides ids, 'c'
		// turns the circles on, 'x' and 'z' change speed and '+' widens the rings from 80 to 90.
		key(PApplet.CODED, PApplet.UP);
		key(PApplet.CODED, PApplet.RIGHT);
		key('1', '1');
		key('v', 'V');
		key('c', 'C');
		key('x', 'X');
		key('z', 'Z');
		key('z', 'Z');
		key('+', '+');
		// Waiting on the last key's effect also covers the earlier ones, since posted events are
		// handled in order.
		waitFor(() -> g.graph.radial_radius == 90);
		assertEquals(30, g.ytranslate);
		assertEquals(-30, g.xtranslate);
		assertTrue(g.graph.showAllConnections);
		assertFalse(g.graph.shownodeid);
		assertTrue(g.showCircles);
		assertEquals(40, g.cmdrunner.dataPerSecond, 0);
		assertEquals(90, distanceFromCentre(node("10.0.0.3")), 0.01);
		for (int i = 0; i < 10; i++)
			key('-', '-');
		// From 90, eight '-' presses at 10 each already reach 10; the two extra presses leave the
		// radius at 10, so it shrinks no further.
		waitFor(() -> g.graph.radial_radius == 10);
		assertEquals(10, distanceFromCentre(node("10.0.0.3")), 0.01);
		g.noLoop();
		Thread.sleep(200);
		// The speed text is expected in the strip near the bottom-left corner.
		assertTrue("the speed is shown", darkPixelIn(10, 575, 200, 595));
	}

	@Test
	public void commandSkipsTheFirstTokenAndIsValidPerAction() {
		// The leading VIS token is skipped, the action is lowercased, and the trailing numbers
		// fill connection and sendType.
		graphviewer.Command c = g.new Command("VIS 12 a:1 SendMessage b:1 1000 7");
		assertEquals(12, c.timestamp);
		assertEquals("a:1", c.nodeid);
		assertEquals("sendmessage", c.action);
		assertEquals("b:1", c.nodeid2);
		assertEquals(1000, c.connection);
		assertEquals(7, c.sendType);
		// connect and disconnect now need a numeric connection type, and sendmessage needs a
		// connection type and a send type.
		String[] valid = { "VIS 1 a:1 activate", "VIS 1 a:1 connect b:1 0", "VIS 1 a:1 disconnect b:1 5",
				"VIS 1 a:1 sendmessage b:1 1000 0", "VIS 1 a:1 deactivate" };
		// Without a leading token every field shifts left by one, so "1 a:1 activate" fails like a
		// line with a missing action.
		String[] invalid = { "VIS x a:1 activate", "VIS 1 a:1 activate b:1", "VIS 1 a:1 connect b:1",
				"VIS 1 a:1 disconnect b:1 x", "VIS 1 a:1 sendmessage b:1 1000", "VIS 1 a:1 deactivate b:1",
				"VIS 1 a:1 jump", "1 a:1 activate", "VIS 1 a:1" };
		for (String line : valid)
			assertTrue(line, g.new Command(line).isValid);
		for (String line : invalid)
			assertFalse(line, g.new Command(line).isValid);
	}

	@Test
	public void rootNodeIsIgnored() {
		assertFalse(run("VIS 1 1.2.3.4:2000 activate"));
		assertFalse(run("VIS 2 10.0.0.1:6346 connect 1.2.3.4:2000 1000"));
		assertEquals(0, g.graph.numNodes());
		assertTrue(run("VIS 3 10.0.0.1:6346 activate"));
		assertSame(node("10.0.0.1"), g.graph.source);
	}

	@Test
	public void radialLayoutGivesDepthsLeavesAndAngles() {
		run("VIS 1 10.0.0.1:6346 activate");
		run("VIS 2 10.0.0.1:6346 connect 10.0.0.2:6346 1000");
		run("VIS 2 10.0.0.1:6346 connect 10.0.0.3:6346 1000");
		run("VIS 2 10.0.0.2:6346 connect 10.0.0.4:6346 1000");
		run("VIS 2 10.0.0.2:6346 connect 10.0.0.5:6346 1000");
		run("VIS 2 10.0.0.1:6346 connect 10.0.0.6:6346 2000");
		// d is the ring depth; a node reached only by a type 2000 link keeps INT_MAX.
		assertEquals(0, node("10.0.0.1").d);
		assertEquals(1, node("10.0.0.3").d);
		assertEquals(2, node("10.0.0.5").d);
		assertEquals(g.INT_MAX, node("10.0.0.6").d);
		assertEquals(3, node("10.0.0.1").numLeaves);
		assertEquals(2, node("10.0.0.2").numLeaves);
		assertEquals(0, node("10.0.0.3").numLeaves);
		//10.0.0.2 takes 2/3 of the circle, its children a third each, 10.0.0.3 the last third
		assertEquals(PApplet.PI, angleBetween("10.0.0.2", "10.0.0.3"), 0.001);
		assertEquals(PApplet.TWO_PI / 3, angleBetween("10.0.0.4", "10.0.0.5"), 0.001);
		assertEquals(PApplet.PI / 3, angleBetween("10.0.0.2", "10.0.0.5"), 0.001);
		assertEquals(g.FLT_MAX, node("10.0.0.6").x, 0);
	}

	/**
	 * Takes each node's angle around the centre with atan2 and folds the difference into 0 to PI,
	 * so the wrap past ±PI does not matter.
	 */
	float angleBetween(String ip1, String ip2) {
		float a = PApplet.atan2(node(ip1).y - 300, node(ip1).x - 400);
		float b = PApplet.atan2(node(ip2).y - 300, node(ip2).x - 400);
		float d = Math.abs(a - b);
		return Math.min(d, PApplet.TWO_PI - d);
	}

	@Test
	public void transitionInterpolatesFromTheOldLayoutToTheNew() {
		run("VIS 1 10.0.0.1:6346 activate");
		run("VIS 2 10.0.0.1:6346 connect 10.0.0.2:6346 1000");
		run("VIS 2 10.0.0.1:6346 connect 10.0.0.3:6346 1000");
		graphviewer.Node one = node("10.0.0.1"), two = node("10.0.0.2");
		float x1 = one.x, y1 = one.y, x2 = two.x;
		// With transitionMode on, radialLayout keeps current positions and only sets the afterx
		// and aftery targets, as the unchanged one.x shows.
		g.transitionMode = true;
		g.graph.source = two;
		g.graph.radialLayout();
		assertEquals(x1, one.x, 0);
		g.transitionFrame = 5;
		// Frame 5 puts every node at the midpoint between its old position and its target; the new
		// source's target x is 400.
		g.graph.nodeTransition();
		assertEquals((x1 + one.afterx) / 2, one.x, 0.01);
		assertEquals((y1 + one.aftery) / 2, one.y, 0.01);
		assertEquals((x2 + 400) / 2, two.x, 0.01);
		assertEquals(80, PApplet.dist(one.afterx, one.aftery, 400, 300), 0.01);
		//a node cut off after an earlier transition stays away in the next one
		g.transitionMode = false;
		run("VIS 3 10.0.0.1:6346 disconnect 10.0.0.3:6346 1000");
		run("VIS 4 10.0.0.1:6346 connect 10.0.0.4:6346 1000");
		g.transitionMode = true;
		g.graph.source = one;
		g.graph.radialLayout();
		g.graph.nodeTransition();
		assertEquals(g.FLT_MAX, node("10.0.0.3").x, 0);
	}

	@Test
	public void deactivatedCentrePassesToAChildElseToTheNextNodeAddedAndANodeComesBack() {
		run("VIS 1 10.0.0.1:6346 activate");
		run("VIS 2 10.0.0.1:6346 connect 10.0.0.2:6346 1000");
		run("VIS 3 10.0.0.2:6346 connect 10.0.0.3:6346 1000");
		assertTrue(run("VIS 4 10.0.0.1:6346 deactivate"));
		assertNull(g.graph.links.get("10.0.0.1:6346-10.0.0.2:6346-1000"));
		run("VIS 5 10.0.0.3:6346 connect 10.0.0.4:6346 1000");
		assertSame(node("10.0.0.2"), g.graph.source);
		assertEquals(160, distanceFromCentre(node("10.0.0.4")), 0.01);
		run("VIS 6 10.0.0.2:6346 disconnect 10.0.0.3:6346 1000");
		run("VIS 7 10.0.0.2:6346 deactivate");
		// With no active source and no child left, the next node activated becomes the source.
		run("VIS 8 10.0.0.5:6346 activate");
		assertSame(node("10.0.0.5"), g.graph.source);
		// Activating a node that was deactivated succeeds again.
		assertTrue(run("VIS 9 10.0.0.1:6346 activate"));
		assertTrue(node("10.0.0.1").active);
	}
}
