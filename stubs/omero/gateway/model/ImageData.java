// Stand-in for the OMERO Java gateway's ImageData: an entry of the folder store; see README.
package omero.gateway.model;

import java.io.File;

import omero.model.IObject;

public class ImageData extends DataObject {
	public ImageData(File entry) {
		super(new IObject(entry));
	}
}
