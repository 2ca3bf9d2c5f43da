import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.PriorityQueue;
import java.util.zip.GZIPOutputStream;

public class Merger {
	
	public static final String USAGE = "Usage:\n[source_filenames]+ [destination_filename]\n";
	
	/**
	 * Provides a streamlined interface to using the merger
	 * @param destination Name of the file to direct the final (gzip compressed) output to
	 * @param sourceFilenames Names of files to merge
	 */
	public static void mergeFiles(String destination, String[] sourceFilenames) {
		// A missing file leaves a null entry, which the merge skips.
		LogFile[] files = new LogFile[sourceFilenames.length];
		for (int i = 0; i < files.length; i++) {
			try {
				files[i] = new LogFile(sourceFilenames[i]);
			} catch (FileNotFoundException e) {
				files[i] = null; //missing files are simply ignored
			}
		}
		try {
			// Output is always gzip compressed, whatever the destination name.
			BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(destination))));
			merge(w, files);
			w.flush();
			w.close();
			for (int i = 0; i < files.length; i++) {
				if (files[i] != null) {
					files[i].close();
				}
			}
		} catch (IOException e) {//just dump it
			e.printStackTrace();
		}
	}
	
	/**
	 * This will read in the first record from each log file. Any nulls (EOF) can be ignored.
	 * @param inputs Log files to read from, null entries are skipped
	 * @return Queue holding the first record of each log file
	 */
	private static PriorityQueue<Record> initializeQueue(LogFile[] inputs) throws IOException {
		// Holds at most one record per input, so its size never exceeds the number of files.
		PriorityQueue<Record> queue = new PriorityQueue<Record>();
		for (int i = 0; i < inputs.length; i++) {
			if (inputs[i] != null) {
				System.out.println("Initializing input file " + i);
				Record r = inputs[i].next();
				if (r != null) {
					queue.offer(r); //only add if we got a valid record
				}
			}
		}
		return queue;
	}
	
	/**
	 * Chew on the queue to write records out and pull in new ones.
	 * @param writer Where the records are written to
	 * @param queue Records waiting to be written, ordered by timestamp
	 * @throws IOException
	 */
	private static void chewQueue(Writer writer, PriorityQueue<Record> queue) throws IOException {
		
		
		Record ent = queue.poll();
		// Ends only once every input is exhausted and the queue is empty.
		while (ent != null) {
			writer.write(ent.data+"\n"); //put record in output file
			// Refilling only from the source of the record just written keeps the output ordered,
			// provided each input is already ordered by timestamp; equal timestamps come out in no
			// fixed order.
			ent = ent.source.next(); //grab next record from the originating source of the last record
			if (ent != null) {
				queue.offer(ent); //add the next record to the queue, but only if there is one
			}
			ent = queue.poll();
		}
	}
	
	/**
	 * Merge together increase_ordered log files (by time of record) and write into a single file
	 * @param writer Where to put the resulting increase_ordered file
	 * @param inputs Log files from which records will be taken
	 * @throws IOException
	 */
	public static void merge(Writer writer, LogFile[] inputs) throws IOException {
		PriorityQueue<Record> queue = initializeQueue(inputs); //get the first records from each log
		chewQueue(writer, queue);
	}

	public static void main(String[] args) {		
		if (args.length < 2) {
			System.out.println(USAGE);
			return;
		}
		// The last argument is the destination and all earlier ones are sources, so "a.log b.log
		// out.gz" merges two files into out.gz.
		String[] sources = new String[args.length-1];
		String dest = args[args.length-1];
		for (int i = 0; i < args.length-1; i++) {
			sources[i] = args[i];
		}
		mergeFiles(dest, sources);
	}
}
