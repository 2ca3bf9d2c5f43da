public class Record implements Comparable<Record> {

	public final String data; //The data read in from some source - NO processing on this is performed
	public final long timestamp; //The time extracted from the prefixed '<timestamp>' item in each record
	public final LogFile source;
	
	private static final String prefix = "VIS";
	
	public Record(LogFile source, String data) {
		this.data = data;
		this.source = source;
		// Assumes valid(data) holds; for "VIS  42 msg" the prefix and spaces are stripped and 42
		// is parsed.
		timestamp = Long.parseLong(data.replaceFirst(prefix+"\\s*","").split("\\s+", 2)[0]);
	}
	
	public int compareTo(Record other) {
		if (timestamp-other.timestamp > 0) {
			return 1;
		} else if (timestamp-other.timestamp < 0) {
			return -1;
		} else {
			return 0;
		}
	}
	
	public static boolean valid(String data) {
		// The digits must be followed by whitespace, so a line with nothing after the timestamp is
		// rejected.
		return data.matches("\\A"+prefix+"\\s+[0-9]+\\s.*"); //allow more than one space in record
	}

}
