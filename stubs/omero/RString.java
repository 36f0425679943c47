// Stand-in for the OMERO blitz API's RString value; see README.
package omero;

public class RString {
	private final String value;

	public RString(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
