package fr.crt.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Collection;

public class FileUtils {

    /**
     * The files directly inside the folder, sub-folders left out.
     */
    public static Collection<File> getFileListing(File folder) throws FileNotFoundException {
        File[] files = folder.listFiles(File::isFile);
        if (files == null) {
            throw new FileNotFoundException("Folder doesn't exist: " + folder);
        }
        return Arrays.asList(files);
    }

    /**
     * Creates the folder and its missing parents.
     */
    public static void createFolderIfNotExist(String folder) {
        new File(folder).mkdirs();
    }
}
