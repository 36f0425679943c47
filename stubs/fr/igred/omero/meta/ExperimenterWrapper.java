// Stand-in for simple-omero-client's ExperimenterWrapper; see README.
package fr.igred.omero.meta;

import omero.gateway.model.ExperimenterData;

public class ExperimenterWrapper {
	public ExperimenterWrapper(ExperimenterData experimenter) {
		// Nothing of the user is asked of the wrapper here.
	}
}
