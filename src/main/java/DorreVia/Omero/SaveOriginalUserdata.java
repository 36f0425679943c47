/*
 * Exports the original files a user has uploaded, reached through that user's projects, as a
 * folder tree user/project/dataset under a chosen directory. run resolves the user id through
 * OmeroConnectAndAttach.getUserID. downLoadData then reuses that connection's gateway and security
 * context to walk the user's projects, their datasets and the images in each.
 * downloadOriginalFiles finds the original files behind every image, and downloadOriginalFile
 * copies each one from the raw file store in blocks. The written map, kept for the whole run,
 * chooses each file's output name.
 */
package DorreVia.Omero;

import ij.IJ;
import ij.io.DirectoryChooser;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.imagej.omero.OMEROCredentials;
import net.imagej.omero.OMEROServer;
import net.imglib2.type.numeric.RealType;

import omero.api.IQueryPrx;
import omero.api.RawFileStorePrx;
import omero.gateway.Gateway;
import omero.gateway.SecurityContext;
import omero.gateway.facility.BrowseFacility;
import omero.gateway.model.DatasetData;
import omero.gateway.model.ExperimenterData;
import omero.gateway.model.ImageData;
import omero.gateway.model.ProjectData;
import omero.model.IObject;
import omero.model.OriginalFile;
import omero.sys.ParametersI;

import org.scijava.command.Command;
import org.scijava.command.ContextCommand;
import org.scijava.plugin.Parameter;
import org.scijava.plugin.Plugin;

@Plugin(type = Command.class, menuPath = "Plugins>ExampleLab>OMERO>Download Original User Data")
public class SaveOriginalUserdata<T extends RealType<T>> extends ContextCommand {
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
            long uid = ocad.getUserID(credentials, host, server);
            IJ.log("Downloading all user data");
            downLoadData(uid);
        } catch (Exception e) {
            IJ.log("Problem loading the data");
            IJ.log(e.getMessage());
            e.printStackTrace();
        }
        // Sits after the try, so the connection is closed even when the export stopped on an
        // exception.
        ocad.disconnect();
        IJ.log("Download is finished");
    }

    /**
     * Downloads all original files belonging to a specific user into 'dir',
     * preserving folder structure: User > Project > Dataset > Image files.
     */
    public void downLoadData(long userId) throws Exception {

        // No exception is caught in this method or in the downloads it calls, so the first failing
        // file ends the whole export and run logs it.
        Gateway gateway = ocad.getGateway();
        SecurityContext ctx = ocad.getCTX();

        BrowseFacility browse = gateway.getFacility(BrowseFacility.class);

        // Fetch experimenter (user) by ID
        ExperimenterData user = new ExperimenterData(
                gateway.getAdminService(ctx).getExperimenter(userId));

        // Projects are fetched for the user's id, so only images reached through those projects
        // and their datasets are written.
        Collection<ProjectData> projects = browse.getProjects(ctx, user.getId());

        // The cleaned user name is the top folder; mkdirs creates any missing parents and leaves
        // an existing folder as it is.
        File userFolder = new File(dir, clean(user.getUserName()));
        userFolder.mkdirs();

        for (ProjectData project : projects) {
            File projectFolder = new File(userFolder, clean(project.getName()));
            projectFolder.mkdirs();

            for (DatasetData ds : project.getDatasets()) {

                File datasetFolder = new File(projectFolder, clean(ds.getName()));
                datasetFolder.mkdirs();
                IJ.log("Creating subfolder: " + clean(ds.getName()));

                Collection<ImageData> images = browse.getImagesForDatasets(ctx, Collections.singletonList(ds.getId()));

                // A null image collection skips the dataset, whose folder has already been made
                // and stays empty.
                if (images == null)
                    continue;

                for (ImageData img : images) {
                    IJ.log("downloading: " + img.getName());
                    downloadOriginalFiles(gateway, ctx, img, datasetFolder);
                }
            }
        }

        IJ.log("User export finished: " + user.getUserName());
    }

    // Clean file and folder names
    private String clean(String s) {
        // Each of \ / : * ? " < > | becomes an underscore, so Day 1: a/b gives Day 1_ a_b; a bare
        // . or .. becomes _ or __.
        String c = s.replaceAll("[\\\\/:*?\"<>|]", "_");
        return c.equals(".") || c.equals("..") ? c.replace('.', '_') : c;
    }

    // Download all original files linked to image
    private void downloadOriginalFiles(Gateway gateway, SecurityContext ctx, ImageData image, File folder) throws Exception {

        IQueryPrx query = gateway.getQueryService(ctx);

        String hql = "select fe.originalFile "
                + "from FilesetEntry fe "
                + "join fe.fileset fs "
                + "join fs.images img "
                + "where img.id = :id";

        ParametersI params = new ParametersI();
        // The query goes from the image to its fileset to the fileset's entries, so all files of
        // that fileset are returned, and images that share one fileset get the same files again.
        params.addId(image.getId());

        List<IObject> files = query.findAllByQuery(hql, params);

        for (IObject entry : files) {
            OriginalFile of = (OriginalFile) entry;
            long id = of.getId().getValue();
            String name = of.getName().getValue();

            // written is keyed by the full path, so the same name in two dataset folders is no
            // clash, and an image found in two datasets is written into both folders.
            File out = new File(folder, clean(name));
            // A different file of the same name, from another fileset, gets its id in front so
            // that neither is lost.
            if (written.computeIfAbsent(out, f -> id) != id)
                out = new File(folder, id + "_" + clean(name));
            downloadOriginalFile(gateway, ctx, id, out);
        }
    }

    /**
     * Opens a raw file store for fileId and copies size bytes to outputFile, replacing any earlier
     * content there.
     */
    private void downloadOriginalFile(Gateway gateway, SecurityContext ctx, long fileId, File outputFile) throws Exception {
        RawFileStorePrx store = gateway.getRawFileService(ctx);
        // The store and the output stream are closed even when a read or write fails.
        try {
            store.setFileId(fileId);

            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                long size = store.size();
                int block = 1048576; // 1MB

                IJ.log("Expected size: " + (size / 1024 / 1024) + "Mb");

                // Blocks of 1 MiB: a 2621440-byte file takes reads of 1048576, 1048576 and 524288
                // bytes, and a zero-size file gives an empty output. length fits an int because it
                // never exceeds block.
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
