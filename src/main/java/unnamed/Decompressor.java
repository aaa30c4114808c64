/*
 * Expands run-length data in two passes. The first pass sums the counts to size the output
 * exactly, and the second fills it run by run.
 */
package unnamed;

/**
 * Unpacks the map files "/map&lt;name&gt;" read by TileMap.loadMap.
 * <p>
 * Format (run-length): the file is a sequence of runs of two bytes each, {@code count} (unsigned,
 * 1..255) then {@code value}; the output is {@code value} repeated {@code count} times, run after
 * run. A count of 0 adds nothing. The output is the exact byte stream TileMap.parseMap reads.
 */
public final class Decompressor {

	private Decompressor() {
	}

	/** Expands the runs of {@code data}; a trailing odd byte is ignored. */
	public static byte[] decompress(byte[] data) {
		// A 5-byte input makes 2 runs, and its last byte is never read.
		int runs = data.length / 2;
		int size = 0;
		for (int i = 0; i < runs; i++)
			size += data[i * 2] & 0xFF;
		byte[] out = new byte[size];
		int pos = 0;
		for (int i = 0; i < runs; i++) {
			// & 0xFF reads the count as unsigned, so a byte of -1 counts 255.
			int count = data[i * 2] & 0xFF;
			byte value = data[i * 2 + 1];
			for (int j = 0; j < count; j++)
				out[pos++] = value;
		}
		return out;
	}
}
