/*
 * Tests Merger's command-line behaviour by writing small logs into a JUnit temporary folder,
 * running Merger.main on the source paths followed by a destination path, and gunzipping the
 * destination to compare its text. The expected output keeps lines that start with VIS and carry a
 * numeric timestamp, in timestamp order across all sources. Other lines are dropped, missing
 * sources are skipped, and fewer than two arguments print the usage and create no file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MergerTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 to a new file in the temporary folder and returns its path; newFile
	 * fails if the name is already taken, so each test gives distinct names.
	 */
	private String log(String name, String text) throws IOException {
		File f = dir.newFile(name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f.getPath();
	}

	/**
	 * Reads the whole gzip file back as one UTF-8 string, closing the stream through
	 * try-with-resources.
	 */
	private String gunzip(File f) throws IOException {
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(f))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Swaps System.out for a buffer so the progress messages can be asserted; the finally restores
	 * the real stream even if main throws, so later tests print normally.
	 */
	private String run(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			Merger.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	public void mergesInterleavedLogsInTimeOrderDroppingInvalidLines() throws IOException {
		// "noise line" lacks the VIS prefix, "VIS x" has a non-numeric timestamp and "VIS 50" has
		// nothing after its time, so none of the three is expected in the output.
		String a = log("a.log", "VIS 10 a activate\nnoise line\nVIS 30 a connect b 1000\nVIS x a bad\n");
		String b = log("b.log", "VIS 20 b activate\nVIS   40 b deactivate\nVIS 50\n");
		File dest = new File(dir.getRoot(), "out.ona.gz");
		String printed = run(a, b, dest.getPath());
		assertTrue(printed.contains("Initializing input file 0"));
		assertTrue(printed.contains("Initializing input file 1"));
		// The extra spaces in "VIS   40" survive, so kept lines are written exactly as read rather
		// than rebuilt from their fields.
		assertEquals("VIS 10 a activate\nVIS 20 b activate\nVIS 30 a connect b 1000\nVIS   40 b deactivate\n", gunzip(dest));
	}

	@Test
	public void logsLongerThanOneReadBufferAreMergedWhole() throws IOException {
		StringBuilder even = new StringBuilder(), odd = new StringBuilder(), both = new StringBuilder();
		// Even timestamps go to one file and odd ones to the other, so the merge must alternate
		// between sources on every line; at about 25 bytes a line, each file holds roughly 37 KB.
		for (int t = 0; t < 3000; t++) {
			(t % 2 == 0 ? even : odd).append("VIS " + t + " n" + t + " activate\n");
			both.append("VIS " + t + " n" + t + " activate\n");
		}
		File dest = new File(dir.getRoot(), "long.ona.gz");
		run(log("even.log", even.toString()), log("odd.log", odd.toString()), dest.getPath());
		assertEquals(both.toString(), gunzip(dest));
	}

	@Test
	public void missingSourceIsSkippedAndTheRestMerged() throws IOException {
		String b = log("b.log", "VIS 2 b activate\nVIS 5 b deactivate\n");
		File dest = new File(dir.getRoot(), "out.ona.gz");
		String printed = run(new File(dir.getRoot(), "missing.log").getPath(), b, dest.getPath());
		// The missing first source prints no message for index 0, while the second keeps index 1,
		// so indexes follow argument positions.
		assertFalse(printed.contains("Initializing input file 0"));
		assertTrue(printed.contains("Initializing input file 1"));
		assertEquals("VIS 2 b activate\nVIS 5 b deactivate\n", gunzip(dest));
	}

	@Test
	public void fewerThanTwoArgumentsPrintUsageAndWriteNothing() {
		File dest = new File(dir.getRoot(), "only.ona.gz");
		// A single argument gives no source at all, so only the usage text is expected.
		assertTrue(run(dest.getPath()).contains(Merger.USAGE));
		assertFalse(dest.exists());
	}
}
