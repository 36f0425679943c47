// Stand-in for imagej-omero's OMEROSession: a login to the folder store; see README.
package net.imagej.omero;

import omero.gateway.Gateway;
import omero.gateway.SecurityContext;
import omero.gateway.model.ExperimenterData;

public class OMEROSession {
	private final Gateway gateway;
	private final ExperimenterData experimenter;

	public OMEROSession(Gateway gateway, ExperimenterData experimenter) {
		this.gateway = gateway;
		this.experimenter = experimenter;
	}

	public Gateway getGateway() {
		return gateway;
	}

	/**
	 * Builds a new context on each call, from the user's id rather than a group's.
	 */
	public SecurityContext getSecurityContext() {
		return new SecurityContext(experimenter.getId());
	}

	public ExperimenterData getExperimenter() {
		return experimenter;
	}
}
