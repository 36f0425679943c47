// Stand-in for the OMERO Java gateway's ProjectData: a project folder of the store; see README.
package omero.gateway.model;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import omero.gateway.Gateway;
import omero.model.IObject;

public class ProjectData extends DataObject {
	public ProjectData(File entry) {
		super(new IObject(entry));
	}

	public Set<DatasetData> getDatasets() {
		Set<DatasetData> datasets = new LinkedHashSet<>();
		// The project folder's own entries are its datasets.
		for (File dataset : new Gateway(object.file).level(1)) {
			datasets.add(new DatasetData(dataset));
		}
		return datasets;
	}
}
