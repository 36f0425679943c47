// Stand-in for the OMERO blitz API's Experimenter: a user's folder in the store; see README.
package omero.model;

import java.io.File;

import omero.RString;
import omero.gateway.Gateway;

public class Experimenter extends IObject {
	public Experimenter(File file) {
		super(file);
	}

	public RString getOmeName() {
		return new RString(Gateway.name(file));
	}
}
