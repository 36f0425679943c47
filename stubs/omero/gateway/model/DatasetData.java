// Stand-in for the OMERO Java gateway's DatasetData: an entry of the folder store; see README.
package omero.gateway.model;

import java.io.File;

import omero.model.IObject;

public class DatasetData extends DataObject {
	public DatasetData(File entry) {
		super(new IObject(entry));
	}
}
