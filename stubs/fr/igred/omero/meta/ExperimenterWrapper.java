// Stand-in for simple-omero-client's ExperimenterWrapper; see README.
package fr.igred.omero.meta;

import omero.gateway.model.ExperimenterData;

public class ExperimenterWrapper {
	private final ExperimenterData experimenter;

	public ExperimenterWrapper(ExperimenterData experimenter) {
		this.experimenter = experimenter;
	}
}
