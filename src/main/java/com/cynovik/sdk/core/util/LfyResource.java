/*
 * Maps SDK content to locations under the external files directory supplied by LfyMaster, and
 * loads a few of those files. Paths are split between a deletable cache folder and a files folder.
 * Catalog data sits under a per-app-id subfolder, map assets under map_markers, and each guide
 * under a folder named from its id and language code. The guide loaders read that folder's
 * property list and wrap its root dictionary as a Tour or Game, returning null when the file is
 * absent or cannot be parsed.
 */
package com.cynovik.sdk.core.util;

import com.cynovik.plist.util.PList;
import com.cynovik.plist.util.PListDict;
import com.cynovik.sdk.core.LfyMaster;
import com.cynovik.sdk.core.model.LfyCatalogItem;
import com.cynovik.sdk.core.model.game.Game;
import com.cynovik.sdk.core.model.game.Team;
import com.cynovik.sdk.core.model.tour.Tour;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public class LfyResource {


    private static final String TAG = LfyResource.class.getSimpleName();
    private static final String CACHE_FOLDER = "cache";
    private static final String FILES_FOLDER = "files";


    /**
     * The root folder for all stored content
     * @return the external files directory of the SDK
     */
    public static File getStorageRootPath() {
        LfyMaster master = LfyMaster.getInstance();

        return master.getExternalFilesDir();
    }


    /**
     * The root folder where everything inside is deleteble
     * @return the root file for the cached content
     */
    public static File getCacheRootPath() {
        File file = new File(getStorageRootPath(), CACHE_FOLDER);
        // The folder is created on demand so callers, such as the temporary zip files, can write
        // into it directly; a failed mkdirs is not reported.
        if (!file.isDirectory()) {
            file.mkdirs();
        }

        return file;
    }


    /**
     * Get the root folder where important files are saved.
     * @return the root file for the saved files
     */
    public static File getFilesRootPath() {
        File file = new File(getStorageRootPath(), FILES_FOLDER);
        if (!file.isDirectory()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getCatalogPathFor(String path) {
        if (path == null) {
            return null;
        }
        return new File(getFilesRootPath(), LfyMaster.getInstance().getAppId() + "/" + path);
    }

    public static File getMapResourceFor(String path) {
        return new File(getFilesRootPath(), "map_markers/" + path);
    }

    public static File getVoucherToursFile() {
        return new File(getFilesRootPath(), "voucher_tours");
    }

    public static File getDownloadedToursFile() {
        return new File(getFilesRootPath(), "downloaded_tours");
    }

    /**
     * Read and parse errors are printed and turned into a null return, unlike getMarkerCategories,
     * which passes them to the caller.
     */
    public static JSONObject getCatalogDictionary() {
        try {
            File file = getCatalogPathFor("catalog.json");
            String jsonStr = org.apache.commons.io.FileUtils.readFileToString(file, "UTF-8");
            return new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static JSONArray getMarkerCategories() throws IOException, JSONException {
        File file = getMapResourceFor("map_categories.json");
        String jsonStr = org.apache.commons.io.FileUtils.readFileToString(file, "UTF-8");
        return new JSONArray(jsonStr);
    }

    public static PList getMapMarkerDict() throws IOException, SAXException {
        File file = getMapResourceFor("map_markers.plist");
        return PListUtils.getPListFromFile(file);
    }

    public static File getGuideAudio(LfyCatalogItem guide, LfyCatalogItem.LocaleResource locale) {
        String path = "audio_" + guide.getId() + "_" + locale.getAudioUrl();
        return getCatalogPathFor(path);
    }

    /**
     * A guide with id 12 and code en lives in files/12_en.
     */
    private static File getGuideFileDir(String id, String code){
        String name = id + "_" + code;
        return new File(getFilesRootPath(), name);
    }

    public static long getSizeOfGuide(String id, String code){
        File f = getGuideFileDir(id, code);
        // A missing guide, or a path that is not a directory, reports size 0 instead of being
        // passed to sizeOfDirectory.
        if (!f.exists() || !f.isDirectory()) {
            return 0;
        }
        return org.apache.commons.io.FileUtils.sizeOfDirectory(f);
    }


    public static File getGuideFiles(String id, String code, String filename) {
        if (filename != null) {
            return new File(getGuideFileDir(id, code), filename);
        }
        else {
            return null;
        }
    }
    
    public static String getIndoorRootFolder(String id, String code) {
        // An empty filename yields the guide folder itself, and the trailing slash is added so
        // callers can append relative names, giving for example .../files/12_en/.
        String ret = getGuideFiles(id, code, "").getAbsolutePath();
        if (!ret.endsWith("/")) {
            ret += "/";
        }
        return ret;
    }

    private static PListDict getGuidePList(String id, String code){
        try {
            // The property list is named after its folder, so id 12 with code en reads
            // files/12_en/12_en.plist; a root that is not a dictionary is treated like a missing
            // file.
            PList plist = PListUtils.getPListFromFile(getGuideFiles(id, code, id + "_" + code + ".plist"));
            if (plist != null && plist.getRootElement() instanceof PListDict) {
                return (PListDict)plist.getRootElement();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Tour getTour(String id, String code) {
        PListDict dict = getGuidePList(id, code);

        if (dict != null) {
            // The tour keeps the id it was requested with, while the game variants receive only
            // the dictionary and the team data.
            return new Tour(id, dict);
        }
        return null;
    }

    public static Game getGame(String id, String code, Team team) {
        PListDict dict = getGuidePList(id, code);
        if (dict != null) {
            return new Game(dict, team);
        }
        return null;
    }

    public static Game getGame(String id, String code, Map<String, Team> teams) {
        PListDict dict = getGuidePList(id, code);
        if (dict != null) {
            return new Game(dict, false, teams);
        }
        return null;
    }

    public enum PinType {
        TOUR,
        GAME,
        DESTINATION,
        HINT,
        TREASURE;
    }

    public static File getPinImageFolder(PinType pinType){
        // Locale.US keeps the lowercase name the same whatever the device language, giving folders
        // such as pins/tour under the catalog path.
        String path = "pins/" + pinType.name().toLowerCase(Locale.US);
        return getCatalogPathFor(path);
    }
}
