/*
 * Coordinates update checks, downloads and integrations for keys built from an update code and an
 * Id, and records when each key was last integrated. One shared instance, created through
 * getInstance(Context), keeps a map of active downloaders and a map of active integrators, both
 * keyed by the same "prefix_Id" string, so a second launch for a key already in either map is
 * refused. Control goes from a launch to an UpdateDownloader, which calls back through the
 * delegate methods; a finished download with data is passed to an UpdateIntegrator, whose success
 * callback writes the integration date into the XML properties file at BDAccess.getMajFilePath().
 * Each event reaches observers as a HashMap tagged with a NOTIFICATION_ value, and the static date
 * getters read that file back, falling back along parent rubriques and the global entry.
 */
package com.pelverex.cn;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Properties;

/**
 * Cette classe fait l'interface entre les UpdateDownloader et les
 * UpdateIntegrator qu'il y a dans l'application Cette classe a été mise en
 * place pour tenter d'éviter les problèmes de concurrence (quand un utilisateur
 * clique 2 fois sur "Télécharger telle ou telle mise à jour")
 */
public final class UpdateManager extends Observable implements
        UpdateDownloader.UpdateDownloaderDelegate, UpdateIntegrator.UpdateIntegratorDelegate {

    /**
     * Values stored under KEY_NOTIFICATION, so an observer can tell which event a broadcast
     * HashMap describes.
     */
    public static final String NOTIFICATION_CHECK_FINISHED = "updateManagerCheckFinishedNotification";
    public static final String NOTIFICATION_PROGRESS_CHANGED = "updateManagerProgressChangedNotification";
    public static final String NOTIFICATION_INTEGRATION_FINISHED = "updateManagerIntegrationFinishedNotification";

    /**
     * Keys of the HashMap passed to observers; KEY_PROGRESS holds a Float, KEY_IS_UP_TO_DATE a
     * Boolean, KEY_UPDATE_CODE a CNUpdateCode.
     */
    public static final String KEY_NOTIFICATION = "updateManagerNotificationInfoKeyNotification";
    public static final String KEY_UPDATE_CODE = "updateManagerNotificationInfoKeyUpdateCode";
    public static final String KEY_ID = "updateManagerNotificationInfoKeyID";
    public static final String KEY_IS_UP_TO_DATE = "updateManagerNotificationInfoKeyIsUpToDate";
    public static final String KEY_PROGRESS = "updateManagerNotificationInfoKeyProgress";
    public static final String KEY_ERROR = "updateManagerNotificationInfoKeyError";

    /**
     * Id of the global FULL entry, so its stored key is "G_I"; it is also split on commas as the
     * list of multimedia type ids that fall back to that global date.
     */
    public static final String CN_UPDATE_CODE_FULL_ID = "I";

    public static enum CNEspacePublicite {
        NONE, CHARGEMENT, RUBRIQUE, LISTE_OBJETS
    }

    public static enum CNUpdateFileType {
        NONE, JSON, SQLITE, ZIP
    }

    /**
     * Each value maps to its own key prefix in getStringForUpdateCodeWithId, and
     * getUpdateCodeForString maps the prefix back.
     */
    public static enum CNUpdateCode {
        NONE,
        FULL,
        CHARGEMENT,
        ESPACE_PUBLICITE,
        RUBRIQUE,
        RUBRIQUE_VOLATILE,
        FICHE,
        MULTIMEDIA,
        UTILISATEUR,
        PROGRAMME
    }

    /**
     * Passed through to the UpdateDownloader so the caller can decide per code and Id whether a
     * download goes ahead.
     */
    public static interface UpdateManagerController {

        public boolean updateManagerShouldDownloadUpdateCodeWithId(
                CNUpdateCode updateCode, String ID);
    }

    private Context ctx;
    /**
     * Count of checks and downloads under way; raised once per accepted launch and lowered by the
     * downloader callbacks, never below zero.
     */
    int nbCheckEnCours;
    /**
     * Active work keyed by getStringForUpdateCodeWithId; a key present in either map blocks a new
     * launch for the same code and Id.
     */
    HashMap<String, UpdateDownloader> updateDownloaders;
    HashMap<String, UpdateIntegrator> updateIntegrators;
    /**
     * Maps whose "controller" entry is matched by removeControllerFromDownloaders.
     */
    ArrayList<HashMap<String, Object>> delayedCheck;

    private static UpdateManager sharedUpdateManager = null;
    /**
     * Shared by every call and nested call of the date lookup: it counts recursion depth and is
     * reset to zero once a file has been loaded.
     */
    private static int getLastUpdateDateForUpdateCodeAndIdNbLoop = 0;

    public static UpdateManager getInstance() {

        // The exception is caught at once, so this only returns null until getInstance(Context)
        // has created the instance.
        if (sharedUpdateManager == null) try {
            throw new Exception(
                    "Il faut d'abord créer une instance avec un contexte");
        } catch (Exception e) {
        }
        return sharedUpdateManager;
    }

    public static UpdateManager getInstance(Context ctx) {
        if (sharedUpdateManager == null) {
            // The application context is kept rather than the caller's context, so the long-lived
            // singleton does not hold an activity.
            sharedUpdateManager = new UpdateManager(
                    ctx.getApplicationContext());
        }
        return sharedUpdateManager;
    }

    private UpdateManager(Context ctx) {
        setContext(ctx);
        updateDownloaders = new HashMap<String, UpdateDownloader>();
        updateIntegrators = new HashMap<String, UpdateIntegrator>();
        delayedCheck = new ArrayList<HashMap<String, Object>>();
    }

    /**
     * Observable only notifies observers when it has changed. Forcing true, and setting the flag
     * that some Observable implementations read instead of hasChanged(), lets every
     * notifyObservers call deliver.
     */
    @Override
    public boolean hasChanged() {
        return true;
    }

    @Override
    public void notifyObservers(Object data) {
        setChanged();
        super.notifyObservers(data);
    }

    public static Date getLastUpdateDateForUpdateCodeAndId(Context ctx,
                                                           CNUpdateCode updateCode, String Id) {

        Date date = null;
        try {
            // Each call, including every nested fallback call, opens its own stream on the maj
            // file; a missing file yields null.
            date = getLastUpdateDateForUpdateCodeAndId(ctx, updateCode, Id,
                    new FileInputStream(BDAccess.getMajFilePath()));
        } catch (FileNotFoundException e) {
        }
        return date;
    }

    public static Date getLastUpdateDateForUpdateCodeAndId(Context ctx,
                                                           CNUpdateCode updateCode, String Id, InputStream majFile) {
        // A null Id is treated as "", which for FULL selects the global entry below.
        if (Id == null) {
            Id = "";
        }

        getLastUpdateDateForUpdateCodeAndIdNbLoop++;

        // After more than ten nested calls the lookup is forced onto the global FULL entry, which
        // ends the chain because FULL with "I" does not recurse.
        if (getLastUpdateDateForUpdateCodeAndIdNbLoop > 10) {
            getLastUpdateDateForUpdateCodeAndIdNbLoop = 0;
            Id = CN_UPDATE_CODE_FULL_ID;
            updateCode = CNUpdateCode.FULL;
        }

        Date lastFullUpdateDate = null;
        // FULL with "" just resolves the global key "G_I" as its base date.
        if (updateCode == CNUpdateCode.FULL && Id.equals("")) {
            lastFullUpdateDate = getLastUpdateDateForUpdateCodeAndId(ctx,
                    CNUpdateCode.FULL, CN_UPDATE_CODE_FULL_ID);
        } else if (updateCode != CNUpdateCode.FULL
                && updateCode != CNUpdateCode.MULTIMEDIA
                && updateCode != CNUpdateCode.ESPACE_PUBLICITE
                && updateCode != CNUpdateCode.UTILISATEUR
                && updateCode != CNUpdateCode.PROGRAMME) {
            if (updateCode == CNUpdateCode.RUBRIQUE_VOLATILE) {
                // Id must be a decimal, hex or octal integer string here, since Integer.decode
                // throws on anything else; an unknown rubrique counts as a root ("0").
                Rubrique r = CnCore.getInstance(ctx).getListeRubriques()
                        .get(Integer.decode(Id));
                String IDPere;
                if (r != null) {
                    IDPere = r.getIDPere();
                } else {
                    IDPere = "0";
                }

                // Volatile rubriques inherit the date of their parent chain; with no parent date
                // the global date is used.
                if (!IDPere.equals("0"))
                    lastFullUpdateDate = getLastUpdateDateForUpdateCodeAndId(
                            ctx, CNUpdateCode.RUBRIQUE_VOLATILE, IDPere);

                if (lastFullUpdateDate == null) {
                    lastFullUpdateDate = getLastUpdateDateForUpdateCodeAndId(
                            ctx, CNUpdateCode.FULL, "");
                }

            } else if (updateCode == CNUpdateCode.RUBRIQUE) {

                Rubrique r = CnCore.getInstance(ctx).getListeRubriques()
                        .get(Integer.decode(Id));
                String idPere;
                if (r != null) {
                    idPere = r.getIDPere();
                } else {
                    idPere = "0";
                }

                // A rubrique whose parent is itself is not followed, so it goes straight to the
                // global fallback.
                if (!idPere.equals("0") && !idPere.equals(Id)) {
                    lastFullUpdateDate = getLastUpdateDateForUpdateCodeAndId(
                            ctx, CNUpdateCode.RUBRIQUE, idPere);
                }

                if (lastFullUpdateDate == null) {
                    lastFullUpdateDate = getLastUpdateDateForUpdateCodeAndId(
                            ctx, CNUpdateCode.FULL, "");
                }

            } else if (updateCode == CNUpdateCode.FICHE) {

                // The Id's first part before "-" is an object type code; for example "E-42" would
                // use the code "E".
                if (Objet.Type.valueOfByCode(Id.split("-")[0]) == Objet.Type.EVENEMENT) {

                    lastFullUpdateDate = getLastUpdateDateForUpdateCodeAndId(
                            ctx, CNUpdateCode.CHARGEMENT, "");

                    // Les évenements sont toujours dans le chargement !
                    // il n'y a pas
                    // de date de mise à jour particulière liée aux
                    // evenements!

                } else {
                    Objet o = null;

                    // The object is looked up in the local database to find its main rubrique,
                    // whose date chain becomes the base date.
                    BDAccess db = new BDAccess(ctx);
                    db.open();
                    o = db.getObjetByID(Id);
                    if (o != null) {
                        lastFullUpdateDate = getLastUpdateDateForUpdateCodeAndId(
                                ctx,
                                CNUpdateCode.RUBRIQUE,
                                o.getIdRubriquePrincipale().toString());
                    } else {
                        lastFullUpdateDate = getLastUpdateDateForUpdateCodeAndId(
                                ctx, CNUpdateCode.FULL, "");
                        if (lastFullUpdateDate == null) {
                            lastFullUpdateDate = getLastUpdateDateForUpdateCodeAndId(
                                    ctx, CNUpdateCode.FULL,
                                    CN_UPDATE_CODE_FULL_ID);
                        }
                    }
                    db.close();
                }
            } else {
                // CHARGEMENT, NONE and any other remaining code take the global date as base.
                lastFullUpdateDate = getLastUpdateDateForUpdateCodeAndId(
                        ctx, CNUpdateCode.FULL, "");

                if (lastFullUpdateDate == null) {
                    lastFullUpdateDate = getLastUpdateDateForUpdateCodeAndId(
                            ctx, CNUpdateCode.FULL, CN_UPDATE_CODE_FULL_ID);
                }

            }
        } else {
            // Reached for FULL, MULTIMEDIA, ESPACE_PUBLICITE, UTILISATEUR and PROGRAMME; apart
            // from the multimedia case below, they have no base date and rely on their own key
            // only.
            List<String> idsTypeMultimedia = Arrays
                    .asList(CN_UPDATE_CODE_FULL_ID.split(","));

            String idTypeMultimediaEnCours;
            if (updateCode == CNUpdateCode.MULTIMEDIA) {
                // A MULTIMEDIA Id must hold at least two comma-separated parts, and the second one
                // is the media type; for example "12,I" gives type "I", which is in the list, so
                // the global date is the base.
                List<String> ids = new ArrayList<String>(Arrays.asList(Id
                        .split(",")));
                idTypeMultimediaEnCours = ids.get(1);
            } else {
                idTypeMultimediaEnCours = "";
            }

            if (updateCode == CNUpdateCode.MULTIMEDIA
                    && idsTypeMultimedia.contains(idTypeMultimediaEnCours)) {
                lastFullUpdateDate = getLastUpdateDateForUpdateCodeAndId(
                        ctx, CNUpdateCode.FULL,
                        CN_UPDATE_CODE_FULL_ID);
            } else {
                lastFullUpdateDate = null;
            }
        }

        String updateCodeWithID = getStringForUpdateCodeWithId(updateCode, Id);
        Properties majInfos = new Properties();

        try {
            // The caller's stream is read here, after every nested lookup has read its own copy of
            // the file.
            majInfos.loadFromXML(majFile);
        } catch (InvalidPropertiesFormatException e) {
            e.printStackTrace();
            majInfos = null;
        } catch (IOException e) {
            e.printStackTrace();
            majInfos = null;
        }

        // Reset once loading is done so the next top-level lookup starts counting from zero.
        getLastUpdateDateForUpdateCodeAndIdNbLoop = 0;

        if (majInfos != null) {
            String value = majInfos.getProperty(updateCodeWithID);
            Date lastCodeUpdateDate;
            if (value != null) {
                // The stored format is fixed and parsed with Locale.US; a value that does not
                // match makes parse return null, as if the key were absent.
                DateFormat formatter = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss", Locale.US);
                lastCodeUpdateDate = formatter.parse(value,
                        new ParsePosition(0));
            } else
                lastCodeUpdateDate = null;

            if (lastFullUpdateDate != null) {
                // Date.compareTo returns -1, 0 or 1, so this keeps the later of the base date and
                // this key's own date; with no base date the own date is used, and an unreadable
                // file gives null.
                if (lastCodeUpdateDate != null
                        && lastFullUpdateDate.compareTo(lastCodeUpdateDate) != 1) {
                    lastFullUpdateDate = lastCodeUpdateDate;
                }
            } else {
                lastFullUpdateDate = lastCodeUpdateDate;
            }
        } else {
            lastFullUpdateDate = null;
        }

        return lastFullUpdateDate;
    }

    private void setContext(Context ctx) {
        this.ctx = ctx;
    }

    public Context getContext() {
        return ctx;
    }

    public static String getStringForUpdateCodeWithId(CNUpdateCode updateCode,
                                                      String Id) {
        // Produces the "prefix_Id" key used both in the maps and in the maj file; for example
        // RUBRIQUE with "12" gives "R_12", and a null Id is formatted as "null".
        String s = null;
        switch (updateCode) {
            case NONE:
                s = String.format("NONE_%s", Id);
                break;
            case FULL:
                s = String.format("G_%s", Id);
                break;
            case ESPACE_PUBLICITE:
                s = String.format("E_%s", Id);
                break;
            case RUBRIQUE:
                s = String.format("R_%s", Id);
                break;
            case RUBRIQUE_VOLATILE:
                s = String.format("RV_%s", Id);
                break;
            case FICHE:
                s = String.format("F_%s", Id);
                break;
            case MULTIMEDIA:
                s = String.format("M_%s", Id);
                break;
            case CHARGEMENT:
                s = String.format("CHRG_%s", Id);
                break;
            case UTILISATEUR:
                s = String.format("U_%s", Id);
                break;
            case PROGRAMME:
                s = String.format("P_%s", Id);
                break;
        }
        return s;
    }

    public static String getIdForEspacePublicite(CNEspacePublicite espace,
                                                 String idRubrique) {
        // NONE leaves the result null; RUBRIQUE with "5" gives "LRUB-5", LISTE_OBJETS with "5"
        // gives "LOBJ-5".
        String s = null;

        switch (espace) {
            case CHARGEMENT:
                s = "CHRG";
                break;
            case RUBRIQUE:
                s = "LRUB" + "-" + idRubrique;
                break;
            case LISTE_OBJETS:
                s = "LOBJ" + "-" + idRubrique;
                break;
        }

        return s;
    }

    public static CNUpdateCode getUpdateCodeForString(String string) {

        // Only the text before the first "_" is kept and "_" is added back, so "RV_7" becomes
        // "RV_" and matches the RUBRIQUE_VOLATILE prefix built with an empty Id.
        String[] components = string.split("_");
        if (components.length >= 1) {
            string = components[0];
        }

        string += "_";

        if (string
                .equals(getStringForUpdateCodeWithId(CNUpdateCode.NONE, ""))) {
            return CNUpdateCode.NONE;
        } else if (string.equals(getStringForUpdateCodeWithId(CNUpdateCode.FULL,
                ""))) {
            return CNUpdateCode.FULL;
        } else if (string.equals(getStringForUpdateCodeWithId(
                CNUpdateCode.ESPACE_PUBLICITE, ""))) {
            return CNUpdateCode.ESPACE_PUBLICITE;
        } else if (string.equals(getStringForUpdateCodeWithId(
                CNUpdateCode.RUBRIQUE, ""))) {
            return CNUpdateCode.RUBRIQUE;
        } else if (string.equals(getStringForUpdateCodeWithId(
                CNUpdateCode.RUBRIQUE_VOLATILE, ""))) {
            return CNUpdateCode.RUBRIQUE_VOLATILE;
        } else if (string.equals(getStringForUpdateCodeWithId(
                CNUpdateCode.FICHE, ""))) {
            return CNUpdateCode.FICHE;
        } else if (string.equals(getStringForUpdateCodeWithId(
                CNUpdateCode.MULTIMEDIA, ""))) {
            return CNUpdateCode.MULTIMEDIA;
        } else if (string.equals(getStringForUpdateCodeWithId(
                CNUpdateCode.CHARGEMENT, ""))) {
            return CNUpdateCode.CHARGEMENT;
        } else if (string.equals(getStringForUpdateCodeWithId(
                CNUpdateCode.UTILISATEUR, ""))) {
            return CNUpdateCode.UTILISATEUR;
        } else if (string.equals(getStringForUpdateCodeWithId(
                CNUpdateCode.PROGRAMME, ""))) {
            return CNUpdateCode.PROGRAMME;
        }

        // An unknown prefix is reported as NONE.
        return CNUpdateCode.NONE;
    }

    public static String getUpdateIdForString(String string) {

        // Returns the text between the first and second "_", so an Id that itself contains "_"
        // comes back cut short; "G_" with nothing after it gives null.
        String[] components = string.split("_");

        if (components.length > 1) {
            return components[1];
        } else {
            return null;
        }
    }

    public boolean launchUpdateProcessWithUpdateCodeAndIdOnContext(
            CNUpdateCode updateCode, String Id, UpdateManagerController aController) {
        return launchUpdateProcessWithUpdateCodeAndIdOnContext(updateCode,
                Id, aController, false);
    }

    public boolean launchUpdateProcessWithUpdateCodeAndIdOnContext(
            CNUpdateCode updateCode, String Id, UpdateManagerController aController,
            boolean force) {

        // Every code has a prefix, so this key is built for any non-null code, and the same key is
        // used by all the callbacks.
        String updateCodeAndID = getStringForUpdateCodeWithId(updateCode, Id);

        if (updateCodeAndID != null) {

            UpdateDownloader currentDownloader = updateDownloaders.get(updateCodeAndID);
            UpdateIntegrator currentIntegrator = updateIntegrators.get(updateCodeAndID);
            // The downloader is registered in the map before its check starts, so any later launch
            // for the same key is refused until a callback removes it.
            if (currentDownloader == null && currentIntegrator == null) {
                // Pas de problèmes de concerance ! :)
                incrementeNbCheck();

                UpdateDownloader ud = new UpdateDownloader(getContext());
                updateDownloaders.put(updateCodeAndID, ud);
                ud.checkIfUpdateCodeWithIdDelegate(updateCode, Id, this,
                        aController, force);

            } else {
                // On ne fait rien, un updateDownloader ou un updateIntegrator
                // est
                // en train de travailler sur ce updateCode+Id...
                // On retourne d'où on vient (hors process d'update)
                return false;
            }
        }

        // True when a new check was started; false only when a downloader or integrator already
        // holds this key.
        return true;
    }

    public void removeControllerFromDownloaders(UpdateManagerController aController) {
        // Matches are gathered first and removed afterwards, since removing entries inside the
        // for-each loop over the same list would throw ConcurrentModificationException.
        ArrayList<HashMap<String, Object>> toRemove = new ArrayList<HashMap<String, Object>>();

        for (HashMap<String, Object> dict : delayedCheck) {
            if ((Context) dict.get("controller") == aController) {
                toRemove.add(dict);
            }
        }

        delayedCheck.removeAll(toRemove);

        // Matching downloaders are cancelled and detached from the controller but stay in the map
        // until their own finished callback removes them.
        for (UpdateDownloader d : updateDownloaders.values()) {
            if (d.getController() == aController) {
                d.cancelDownload();
                d.setController(null);
            }
        }
    }

    public void incrementeNbCheck() {

        nbCheckEnCours += 1;
    }

    public void decrementeNbCheck() {

        // Clamped so that extra callbacks cannot drive the count negative.
        if (nbCheckEnCours > 0) {
            nbCheckEnCours -= 1;
        }
    }

    @Override
    public void updateDownloaderCheckedUpdateCodeWithIdIsUpToDate(
            UpdateDownloader anUpdateDownloader, CNUpdateCode updateCode, String ID, boolean upToDate) {

        // The upToDate flag is autoboxed, so getBooleanForKeyInNotification can read it back as a
        // Boolean.
        HashMap<String, Object> data = new HashMap<String, Object>(4);
        data.put(KEY_NOTIFICATION, NOTIFICATION_CHECK_FINISHED);
        data.put(KEY_UPDATE_CODE, updateCode);
        data.put(KEY_ID, ID);
        data.put(KEY_IS_UP_TO_DATE, upToDate);

        notifyObservers(data);

        decrementeNbCheck();

    }

    @Override
    public void updateDownloaderCheckedUpdateCodeWithIdDidFailWithError(
            UpdateDownloader anUpdateDownloader, CNUpdateCode updateCode, String ID,
            String error) {

        HashMap<String, Object> data = new HashMap<String, Object>(4);
        data.put(KEY_NOTIFICATION, NOTIFICATION_CHECK_FINISHED);
        data.put(KEY_UPDATE_CODE, updateCode);
        data.put(KEY_ID, ID);
        // A failed check is reported as up to date, so observers do not start a download; the
        // error text is added only when present.
        data.put(KEY_IS_UP_TO_DATE, true);
        if (error != null)
            data.put(KEY_ERROR, error);

        notifyObservers(data);

        decrementeNbCheck();

    }

    @Override
    public void updateDownloaderProgressChangedForUpdateCodeWithId(
            UpdateDownloader anUpdateDownloader, float progress, CNUpdateCode updateCode,
            String ID) {

        // Progress events leave the counters and maps unchanged.
        HashMap<String, Object> data = new HashMap<String, Object>(4);
        data.put(KEY_NOTIFICATION, NOTIFICATION_PROGRESS_CHANGED);
        data.put(KEY_UPDATE_CODE, updateCode);
        data.put(KEY_ID, ID);
        data.put(KEY_PROGRESS, Float.valueOf(progress));

        notifyObservers(data);

    }

    @Override
    public void updateDownloaderDidFinishedDownloadOfUpdateCodeWithId(
            UpdateDownloader anUpdateDownloader, CNUpdateCode updateCode, String ID) {

        // The downloader is removed before the integrator is registered under the same key, so the
        // key stays busy from download through integration.
        updateDownloaders.remove(getStringForUpdateCodeWithId(updateCode, ID));

        decrementeNbCheck();

        // With no downloaded data nothing is integrated and the key becomes free again.
        if (anUpdateDownloader.getDownloadedData() != null) {

            UpdateIntegrator ui = new UpdateIntegrator();
            ui.setCurrentId(ID);
            ui.setCurrentUpdateCode(updateCode);
            ui.setDelegate(this);
            updateIntegrators.put(getStringForUpdateCodeWithId(updateCode, ID),
                    ui);
            // Downloaded data is always handed over as a ZIP archive.
            ui.processDataOfType(anUpdateDownloader.getDownloadedData(),
                    CNUpdateFileType.ZIP);
        }
    }

    @Override
    public void updateDownloaderDidFinishedDownloadOfUpdateCodeWithIdWithError(
            UpdateDownloader anUpdateDownloader, CNUpdateCode updateCode, String ID,
            String error) {

        // After a failed download the key is freed and no date is written, so later lookups keep
        // the previous date.
        updateDownloaders.remove(getStringForUpdateCodeWithId(updateCode, ID));

        decrementeNbCheck();
    }

    @Override
    public void updateIntegratorDidiFinishIntegrationOfUpdateDated(
            UpdateIntegrator anUpdateIntegrator, Date date) {

        String clearCacheID = null;

        CNUpdateCode updateCode = anUpdateIntegrator.getCurrentUpdateCode();
        // The Id read back from the integrator is the one stored by setCurrentId when the download
        // finished.
        String Id = anUpdateIntegrator.getCurrentID(); // peut être
        // nulle

        String updateCodeWithID = getStringForUpdateCodeWithId(updateCode, Id);
        // Removing the integrator frees the key for the next launch.
        updateIntegrators.remove(updateCodeWithID);

        if (getUpdateCodeForString(updateCodeWithID) == CNUpdateCode.FICHE) {
            clearCacheID = getUpdateIdForString(updateCodeWithID);
        }

        if (clearCacheID != null || updateCode == CNUpdateCode.RUBRIQUE) {
            // mettre un truc pour prévenir quelqu'un du genre des
            // notifications
            // d'update à l'update manager
        } else if (updateCode == CNUpdateCode.FULL) {
            // Il faudrait peut être faire le grand nettoyage du cache
        }

        File majFile = BDAccess.getMajFilePath();
        Properties majInfos = new Properties();

        // Existing entries are loaded first so that writing the new date keeps the dates of other
        // keys.
        if (majFile.exists()) {
            try {

                majInfos.loadFromXML(new FileInputStream(majFile));
            } catch (InvalidPropertiesFormatException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The date is written in the same format and locale that the date lookup parses.
        majInfos.setProperty(updateCodeWithID,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        .format(date));
        FileOutputStream majOut = null;
        try {
            // The whole file is rewritten from majInfos, so it holds what was loaded plus this
            // key.
            majOut = new FileOutputStream(majFile);
            majInfos.storeToXML(majOut, "");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (majOut != null) {
                try {
                    majOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Sent after the file has been written, so an observer that reads the date on this event
        // sees the new value.
        HashMap<String, Object> data = new HashMap<String, Object>(3);
        data.put(KEY_NOTIFICATION, NOTIFICATION_INTEGRATION_FINISHED);
        data.put(KEY_UPDATE_CODE, updateCode);
        data.put(KEY_ID, Id);

        notifyObservers(data);

    }

    @Override
    public void updateIntegratorDidiFailIntegrationWithError(UpdateIntegrator anUpdateIntegrator,
                                                             String error) {
        CNUpdateCode updateCode = anUpdateIntegrator.getCurrentUpdateCode();
        String Id = anUpdateIntegrator.getCurrentID();

        String updateCodeWithID = getStringForUpdateCodeWithId(updateCode, Id);
        // On failure the key is freed without writing a date, and observers get the same
        // notification type with KEY_ERROR added when the error is present.
        updateIntegrators.remove(updateCodeWithID);

        HashMap<String, Object> data = new HashMap<String, Object>(4);
        data.put(KEY_NOTIFICATION, NOTIFICATION_INTEGRATION_FINISHED);
        data.put(KEY_UPDATE_CODE, updateCode);
        data.put(KEY_ID, Id);
        if (error != null)
            data.put(KEY_ERROR, error);

        notifyObservers(data);

    }

    @SuppressWarnings("unchecked")
    private static <T> T getTypedValueForKeyInNotification(Class<T> t,
                                                           HashMap<?, ?> notification, String key) {
        T r = null;

        Object o = notification.get(key);
        if (o != null) {
            // True when the stored value's class is t or a superclass of t; for the String and
            // Boolean used here this means an exact class match, and any other value gives null.
            if (o.getClass().isAssignableFrom(t)) {
                r = (T) o;
            }
        }

        return r;
    }

    /**
     * Reads KEY_ID or KEY_ERROR, for example; returns null when the key is missing or holds a
     * non-String.
     */
    public static String getStringForKeyInNotification(HashMap<?, ?> notification,
                                                       String key) {
        return getTypedValueForKeyInNotification(String.class, notification,
                key);
    }

    /**
     * Reads KEY_IS_UP_TO_DATE; returns null rather than false when the key is absent, as in
     * progress or integration events.
     */
    public static Boolean getBooleanForKeyInNotification(HashMap<?, ?> notification, String key) {
        return getTypedValueForKeyInNotification(Boolean.class, notification,
                key);
    }

}
