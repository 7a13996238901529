package com.cynovik.sdk.core.util;

import io.reactivex.Single;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.util.Enumeration;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Helpers for zip extraction, for saving through a temporary file, and for Java object
 * serialization.
 */
public class FileUtils {

    /**
     * extract local zip file
     * @param fromZip file to extract
     * @param parentFolder target folder file
     * @return the extracted file
     */
    public static File unzipArchive(File fromZip, File parentFolder) {
        String fileName = fromZip.getName();

        // This uses the last ".zip" anywhere in the name. For example, "tour.zip" gives the folder
        // "tour", and "a.zip.bak" gives "a".
        int index = fileName.lastIndexOf(".zip");

        if (index == -1) {
            return null;
        }
        File toFolder = new File(parentFolder, fileName.substring(0, index));

        // cleanup the folder if it exists
        org.apache.commons.io.FileUtils.deleteQuietly(toFolder);
        // Extraction always starts from an empty folder, so files from an earlier extraction never
        // mix in.
        if (unzipLocalFile(fromZip, toFolder)) {
            return toFolder;
        }
        // A partial extraction is removed, so callers only ever see a complete folder or null.
        org.apache.commons.io.FileUtils.deleteQuietly(toFolder);
        return null;
    }

    /**
     * extract local file and throw IO exception when error happens
     * @param fromZip file to extract
     * @param parentFolder target folder
     * @return the extracted file
     * @throws java.io.IOException if IO exception
     */
    public static File unzipArchiveThrow(File fromZip, File parentFolder) throws IOException {
        String fileName = fromZip.getName();

        int index = fileName.lastIndexOf(".zip");

        if (index == -1) {
            throw new IllegalArgumentException(fileName + " is not a zip file.");
        }
        File toFolder = new File(parentFolder, fileName.substring(0, index));

        // cleanup the folder if it exists
        org.apache.commons.io.FileUtils.deleteQuietly(toFolder);
        try {
            unzipLocalFileThrow(fromZip, toFolder);
            return toFolder;
        } catch (Throwable e) {
            // On any failure the partial folder is removed and the original exception is rethrown
            // unchanged.
            org.apache.commons.io.FileUtils.deleteQuietly(toFolder);
            throw e;
        }
    }

    /**
     * extract a zip from an input stream.
     * @param inputStream the zip contents
     * @param destination the folder to extract into
     * @return extracted file if success, otherwise null
     * @throws IOException if the stream cannot be saved to a temporary file
     */
    public static File unzipArchive(InputStream inputStream, File destination) throws IOException {
        // first save the input stream to local file
        File temp = File.createTempFile("tmp", "zip", LfyResource.getCacheRootPath());
        // The finally block removes the temp copy whether extraction succeeds, fails or throws.
        try {
            // save to the local zip
            org.apache.commons.io.FileUtils.copyInputStreamToFile(inputStream, temp);
            // cleanup the folder if it exists
            org.apache.commons.io.FileUtils.deleteQuietly(destination);
            // Unlike the File overloads, destination is the extraction folder itself, not its
            // parent.
            if (unzipLocalFile(temp, destination)) {
                return destination;
            }
            org.apache.commons.io.FileUtils.deleteQuietly(destination);
            return null;
        }finally {
            // cleanup the temp file
            org.apache.commons.io.FileUtils.deleteQuietly(temp);
        }
    }

    /**
     * Subclasses write through actualSave. save writes to "<path>.tmp" and renames it onto path
     * only after both writing and closing succeed, so a failed save never touches path.
     */
    public static abstract class SaveToFileTask {

        protected abstract void actualSave(OutputStream outputStream) throws IOException;

        /**
         * Hook for wrapping the file stream. The returned stream is the one flushed and closed, so
         * a wrapper must close the stream it wraps.
         */
        protected OutputStream getOutputStream(FileOutputStream fileOutputStream) throws IOException {
            return fileOutputStream;
        }

        public boolean save(String path) {
            File tmpFile = new File(path + ".tmp");
            boolean bSuccess = false;
            boolean bClosed = false;
            OutputStream o = null;

            try {
                // A temp file left by an earlier failed save is deleted. Parent folders are
                // created only when there was none.
                if (tmpFile.exists()) {
                    tmpFile.delete();
                } else {
                    (tmpFile.getParentFile()).mkdirs();
                }

                tmpFile.createNewFile();
                FileOutputStream outputStream = new FileOutputStream(tmpFile);
                try {
                    o = getOutputStream(outputStream);
                } finally {
                    if (o == null) {
                        org.apache.commons.io.IOUtils.closeQuietly(outputStream);
                    }
                }

                actualSave(o);
                // Only IOException is caught. Other exceptions from actualSave propagate after the
                // finally block has closed the stream.
                bSuccess = true;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (o != null) {
                    try {
                        o.flush();
                        o.close();
                        bClosed = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // the temporary file only replaces the target once it was written and closed
            if (bSuccess && bClosed) {
                // The result of the rename becomes the result of the save.
                bSuccess = tmpFile.renameTo(new File(path));
            }
            return bSuccess;
        }
    }

    /**
     * Writes one object with Java serialization, in the form readObjectFromFile reads back.
     */
    public static class SaveObjectToFileTask extends SaveToFileTask {
        private Object mObject;

        public SaveObjectToFileTask (Object object) {
            mObject = object;
        }

        @Override
        protected void actualSave(OutputStream outputStream) throws IOException {
            // The cast holds because getOutputStream below always supplies an ObjectOutputStream.
            ObjectOutputStream outputStream_ = (ObjectOutputStream) outputStream;
            outputStream_.writeObject(mObject);
        }

        @Override
        protected OutputStream getOutputStream(FileOutputStream fileOutputStream) throws IOException {
            // The ObjectOutputStream constructor writes the stream header at once. An IOException
            // here is caught by save and reported as false.
            return new ObjectOutputStream(fileOutputStream);
        }
    }

    /**
     * Nothing runs until subscription. When removeZipFile is set, the archive is deleted whether
     * extraction succeeds or fails.
     */
    public static Single<File> unzipArchiveObservable(final File zipFile, final File parentFolder,
                                                      final boolean removeZipFile) {
        return Single.fromCallable(new Callable<File>() {
            @Override
            public File call() throws Exception {
                try {
                    return unzipArchiveThrow(zipFile, parentFolder);
                } finally {
                    if (removeZipFile) {
                        org.apache.commons.io.FileUtils.deleteQuietly(zipFile);
                    }
                }
            }
        });
    }

    /**
     * Extract a local zip file
     * 
     * @param filename input zip file
     * @param toFolder output folder
     * @return the status of the unzipping proccess 
     * @throws java.io.IOException if IO exception
     */
    public static boolean unzipLocalFileThrow(File filename, File toFolder) throws IOException {
        // If toFolder cannot be created, no entry is read and false is returned.
        boolean sucess = createDirIfNotExists(toFolder);
        final int BUFFER = 8192;
        ZipEntry entry;
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(filename);
            Enumeration<? extends ZipEntry> e = zipfile.entries();
            // The loop stops at the first entry whose folder cannot be created. It returns false,
            // and files already extracted stay on disk.
            while (sucess && e.hasMoreElements()) {
                entry = e.nextElement();

                File newFile = new File(toFolder,  entry.getName());
                String canonicalPath = newFile.getCanonicalPath();
                String rootPath = toFolder.getCanonicalPath();
                // Entries whose canonical path lies outside toFolder, such as "../x", abort the
                // whole extraction. The separator suffix stops a sibling like "tour2" from
                // matching the root "tour".
                if (!canonicalPath.equals(rootPath) && !canonicalPath.startsWith(rootPath + File.separator)) {
                    throw new SecurityException("insecure file");
                }

                if (entry.isDirectory()) {
                    sucess = createDirIfNotExists(newFile);
                    continue;
                }
                // Archives may list files without separate directory entries, so parent folders
                // are created per file.
                sucess = createDirIfNotExists(newFile.getParentFile());

                try (BufferedInputStream is = new BufferedInputStream(zipfile.getInputStream(entry));
                     BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(newFile))) {
                    int count;
                    byte[] data = new byte[BUFFER];
                    while ((count = is.read(data, 0, BUFFER)) != -1) {
                        dest.write(data, 0, count);
                    }
                }
            }
        } finally {
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sucess;
    }

    /**
     * Extract a local zip file
     * 
     * @param filename input zip file
     * @param toFolder output folder
     * @return the status of the unzipping proccess 
     */
    public static boolean unzipLocalFile(File filename, File toFolder) {
        // Every IOException, including a malformed archive, becomes false. SecurityException and
        // other runtime exceptions still propagate.
        try {
            return unzipLocalFileThrow(filename, toFolder);
        } catch (ZipException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Create a folder if not existing.
     * 
     * @param folder the folder to be created
     * @return true if folder exist or creating success, otherwise, false
     */
    public static boolean createDirIfNotExists(File folder) {
        // exists() is also true for a plain file of that name, which then counts as success.
        return (folder.exists()||folder.mkdirs());
    }

    /**
     * Create a file if not exists.
     *
     * @param file the file
     * @return true if the file exists or was created, otherwise, false
     */
    public static boolean createFileIfNotExists(File file) throws IOException{
        // Returns true at once if the file exists. Otherwise it creates the parent folders and
        // then the file. An existing directory at that path yields false.
        return file.isFile()||(createDirIfNotExists(file.getParentFile())&&file.createNewFile());
    }

    /**
     * Returns null when the file is missing, unreadable or corrupt, or when it holds an unknown
     * class. Only the missing-file case is silent.
     */
    public static Object readObjectFromFile(File path){
        Object obj = null;
        ObjectInputStream ios = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            ios = new ObjectInputStream(fis);
            obj = ios.readObject();
        }
        catch (FileNotFoundException ex) {}
        catch (StreamCorruptedException scEx) {
            scEx.printStackTrace();
        }
        catch (IOException ioEx) {
            ioEx.printStackTrace();
        }
        catch (ClassNotFoundException cnfEx) {
            cnfEx.printStackTrace();
        }
        finally {
            try {
                if (ios != null) {
                    ios.close();
                }
            }
            catch (IOException ioEx2) { }
            org.apache.commons.io.IOUtils.closeQuietly(fis);
        }
        return obj;
    }
}
