/*
 * Tests the graphviewer sketch in its GUI form, which replays a gzipped .ona.gz file of VIS lines.
 * Requests and results travel over type 1000 and 1001 links, byte counts feed node and link
 * totals, and the node named in the file's first line is treated as a host catcher and left out of
 * the graph. The sketch tests subclass the sketch so it opens a given file instead of asking, run
 * it, and drive its widgets with clicks and keys at fixed screen positions. The prepare tests
 * write a small file, build a CommandRunner and the widgets without starting the sketch, and drive
 * the runner by hand: queueing and running commands, seeking, stepping and managing the display
 * queue. Together they cover replay speed, the radial layout, centring, scrolling and zoom, byte
 * counting, breaking on events, the advanced panel, and number formatting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

public class graphviewerTest {

	static String ona; //what the file chooser "returns"
	graphviewer g;

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@After
	public void close() {
		if (g != null && g.frame != null) {
			g.noLoop();
			g.dispose();
			g.frame.dispose();
		}
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	/**
	 * The anonymous subclass overrides getONAfile to return the path held in ona, replacing the
	 * file chooser.
	 */
	void sketch(String file) {
		ona = file;
		g = new graphviewer() {
			public String getONAfile() {
				return ona;
			}
		};
	}

	//starts the sketch as main does, on the given file
	void start(String file) throws InterruptedException {
		sketch(file);
		PApplet.runSketch(new String[] { "graphviewer" }, g);
		// A few frames ensure setup has run and the widgets and runner exist before events are
		// posted.
		waitFor(() -> g.frameCount > 2);
	}

	/**
	 * 30000 is the last timestamp in default.ona.gz, as the replay test asserts.
	 */
	void startFastToEnd() throws InterruptedException {
		start("default.ona.gz");
		click(985, 590); //speed slider to the right end
		//eof is set when the last line is read, before it runs
		waitFor(() -> g.cmdrunner.eof && g.cmdrunner.lastExecuted != null && g.cmdrunner.lastExecuted.timestamp == 30000);
	}

	//a sketch that is not running, with its command runner and widgets, on a file of these lines
	void prepare(String... lines) throws IOException {
		// Lines are gzipped because the runner reads .ona.gz files; newFile picks a fresh name, so
		// prepare can run twice in one test, as the seek test does.
		File f = dir.newFile();
		try (Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(f)))) {
			for (String line : lines)
				w.write(line + "\n");
		}
		sketch(f.getPath());
		// The widgets are built too, because the runner reads settings such as the speed slider
		// and the break box from them.
		g.cmdrunner = g.new CommandRunner(g.ONAfile);
		g.initGUI();
	}

	void key(int key, int code) {
		g.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, (char) key, code));
	}

	void type(String text) {
		for (char c : text.toCharArray())
			key(c, c);
	}

	void mouse(int action, int x, int y) {
		g.postEvent(new MouseEvent(null, 0, action, 0, x, y, PApplet.LEFT, 1));
	}

	void click(int x, int y) {
		mouse(MouseEvent.PRESS, x, y);
		mouse(MouseEvent.RELEASE, x, y);
	}

	void clickOn(graphviewer.Node n) {
		// Adds the current scroll offsets to turn graph positions into click positions.
		click(Math.round(n.getX() + g.xtranslate), Math.round(n.getY() + g.ytranslate));
	}

	graphviewer.Node node(String ip) {
		return g.graph.getNode(ip + ":6346");
	}

	graphviewer.Command command(String line) {
		return g.new Command(line);
	}

	@Test
	public void replaysTheChosenFileAtTheSliderSpeed() throws Exception {
		start("default.ona.gz");
		waitFor(() -> g.cmdrunner.lastExecuted != null);
		// At the default 1.0x, the first command executes while file time is still below 5000.
		assertTrue(g.cmdrunner.lastExecuted.timestamp < 5000);
		assertEquals("Sim Speed = 1.0x", g.speedvallabel._text);
		assertFalse(g.cmdrunner.eof);
		click(985, 590);
		waitFor(() -> g.cmdrunner.eof);
		assertEquals(30000, g.cmdrunner.lastExecuted.timestamp);
		assertFalse(g.cmdrunner.fileproblem);
	}

	@Test
	public void fileThatIsNotAnOnaFileIsReported() throws Exception {
		// An empty file is not gzip data, so the runner flags a file problem and never reaches
		// eof.
		File f = dir.newFile("plain.ona.gz");
		start(f.getPath());
		waitFor(() -> g.frameCount > 5);
		assertTrue(g.cmdrunner.fileproblem);
		assertFalse(g.cmdrunner.eof);
	}

	@Test
	public void drawsRadialLayoutSizedAndColouredByBytesWithInfoAndLatestRequest() throws Exception {
		startFastToEnd();
		g.noLoop();
		Thread.sleep(200);
		graphviewer.Node one = node("10.0.0.1"), two = node("10.0.0.2");
		assertSame(one, g.graph.source);
		// The centre and its child lie exactly one ring radius apart.
		assertEquals(g.graph.getRadialRadius(), g.distance(one.getX(), one.getY(), two.getX(), two.getY()), 0.01);
		assertEquals(g.INT_MAX, node("10.0.0.5").d); //disconnected
		assertFalse(node("10.0.0.3").active);
		assertEquals(1, one.getNumberOfChildren());
		assertEquals(40, one.getDiameter(), 0.01);
		assertEquals(10, node("10.0.0.5").getDiameter(), 0.01);
		assertEquals(g.color(10, 240, 10), ((graphviewer.Link) one.links.get("10.0.0.2:6346-1000")).getLinkColor());
		assertEquals(g.color(240, 10, 10), ((graphviewer.Link) two.links.get("10.0.0.4:6346-1000")).getLinkColor());
		// The display queue ends holding the last request followed by its result.
		assertEquals(2, g.cmdrunner.displayqueue.size());
		assertEquals("old maps", ((graphviewer.Command) g.cmdrunner.displayqueue.get(0)).comment);
		assertEquals("old maps.pdf", ((graphviewer.Command) g.cmdrunner.displayqueue.get(1)).comment);
		// Only the x scroll is added because the y scroll starts at 0, as the 'o' reset below
		// shows.
		int centre = g.get(Math.round(one.getX() + g.xtranslate), Math.round(one.getY()));
		assertTrue("the centre node is drawn", g.brightness(centre) > 100);
		int link = g.get(Math.round((one.getX() + two.getX()) / 2 + g.xtranslate), Math.round((one.getY() + two.getY()) / 2));
		assertTrue("the link is drawn", g.brightness(link) > 100);
	}

	@Test
	public void clickOrFindMakesANodeTheCentre() throws Exception {
		startFastToEnd();
		graphviewer.Node two = node("10.0.0.2");
		clickOn(two);
		waitFor(() -> g.transitionMode);
		assertSame(two, g.graph.source);
		waitFor(() -> !g.transitionMode);
		// Clicking the find field empties it and gives it focus; Enter (key code 10) or the Go
		// button searches, and a miss writes its message into the field.
		click(850, 640);
		waitFor(() -> g.findnode.hasFocus() && g.findnode.getValue().isEmpty());
		type("10.0.0.4");
		key('\n', 10);
		waitFor(() -> g.graph.source == node("10.0.0.4") && !g.transitionMode);
		click(850, 640);
		type("9.9");
		click(975, 640); //Go
		waitFor(() -> g.findnode.getValue().equals("Couldn't Find \"9.9\""));
	}

	@Test
	public void controlsScrollZoomSpeedThresholdAndToggles() throws Exception {
		start("default.ona.gz");
		key(PApplet.CODED, PApplet.UP);
		key(PApplet.CODED, PApplet.LEFT);
		// Scroll starts at x -125 and y 0, so one UP and one LEFT give -95 and 30, and 'o'
		// restores the start.
		waitFor(() -> g.ytranslate == 30 && g.xtranslate == -95);
		key('o', 'O');
		waitFor(() -> g.ytranslate == 0 && g.xtranslate == -125);
		// Holding the ">" button keeps scrolling for as long as it is pressed.
		mouse(MouseEvent.PRESS, 816, 520); //">" held down
		waitFor(() -> g.xtranslate < -200);
		mouse(MouseEvent.RELEASE, 816, 520);
		click(985, 510); //zoom slider to the right end
		key('-', '-');
		waitFor(() -> g.zoomslider.getValue() == 97);
		// The "-" button resets the scroll and returns the zoom slider to initialZoom.
		click(790, 520); //"-" recentres
		waitFor(() -> g.xtranslate == -125 && g.zoomslider.getValue() == g.initialZoom);
		// x, x and z move the speed slider to 51; n, n and m take the threshold from 100 to 95; l
		// and i tick links and ips, c unticks circles and p pauses.
		key('x', 'X');
		key('x', 'X');
		key('z', 'Z');
		key('n', 'N');
		key('n', 'N');
		key('m', 'M');
		key('l', 'L');
		key('i', 'I');
		key('c', 'C');
		key('p', 'P');
		waitFor(() -> g.pausebox.isChecked());
		assertEquals(51, g.speedslider.getValue());
		assertEquals(95, g.threshslider.getValue());
		assertTrue(g.linksbox.isChecked());
		assertTrue(g.ipbox.isChecked());
		assertFalse(g.a_circlesbox.isChecked());
		waitFor(() -> g.speedvallabel._text.equals("Sim Speed = PAUSED"));
		graphviewer.Command last = g.cmdrunner.lastExecuted;
		// While paused, no command runs for 1.5 seconds.
		Thread.sleep(1500);
		assertSame(last, g.cmdrunner.lastExecuted);
	}

	@Test
	public void resetClearsTheByteCounters() throws Exception {
		startFastToEnd();
		graphviewer.Node one = node("10.0.0.1");
		assertTrue(one.downlink > 0);
		key('r', 'R');
		waitFor(() -> one.downlink == 0 && one.uplink == 0);
		// The r key zeroes node byte counters and link bytes, and the button at 915,540 clears
		// them too.
		assertEquals(0, ((graphviewer.Link) one.links.get("10.0.0.2:6346-1000")).bytes);
		one.uplink = 5;
		click(915, 540);
		waitFor(() -> one.uplink == 0);
	}

	@Test
	public void breakOnEventStopsAtANewRequestThenStepsAndResumes() throws Exception {
		start("default.ona.gz");
		// Break On Event is ticked first, then ten x presses speed replay up until the first new
		// request, "blue whale", stops it after executing.
		click(760, 455); //Break On Event
		for (int i = 0; i < 10; i++)
			key('x', 'X');
		waitFor(() -> g.cmdrunner.isBreaked);
		graphviewer.Command first = g.cmdrunner.breakCommand;
		assertEquals("blue whale", first.comment);
		assertSame(first, g.cmdrunner.lastExecuted);
		assertTrue(g.step._visible && g.resume._visible);
		// Step runs exactly one more command and stays broken, while Resume runs on to the next
		// request, "jazz piano".
		click(610, 667); //Step >
		waitFor(() -> g.cmdrunner.lastExecuted != first);
		assertEquals("10.0.0.3:6346", g.cmdrunner.lastExecuted.nodeid2);
		assertTrue(g.cmdrunner.isBreaked);
		click(685, 667); //Resume >>
		waitFor(() -> g.cmdrunner.isBreaked && g.cmdrunner.breakCommand.comment.equals("jazz piano"));
	}

	@Test
	public void advancedPanelGoesToTimestampSavesTypesAndShowsTheLegend() throws Exception {
		start("default.ona.gz");
		click(870, 665);
		waitFor(() -> g.advancedMode && g.a_save._visible && !g.zoomslider._visible);
		// A negative timestamp is refused with a message in the field, and 30 backspaces clear
		// that 22-character message before typing 12000.
		click(850, 100);
		key(PApplet.BACKSPACE, PApplet.BACKSPACE);
		type("-5");
		click(970, 100);
		waitFor(() -> g.a_timestampinput.getValue().equals("Timestamp must be >= 0"));
		click(850, 100);
		for (int i = 0; i < 30; i++)
			key(PApplet.BACKSPACE, PApplet.BACKSPACE);
		type("12000");
		click(970, 100);
		waitFor(() -> g.cmdrunner.isBreaked && g.cmdrunner.breakCommand != null);
		assertEquals(12000, g.cmdrunner.breakCommand.timestamp);
		assertEquals(6144, node("10.0.0.1").downlink);
		click(825, 170);
		key(PApplet.BACKSPACE, PApplet.BACKSPACE);
		type("5");
		// Saving stores the edited request type 1005 and leaves the result type at 1001; the host
		// catcher is the node from the file's first line.
		click(780, 280); //Save
		waitFor(() -> g.cmdrunner.requestType == 1005);
		assertEquals(1001, g.cmdrunner.resultType);
		assertEquals("10.0.0.99:6346", g.cmdrunner.hostcatcher);
		g.noLoop();
		Thread.sleep(200);
		// The legend's sample node is drawn near the bottom right.
		int dot = g.get(g.width - 235, g.height - 175);
		assertTrue("the legend's sample node is drawn", g.blue(dot) > g.red(dot) + 60);
		g.loop();
		click(870, 665);
		waitFor(() -> !g.advancedMode && g.zoomslider._visible && !g.a_save._visible);
	}

	@Test
	public void commandParsingAndValidityPerAction() throws Exception {
		prepare("VIS 0 hc:1 activate");
		// originaltext drops the VIS token and the send type, adds "bytes" after the byte count,
		// and quotes the comment with the double space collapsed.
		graphviewer.Command c = command("VIS 5 a:1 SendMessage b:1 1000 2 300 two  words");
		assertEquals(5, c.timestamp);
		assertEquals("sendmessage", c.action);
		assertEquals("b:1", c.nodeid2);
		assertEquals(2, c.sendType);
		assertEquals(300, c.bytes);
		assertEquals("5 a:1 sendmessage b:1 1000 300bytes \"two words\"", c.originaltext);
		// sendmessage now needs a connection type, a send type and a numeric byte count.
		String[] valid = { "VIS 1 a activate", "VIS 1 a connect b 0", "VIS 1 a disconnect b 7",
				"VIS 1 a sendmessage b 1000 1 0", "VIS 1 a deactivate" };
		String[] invalid = { "VIS x a activate", "VIS 1 a activate b", "VIS 1 a connect b", "VIS 1 a connect b x",
				"VIS 1 a sendmessage b 1000 1 x", "VIS 1 a sendmessage b 1000 x 5", "VIS 1 a deactivate b",
				"VIS 1 a jump", "VIS 1" };
		for (String line : valid)
			assertTrue(line, command(line).isValid);
		for (String line : invalid)
			assertFalse(line, command(line).isValid);
	}

	@Test
	public void hostCatcherCommandsAreSkipped() throws Exception {
		prepare("VIS 0 hc:1 activate", "VIS 1000 a:1 activate", "VIS 1500 hc:1 connect a:1 1000",
				"VIS 2000 a:1 connect hc:1 1000", "VIS 2500 b:1 activate", "VIS 9000 c:1 activate");
		assertEquals("hc:1", g.cmdrunner.hostcatcher);
		// Before 9000, only the activations of a:1 and b:1 are queued; lines naming hc:1 are
		// skipped. The hc:1 command added by hand is also skipped when run, and the runner has
		// already read ahead to the 9000 line.
		g.cmdrunner.dumpIntoQueue(5);
		assertEquals(2, g.cmdrunner.queue.size());
		g.cmdrunner.queue.add(command("VIS 3000 hc:1 activate"));
		g.cmdrunner.runQueueAndClear();
		assertEquals(2, g.graph.nodes.size());
		assertNull(g.graph.getNode("hc:1"));
		assertEquals(9000, g.cmdrunner.nextCommand.timestamp);
	}

	@Test
	public void sendMessageCountsBytesOnlyOverRequestAndResultLinks() throws Exception {
		prepare("VIS 0 hc:1 activate");
		// Links of types 1000, 1001 and 5 join a and b, and a type 1000 link joins a to the host
		// catcher.
		for (String line : new String[] { "VIS 1 a activate", "VIS 1 b activate", "VIS 1 hc:1 activate",
				"VIS 2 a connect b 1000", "VIS 2 b connect a 1001", "VIS 2 a connect b 5", "VIS 2 a connect hc:1 1000" })
			assertTrue(line, command(line).execute());
		graphviewer.Node a = g.graph.getNode("a"), b = g.graph.getNode("b");
		assertTrue(command("VIS 3 a sendmessage b 1000 1 100 q").execute());
		assertTrue(command("VIS 4 b sendmessage a 1001 2 50 r").execute());
		// Sends fail over a type 5 link, with zero bytes, to the host catcher, or to an unknown
		// node.
		assertFalse(command("VIS 5 a sendmessage b 5 1 10 q").execute());
		assertFalse(command("VIS 5 a sendmessage b 1000 1 0 q").execute());
		assertFalse(command("VIS 5 a sendmessage hc:1 1000 1 10 q").execute());
		assertFalse(command("VIS 5 a sendmessage c 1000 1 10 q").execute());
		// A request adds its bytes to the sender's uplink and the receiver's downlink: a sent 100
		// and received 50.
		assertEquals(100, a.uplink);
		assertEquals(50, a.downlink);
		assertEquals(50, b.uplink);
		assertEquals(100, b.downlink);
		assertEquals(100, ((graphviewer.Link) a.links.get("b-1000")).bytes);
	}

	@Test
	public void displayQueueKeepsTheLatestRequestWithItsResultsAndBreaks() throws Exception {
		prepare("VIS 0 hc:1 activate");
		// A result with no request before it is not queued.
		g.cmdrunner.displayAdd(command("VIS 1 b sendmessage a 1001 2 5 r"));
		assertTrue(g.cmdrunner.displayqueue.isEmpty());
		graphviewer.Command request = command("VIS 2 a sendmessage b 1000 1 5 q");
		g.cmdrunner.displayAdd(request);
		g.cmdrunner.displayAdd(command("VIS 3 c sendmessage b 1000 1 5 q"));
		for (int i = 0; i < 14; i++)
			g.cmdrunner.displayAdd(command("VIS 4 b sendmessage a 1001 2 5 r" + i));
		// The request stays at the front, and only the twelve latest entries after it are kept, so
		// r0 and r1 are gone and r2 comes next.
		assertEquals(13, g.cmdrunner.displayqueue.size());
		assertSame(request, g.cmdrunner.displayqueue.get(0));
		assertEquals("r2", ((graphviewer.Command) g.cmdrunner.displayqueue.get(1)).comment);
		assertFalse(g.cmdrunner.isBreaked);
		g.breakbox.checked(true);
		graphviewer.Command next = command("VIS 5 a sendmessage b 1000 1 5 other");
		// With Break On Event ticked, a new request replaces the queue, breaks the runner and
		// shows Step and Resume.
		g.cmdrunner.displayAdd(next);
		assertEquals(1, g.cmdrunner.displayqueue.size());
		assertTrue(g.cmdrunner.isBreaked);
		assertSame(next, g.cmdrunner.breakCommand);
		assertTrue(g.step._visible && g.resume._visible);
	}

	@Test
	public void seekExecutesUpToTheTimestampAndBreaks() throws Exception {
		prepare("VIS 0 hc:1 activate", "VIS 1000 a activate", "VIS 2000 b activate", "VIS 2500 a connect b 1000",
				"VIS 3000 a sendmessage b 1000 0 120 q", "VIS 4000 c activate", "VIS 5000 d activate");
		// Seeking to 2800 executes through 2500 and then the first command past it, at 3000, where
		// it breaks; the 120 bytes on a's link show that send ran once.
		g.cmdrunner.seek(2800);
		assertNotNull(g.graph.getNode("b"));
		assertNull(g.graph.getNode("c"));
		assertTrue(g.cmdrunner.isBreaked);
		assertEquals(3000, g.cmdrunner.breakCommand.timestamp);
		assertEquals(3000, g.cmdrunner.executeTime);
		// step runs only the next command, c at 4000.
		g.cmdrunner.step();
		assertNotNull(g.graph.getNode("c"));
		assertNull(g.graph.getNode("d"));
		g.cmdrunner.isBreaked = false; //resume
		// Clearing isBreaked stands in for Resume, and the next dump runs the rest.
		g.cmdrunner.dumpIntoQueue(5);
		g.cmdrunner.runQueueAndClear();
		assertNotNull(g.graph.getNode("d"));
		assertEquals(120, ((graphviewer.Link) g.graph.getNode("a").links.get("b-1000")).bytes);
		prepare("VIS 0 hc:1 activate", "VIS 1000 a activate");
		// Seeking past the end executes every line and sets eof.
		g.cmdrunner.seek(9000); //past the end
		assertNotNull(g.graph.getNode("a"));
		assertTrue(g.cmdrunner.eof);
	}

	@Test
	public void deactivatedCentrePassesToAChildElseToTheNextNodeAddedAndANodeComesBack() throws Exception {
		prepare("VIS 0 hc:1 activate");
		for (String line : new String[] { "VIS 1 a activate", "VIS 1 b activate", "VIS 1 c activate",
				"VIS 2 a connect b 1000", "VIS 2 b connect c 1000" })
			command(line).execute();
		// Layout is run by hand because the sketch is not drawing.
		g.graph.radialLayout();
		assertTrue(command("VIS 3 a deactivate").execute());
		g.graph.radialLayout();
		assertSame(g.graph.getNode("b"), g.graph.source);
		assertEquals(1, g.graph.getNode("c").d);
		command("VIS 4 b disconnect c 1000").execute();
		command("VIS 5 b deactivate").execute();
		command("VIS 6 d activate").execute();
		assertSame(g.graph.getNode("d"), g.graph.source);
		assertTrue(command("VIS 7 a activate").execute());
		assertTrue(g.graph.getNode("a").active);
	}

	@Test
	public void aboveThresholdComparesLinkBytesWithTheBusiestLink() throws Exception {
		prepare("VIS 0 hc:1 activate");
		graphviewer.Node a = g.new Node("a"), b = g.new Node("b");
		graphviewer.Link request = g.new Link(a, b, 1000), result = g.new Link(b, a, 1001);
		// Request links pass when bytes reach maxLinkBytes × (100 - slider) / 100: at slider 100
		// anything passes, at 50 the cutoff is 50 and 50 itself passes, and at 0 only 100 would.
		g.graph.maxLinkBytes = 100;
		request.bytes = 40;
		assertTrue(request.aboveThreshold()); //slider at 100
		g.threshslider.setValue(50);
		assertFalse(request.aboveThreshold());
		request.bytes = 50;
		assertTrue(request.aboveThreshold());
		g.threshslider.setValue(0);
		assertFalse(request.aboveThreshold());
		// The result link passes even at 0, and with maxLinkBytes 0 every link passes.
		assertTrue(result.aboveThreshold());
		g.graph.maxLinkBytes = 0;
		assertTrue(request.aboveThreshold());
	}

	@Test
	public void simulationSpeedFromTheSlider() throws Exception {
		prepare("VIS 0 hc:1 activate");
		int[] values = { 48, 51, 25, 0, 60, 100 };
		// Slider values 48 to 51 both give 1x, 25 gives half, 0 stops replay and the top end gives
		// 57528x.
		float[] speeds = { 1, 1, 0.5f, 0, 7.65f, 57528 };
		for (int i = 0; i < values.length; i++) {
			g.speedslider.setValue(values[i]);
			assertEquals("slider " + values[i], speeds[i], g.cmdrunner.getSimulationSpeed(), 0);
		}
	}

	@Test
	public void bytesToStringUsesBinaryUnits() throws Exception {
		sketch("unused");
		assertEquals("1023 B", g.bytesToString(1023));
		assertEquals("1.5 KiB", g.bytesToString(1536));
		// 1536 is 1.5 × 1024, 5 << 19 is 2621440 or 2.5 × 1048576, and 1 << 30 is exactly 1 GiB;
		// below 1024 plain bytes are shown.
		assertEquals("2.5 MiB", g.bytesToString(5 << 19));
		assertEquals("1.0 GiB", g.bytesToString(1L << 30));
	}
}
