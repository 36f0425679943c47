// Stand-in for the OMERO blitz API's RLong value; see README.
package omero;

public class RLong {
	private final long value;

	public RLong(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}
}
