// Stand-in for the OMERO Java gateway's ExperimenterData: a user folder of the store; see README.
package omero.gateway.model;

import omero.model.Experimenter;

public class ExperimenterData extends DataObject {
	public ExperimenterData(Experimenter experimenter) {
		super(experimenter);
	}

	public String getUserName() {
		return getName();
	}
}
