import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class LogFile {

	/*
	 * Records are read in a block at a time into a buffer and handed out one by one.
	 */

	private BufferedReader source; //class handles the reading of data
	private static final int BUFFER_SIZE = 1024;
	/**
	 * Starting at BUFFER_SIZE makes the first call to next() fill the buffer before any record is
	 * handed out.
	 */
	private int buffer_position = BUFFER_SIZE; //current cursor position in the buffer
	private Record buffer[] = new Record[BUFFER_SIZE]; //buffer used to read in a block at a time

	public LogFile(String fileName) throws FileNotFoundException { //open
		source = new BufferedReader(new FileReader(fileName));
	}

	public void close() throws IOException {
		source.close();
	}

	/**
	 * Get the next record from the log file
	 * @return The next record, or null if there are no more records
	 * @throws IOException
	 */
	public Record next() throws IOException {
		if (buffer_position == BUFFER_SIZE) {
			readLines();
		}
		// After EOF the cursor stops on the first null slot and is never advanced, so later calls
		// keep returning null without reading again.
		if (buffer[buffer_position] == null) {
			return null;
		} //nothing in the buffer at this point in further bounds means EOF
		else {
			return buffer[buffer_position++];
		} //otherwise, return the record
	}

	/**
	 * Fills out the buffer with new records, or NULLS if EOF has been reached.
	 * @throws IOException
	 */
	private void readLines() throws IOException {
		for (int i = 0; i < buffer.length; i++) { //fill the buffer with the next batch of records
			Record r = null;
			String line = null;
			do {
				line = source.readLine();
			} while (line != null && !Record.valid(line));
			if (line != null) {
				r = new Record(this, line);
			}
			buffer[i] = r; //could be null to indicate EOF
		}
		buffer_position = 0; //now fully prepared for reading
	}
	
}
