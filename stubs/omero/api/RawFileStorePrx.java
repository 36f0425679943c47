// Stand-in for the OMERO blitz API's raw file store; see README.
package omero.api;

import omero.ServerError;

public interface RawFileStorePrx {
	void setFileId(long fileId) throws ServerError;

	long size() throws ServerError;

	byte[] read(long position, int length) throws ServerError;

	void close() throws ServerError;
}
