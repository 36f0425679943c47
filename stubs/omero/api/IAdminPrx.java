// Stand-in for the OMERO blitz API's admin service; see README.
package omero.api;

import omero.ServerError;
import omero.model.Experimenter;

public interface IAdminPrx {
	Experimenter getExperimenter(long id) throws ServerError;
}
