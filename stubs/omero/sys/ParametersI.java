// Stand-in for the OMERO blitz API's query parameters; see README.
package omero.sys;

import java.util.HashMap;
import java.util.Map;

public class ParametersI {
	public final Map<String, Object> map = new HashMap<>();

	public ParametersI addId(long id) {
		map.put("id", id);
		return this;
	}
}
