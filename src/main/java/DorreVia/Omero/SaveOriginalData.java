/*
 * Downloads the original uploaded files behind a set of OMERO images, byte for byte, into one
 * chosen folder. run gets the images through OmeroConnectAndAttach.getImages. downLoadData then
 * uses the same connection's gateway and security context to look up each image's original files
 * with a query. It hands each file to downloadOriginalFile, which copies it from the raw file
 * store in blocks. The written map, shared across the whole run, decides each file's output name
 * so that same-named files from different filesets do not overwrite each other.
 */
package DorreVia.Omero;

import ij.IJ;
import ij.io.DirectoryChooser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.imagej.omero.OMEROCredentials;
import net.imagej.omero.OMEROServer;
import net.imglib2.type.numeric.RealType;

import omero.ServerError;
import omero.api.IQueryPrx;
import omero.api.RawFileStorePrx;
import omero.gateway.Gateway;
import omero.gateway.SecurityContext;
import omero.gateway.exception.DSOutOfServiceException;
import omero.gateway.model.ImageData;
import omero.model.IObject;
import omero.model.OriginalFile;
import omero.sys.ParametersI;

import org.scijava.command.Command;
import org.scijava.command.ContextCommand;
import org.scijava.plugin.Parameter;
import org.scijava.plugin.Plugin;

@Plugin(type = Command.class, menuPath = "Plugins>ExampleLab>OMERO>Download Original Data")
public class SaveOriginalData<T extends RealType<T>> extends ContextCommand {
    @Parameter
    private String server = "image-server.example";

    @Parameter
    private int port = 4064;

    @Parameter
    private String user;

    @Parameter(style = "password", persist = false)
    private String password;

    private OmeroConnectAndAttach<T> ocad;
    private String dir;
    // The id of the original file written under each output file in this run.
    private final Map<File, Long> written = new HashMap<>();

    @Override
    public void run() {
        OMEROServer server = new OMEROServer(getServer(), getPort());
        String host = server.host;

        OMEROCredentials credentials = new OMEROCredentials(getUser(), getPassword());
        credentials.setEncrypted(true);

        DirectoryChooser dc = new DirectoryChooser("Please select the folder to save your images");
        dir = dc.getDirectory();

        ocad = new OmeroConnectAndAttach<T>();
        try {
            Collection<ImageData> images = ocad.getImages(credentials, host, server);
            IJ.log("Downloading OMERO dataset");
            downLoadData(images);
        } catch (Exception e) {
            IJ.log("Problem loading the data");
            IJ.log(e.getMessage());
            e.printStackTrace();
        }
        // Sits after the try, so the connection is closed even when the lookup or a download
        // threw.
        ocad.disconnect();
    }

    /**
     * Downloads the original source files (whatever was uploaded) for all
     * images in a collection into 'dir'.
     */
    public void downLoadData(Collection<ImageData> images) throws ExecutionException, DSOutOfServiceException, ServerError {
        if (images == null) {
            return;
        }

        Gateway gateway = ocad.getGateway();
        SecurityContext ctx = ocad.getCTX();
        IQueryPrx query = gateway.getQueryService(ctx);

        for (ImageData data : images) {
            long imageId = data.getId();

            // Query the fileset entries for the original files of this image
            String hql = "select fe.originalFile from FilesetEntry fe " + "join fe.fileset fs " + "join fs.images img "
                    + "where img.id = :id";

            // The query goes from the image to its fileset to the fileset's entries, so every file
            // of that fileset comes back; images that share one fileset return the same files,
            // which are written again to the same path.
            ParametersI params = new ParametersI();
            params.addId(imageId);

            List<IObject> files = query.findAllByQuery(hql, params);

            for (IObject entry : files) {
                OriginalFile of = (OriginalFile) entry;
                long fileId = of.getId().getValue();
                String fileName = of.getName().getValue();

                // computeIfAbsent returns the earlier id when the path is already taken, unboxed
                // for the comparison: if files 5 and 9 are both named plate.tif, 5 goes to
                // plate.tif and 9 to 9_plate.tif, while 5 seen again reuses plate.tif.
                File out = new File(dir, clean(fileName));
                // A different file of the same name, from another fileset, gets its id in front so
                // that neither is lost.
                if (written.computeIfAbsent(out, f -> fileId) != fileId)
                    out = new File(dir, fileId + "_" + clean(fileName));
                IJ.log("Downloading: " + fileName);

                // A failed download only prints its stack trace and the loop goes on with the next
                // file; errors from the query itself reach run.
                try {
                    downloadOriginalFile(gateway, ctx, fileId, out);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        IJ.log("Data is saved in " + dir);
    }

    // Replace characters that are not allowed in file and folder names
    private String clean(String s) {
        String c = s.replaceAll("[\\\\/:*?\"<>|]", "_");
        return c.equals(".") || c.equals("..") ? c.replace('.', '_') : c;
    }

    /**
     * Opens a raw file store for fileId, then reads size bytes and writes them to outputFile,
     * replacing any earlier content there.
     */
    private void downloadOriginalFile(Gateway gateway, SecurityContext ctx, long fileId, File outputFile) throws Exception {
        RawFileStorePrx store = gateway.getRawFileService(ctx);
        // The store and the output stream are closed even when a read or write fails.
        try {
            store.setFileId(fileId);

            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                long size = store.size();
                int block = 1048576; // 1MB

                // Integer division, so any file under 1 MiB is logged as 0Mb.
                IJ.log("Expected size: " + (size / 1024 / 1024) + "Mb");

                // Reads 1 MiB at a time: a 2621440-byte file is read at offsets 0, 1048576 and
                // 2097152 with lengths 1048576, 1048576 and 524288. A zero-size file leaves an
                // empty output, and the cast to int is in range because length never exceeds
                // block.
                for (long offset = 0; offset < size; offset += block) {
                    int length = (int) Math.min(block, size - offset);
                    byte[] buf = store.read(offset, length);
                    fos.write(buf);
                }
            }
        } finally {
            store.close();
        }
    }

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    private String getPassword() {
        return password;
    }
}
