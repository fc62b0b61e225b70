package com.selreno.ehsanhasin.school.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's folders on external storage and file copy/move. The category folder names equal the
 * book category strings.
 */
public class MyFileHelper {

    /**
     * Paths are fixed when the class loads. No method here creates DIR_APP or DIR_FAVORITE_PAGES
     * on its own.
     */
    public static final File DIR_APP = new File(Environment.getExternalStorageDirectory(), "School");
    public static final File DIR_ALL_SUBJECTS = new File(DIR_APP, "AllSubjects");
    public static final File DIR_LANGUAGE = new File(DIR_ALL_SUBJECTS, "language");
    public static final File DIR_MATHEMATICS = new File(DIR_ALL_SUBJECTS, "mathematics");
    public static final File DIR_SOCIAL_SCIENCE = new File(DIR_ALL_SUBJECTS, "socialScience");
    public static final File DIR_NATURAL_SCIENCE = new File(DIR_ALL_SUBJECTS, "naturalScience");
    public static final File DIR_FAVORITE_PAGES = new File(DIR_APP, "FavoritePages");

    /**
     * copyOrMoveFile mode that keeps the source; any other mode moves it.
     */
    public static final int MODE_COPY = 2;

    /**
     * @return true when the folder exists afterwards
     */
    public static boolean createAllSubjectsDir() {
        // mkdirs returns false when the folder already exists, hence the isDirectory fallback.
        return DIR_ALL_SUBJECTS.mkdirs() || DIR_ALL_SUBJECTS.isDirectory();
    }

    /**
     * @return true when all four category folders exist afterwards
     */
    public static boolean createSubjectCategoryDirs() {
        boolean ok = true;
        for (File dir : new File[]{DIR_LANGUAGE, DIR_MATHEMATICS, DIR_SOCIAL_SCIENCE, DIR_NATURAL_SCIENCE}) {
            // &= still runs every mkdirs, so one failure does not keep the other folders from
            // being created.
            ok &= dir.mkdirs() || dir.isDirectory();
        }
        return ok;
    }

    /**
     * Copies src into dst (mode 2) or moves it (any other mode). Blocking; run it off the UI
     * thread.
     *
     * @return true on success
     */
    public static boolean copyOrMoveFile(File src, File dst, int mode) {
        // Try-with-resources closes both streams before the source may be deleted below. An
        // existing dst is overwritten.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Tools.eLog("copyOrMoveFile: " + e.getMessage());
            return false;
        }
        // A move is a copy then a delete. If the delete fails, false is returned while dst is
        // already written.
        return mode == MODE_COPY || src.delete();
    }
}
