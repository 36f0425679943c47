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
import java.util.concurrent.ExecutionException;

import net.imagej.omero.OMEROCredentials;
import net.imagej.omero.OMEROServer;
import net.imglib2.type.numeric.RealType;

import omero.api.IQueryPrx;
import omero.api.RawFileStorePrx;
import omero.gateway.Gateway;
import omero.gateway.SecurityContext;
import omero.gateway.exception.DSAccessException;
import omero.gateway.exception.DSOutOfServiceException;
import omero.gateway.facility.BrowseFacility;
import omero.gateway.model.DatasetData;
import omero.gateway.model.ImageData;
import omero.gateway.model.ProjectData;
import omero.model.IObject;
import omero.model.OriginalFile;
import omero.sys.ParametersI;

import org.scijava.command.Command;
import org.scijava.command.ContextCommand;
import org.scijava.plugin.Parameter;
import org.scijava.plugin.Plugin;

/**
 * Downloads the original files of the project picked through getProjectID, laid out as
 * project/dataset folders under the chosen directory.
 */
@Plugin(type = Command.class, menuPath = "Plugins>ExampleLab>OMERO>Download Original Project Data")
public class SaveOriginalProjectData<T extends RealType<T>> extends ContextCommand {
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
            long PID = ocad.getProjectID(credentials, host, server);
            IJ.log("Downloading OMERO dataset");
            downLoadData(PID);
        } catch (Exception e) {
            IJ.log("Problem loading the data");
            IJ.log(e.getMessage());
            e.printStackTrace();
        }
        ocad.disconnect();
        // This is logged even when the download above failed.
        IJ.log("Download is finished");
    }

    /**
     * Downloads all original files from a specific OMERO project into 'dir',
     * preserving folder structure: Project > Dataset > Image files.
     */
    public void downLoadData(long PID) throws Exception {
        // Every exception is passed on to the caller, and the first failing file ends the whole
        // project download.
        try {
            // The gateway and context come from the login made by getProjectID.
            Gateway gateway = ocad.getGateway();
            SecurityContext ctx = ocad.getCTX();

            BrowseFacility browse = gateway.getFacility(BrowseFacility.class);

            // Fetch project by ID
            // Only one id is requested, so at most one project comes back.
            Collection<Long> ids = Collections.singleton(PID);
            Collection<ProjectData> projects = browse.getProjects(ctx, ids);

            if (projects.isEmpty()) {
                IJ.log("Project not found.");
                return;
            }

            ProjectData project = projects.iterator().next();

            // Create local folder for the project
            File projectFolder = new File(dir, clean(project.getName()));
            // An existing folder with the same name is reused, so repeated runs write into it.
            projectFolder.mkdirs();

            // Loop over datasets in the project
            for (DatasetData ds : project.getDatasets()) {
                File datasetFolder = new File(projectFolder, clean(ds.getName()));
                datasetFolder.mkdirs();
                IJ.log("Creating subfolder: " + clean(ds.getName()));

                List<Long> dsId = Collections.singletonList(ds.getId());
                Collection<ImageData> images = browse.getImagesForDatasets(ctx, dsId);

                // A dataset with no image collection is skipped, but its folder is still created.
                if (images == null)
                    continue;

                for (ImageData img : images) {
                    IJ.log("Downloading: " + img.getName());
                    // An image whose fileset holds several files writes all of them into this
                    // dataset folder.
                    downloadOriginalFiles(gateway, ctx, img, datasetFolder);
                }
            }

            IJ.log("Finished.");

        } catch (ExecutionException e) {
            throw e;
        } catch (DSOutOfServiceException e) {
            throw e;
        } catch (DSAccessException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }
    }

    // Replace characters that are not allowed in file and folder names
    private String clean(String s) {
        String c = s.replaceAll("[\\\\/:*?\"<>|]", "_");
        return c.equals(".") || c.equals("..") ? c.replace('.', '_') : c;
    }

    // === Helper to download original files for one image ===
    private void downloadOriginalFiles(Gateway gateway, SecurityContext ctx, ImageData image, File folder) throws Exception {
        IQueryPrx query = gateway.getQueryService(ctx);

        // Same fileset query as the single-dataset download: image -> fileset -> entries ->
        // original files. Images that share a fileset fetch the same files again.
        String hql = "select fe.originalFile "
                + "from FilesetEntry fe "
                + "join fe.fileset fs "
                + "join fs.images img "
                + "where img.id = :id";

        ParametersI params = new ParametersI();
        params.addId(image.getId());

        List<IObject> files = query.findAllByQuery(hql, params);

        for (IObject entry : files) {
            OriginalFile of = (OriginalFile) entry;
            long id = of.getId().getValue();
            String name = of.getName().getValue();
            // The cleaned name keeps the file inside this dataset folder.
            File out = new File(folder, clean(name));
            // A different file of the same name, from another fileset, gets its id in front so
            // that neither is lost.
            if (written.computeIfAbsent(out, f -> id) != id)
                out = new File(folder, id + "_" + clean(name));
            downloadOriginalFile(gateway, ctx, id, out);
        }
    }

    // === Helper to download one file ===
    private void downloadOriginalFile(Gateway gateway, SecurityContext ctx, long fileId, File outputFile) throws Exception {
        RawFileStorePrx store = gateway.getRawFileService(ctx);
        // The store and the output stream are closed even when a read or write fails.
        try {
            store.setFileId(fileId);

            // The file is created or truncated before reading starts, so a zero-byte source gives an
            // empty file.
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                long size = store.size();
                int block = 1048576; // 1MB

                // Integer division: files under 1 MB log as 0Mb.
                IJ.log("Expected size: " + (size / 1024 / 1024) + "Mb");

                // Reads in 1 MB blocks; the last one is shorter. Example: 3,145,729 bytes take four
                // reads, the last of 1 byte.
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
