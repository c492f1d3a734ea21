/*
 * OSGi activator that stores the started instance in a static field, so that getDefault and
 * getBundle give other code, such as TwcFactory, access to this bundle. It also stores
 * Java-serialized objects in files. Every data-file method resolves its path through getDataFile,
 * which yields LOCALAPPDATA/MapleMBSE/<name> and creates the MapleMBSE folder when it is absent.
 * Reads signal failure by returning null or false or by throwing IOException, while saveDataObject
 * only logs its errors.
 */
package com.tallezo.maplembse.special.twc.adapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.log4j.Logger;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator implements BundleActivator {

    public final static Logger LOGGER = Logger.getLogger(Activator.class);

    // The plug-in ID
    public static final String PLUGIN_ID = "com.tallezo.maplembse.special.twc.adapter";

    // The shared instance
    private static Activator plugin;

    /**
     * Set in start, and stays null if the context was no longer valid when start asked it for the
     * bundle.
     */
    private Bundle thisBundle;

    /**
     * Returns false when the data folder cannot be resolved or when File.delete fails, which
     * includes the case where the file does not exist.
     */
    public boolean clearDataObject(String datafileName) {
        File f = getDataFile(datafileName);

        if (f == null) {
            return false;
        }

        LOGGER.info("Remove the data object file: " + f.getAbsolutePath());
        return f.delete();
    }

    /**
     * Any failure yields null, such as a missing or unreadable file, a corrupt stream or an
     * unknown class, so callers cannot tell a stored null from an error.
     */
    public Object getDataObject(String datafileName) {
        try (ObjectInputStream ois = getDataObjectInputStream(datafileName)) {
            return ois.readObject();
        } catch (Exception ex) {
            return null;
        }
    }

    public ObjectInputStream getDataObjectInputStream(String datafileName) throws IOException {
        File f = getDataFile(datafileName);
        if (f == null) {
            throw new IOException("Datafile: " + datafileName + " could not be obtained");
        }

        if (!f.canRead()) {
            String mes = f + " cannot be read";
            LOGGER.error(mes);
            throw new IOException(mes);
        }

        LOGGER.info("Get the data object file: " + f.getAbsolutePath());

        FileInputStream in = new FileInputStream(f);
        // If the ObjectInputStream constructor fails while reading the stream header, the file
        // stream is closed here, because the caller never receives anything it could close.
        try {
            return new ObjectInputStream(in);
        } catch (IOException e) {
            in.close();
            throw e;
        }
    }

    /**
     * Valid only between start and stop, since getDefault returns the instance that start stores
     * and stop clears.
     */
    public static Bundle getBundle() {
        return getDefault().thisBundle;
    }

    /**
     * Serializes obj into the named file and replaces its earlier contents. The try-with-resources
     * closes the stream, and every failure is logged and not rethrown.
     */
    public void saveDataObject(String datafileName, Object obj) {
        try (ObjectOutputStream oos = getDataObjectOutputStream(datafileName)) {
            oos.writeObject(obj);
        } catch (Exception ex) {
            LOGGER.error("Failed to save the data object " + datafileName, ex);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext )
     */
    @Override
    public void start(BundleContext bundleContext) throws Exception {
        // Stored first, so that getDefault works even if obtaining the bundle fails below.
        plugin = this;

        // obtain bundle instance
        try {
            thisBundle = bundleContext.getBundle();
        } catch (IllegalStateException e) {
            thisBundle = null;
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        plugin = null;
    }

    /**
     * Logs and returns null on each failure: LOCALAPPDATA is unset or not a directory, or the
     * MapleMBSE folder cannot be created or exists but is not a directory. The returned file
     * itself may not exist yet.
     */
    private File getDataFile(String datafileName) {
        String location = System.getenv("LOCALAPPDATA");
        if (location == null) {
            LOGGER.error("LOCALAPPDATA is not found");
            return null;
        }

        File f = new File(location);
        if (!f.isDirectory()) {
            LOGGER.error("LOCALAPPDATA: " + location + " is not a directory");
            return null;
        }

        f = new File(f, "MapleMBSE");
        if (!f.exists() && !f.mkdir()) {
            LOGGER.error("Failed to make a new directory: " + f);
            return null;
        }

        if (!f.isDirectory()) {
            LOGGER.error("MapleMBSE configuration area is not a directory:" + f);
            return null;
        }
        return new File(f, datafileName);
    }

    private ObjectOutputStream getDataObjectOutputStream(String datafileName) throws IOException {
        File f = getDataFile(datafileName);
        if (f == null) {
            throw new IOException("Datafile: " + datafileName + " could not be obtained");
        }

        // Write permission is checked only for an existing file, because FileOutputStream creates
        // a missing file and truncates an existing one.
        if (f.exists() && !f.canWrite()) {
            String mes = f + " cannot be written";
            LOGGER.error(mes);
            throw new IOException(mes);
        }

        LOGGER.info("Get the data object file: " + f.getAbsolutePath());

        return new ObjectOutputStream(new FileOutputStream(f));
    }

    /**
     * Returns the shared instance
     * 
     * @return the shared instance
     */
    public static Activator getDefault() {
        return plugin;
    }

}
