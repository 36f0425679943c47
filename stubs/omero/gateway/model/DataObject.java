// Stand-in for the OMERO Java gateway's DataObject: one entry of the folder store; see README.
package omero.gateway.model;

import omero.gateway.Gateway;
import omero.model.IObject;

public class DataObject {
	public final IObject object;

	public DataObject(IObject object) {
		this.object = object;
	}

	public long getId() {
		return object.getId().getValue();
	}

	public String getName() {
		return Gateway.name(object.file);
	}
}
