// Stand-in for the OMERO blitz API's OriginalFile: an image's stored file; see README.
package omero.model;

import java.io.File;

import omero.RString;
import omero.gateway.Gateway;

public class OriginalFile extends IObject {
	public OriginalFile(File file) {
		super(file);
	}

	public RString getName() {
		return new RString(Gateway.name(file));
	}
}
