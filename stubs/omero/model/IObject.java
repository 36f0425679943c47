// Stand-in for the OMERO blitz API's model object: one entry of the folder store; see README.
package omero.model;

import java.io.File;

import omero.RLong;
import omero.gateway.Gateway;

public class IObject {
	public final File file;

	public IObject(File file) {
		this.file = file;
	}

	public RLong getId() {
		return new RLong(Gateway.id(file));
	}
}
