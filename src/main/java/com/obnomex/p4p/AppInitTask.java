/*
 * Runs the app's start-up load on a background thread and produces an InitResult for App. It first
 * settles a user id, then either rebuilds the result from text cached in AppSession or fetches the
 * main config and its dependent lists over HTTP. Each list is refetched only when its update date
 * in the config is newer than the date stored beside the cached copy. Every fetched body goes into
 * the session under a fixed key so a later offline run can parse it in loadCached. Both the cached
 * and network paths end in finishInit, which hands the result to App, sets up payment and storage
 * and starts a PostInitThread. onPostExecute then publishes the result on the UI thread.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.p4p.inapp.InappManager;
import com.obnomex.p4p.cache2.Catalog;
import com.obnomex.p4p.cache2.CountryPdfPlaces;
import com.obnomex.p4p.cache2.Entry;
import com.obnomex.p4p.cache2.EntitlementList;
import com.obnomex.p4p.cache2.ForceUpdateCheck;
import com.obnomex.p4p.cache2.PdfLinkList;
import com.obnomex.p4p.cache2.ProductCatalog;
import com.obnomex.p4p.media.MediaCache;
import com.obnomex.paylib.PayLib;
import com.obnomex.pdf.PdfFiles;
import com.obnomex.util.FileUtils;
import com.obnomex.util.HttpResult;
import com.obnomex.util.HttpUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/** Loads the main json and its dependent data, from the network or from the values cached in the session.
 */
public final class AppInitTask extends ExecutorAsyncTask{

    /**
     * Given by the constructor, or polled from PayLib in the slow path; finishInit passes it to
     * initStorage.
     */
    protected String userId = null;
    /**
     * Set when the configured companies URL differs from the one stored last time. It makes every
     * dated list below refetch whatever the dates say, and is passed on to syncAndPrepare.
     */
    protected boolean forceReload;
    /**
     * Taken from the first task parameter, or set true when AppSession.initialize succeeds; passed
     * to syncAndPrepare together with forceReload.
     */
    protected boolean userVerified;

    public AppInitTask(String userId) {
        this.userId = userId;
    }


    /**
     * Rebuilds a result purely from session text. The main json and the places list are required;
     * the other lists are parsed only when their feature flag is on, matching where runInit stores
     * them. Returns status 2 on success and -1 when the required keys are missing or parsing
     * fails.
     */
    private InitResult loadCached() {

        final AppSession session = AppSession.getInstance();

        if ( session.hasValue(100)
                && session.hasValue(101) ){

            final String mainJsonSrc = session.getString(100);
            final String placesSrc = session.getString(101);
            final String iconsData = session.getString(103);
            final String mediaData = session.getString(102);
            final String productsJson = session.getString(104);

            try{
                long st = System.currentTimeMillis();
                final InitResult r = new InitResult(2);

                // Parsed once here; on a parse failure the catch below drops all cached content.
                final com.obnomex.p4p.cache2.AppConfig mainjson = com.obnomex.p4p.cache2.AppConfig.parse(mainJsonSrc);

                Log.e("SPEED", "ParsedMainJson in: " + (System.currentTimeMillis() - st));
                st = System.currentTimeMillis();

                // The places list is parsed for the session's country code, the same code the
                // network path uses.
                final Catalog pl = Catalog.parse(placesSrc, session.getCountryCode());

                Log.e("SPEED", "Parsed PdfPlacesJson in: " + (System.currentTimeMillis() - st));

                r.setMainJson(mainjson);
                r.setPlacesJson(pl);
                // Uses the same detach, prepare, pass sequence as the network path. The icons list
                // is set between detach and prepare here.
                App.getInstance().detachState(r);

                if (AppConfig.restoreMode)
                    r.setIconsData(EntitlementList.fromJson(iconsData));
                App.getInstance().prepareState(r);

                App.getInstance().passState(r);

                // Media and products are parsed after passState. The products catalog needs the
                // parsed places list.
                if (AppConfig.cacheEnabled)
                    r.setMapData(PdfLinkList.fromJson(mediaData));

                if (AppConfig.verbose){
                    r.setPrices(ProductCatalog.fromJson(productsJson, pl));
                }


                finishInit(r);

                return r;
            }catch(Throwable e){
                // cached values are unusable, drop them together with their update dates
                AppSession.getInstance().remove(100);
                AppSession.getInstance().remove(101);
                AppSession.getInstance().remove(2);
                AppSession.getInstance().remove(103);
                AppSession.getInstance().remove(7);
                AppSession.getInstance().remove(102);
                AppSession.getInstance().remove(6);
                AppSession.getInstance().remove(104);
                AppSession.getInstance().remove(10);
                AppSession.getInstance().save();
            }

        }
        return new InitResult(-1);
    }

    /**
     * params[0], when given, is the verified flag. The quick path runs only when that flag is
     * present and a userId was supplied. Otherwise the method polls PayLib for the account id: at
     * most 200 tries, 75 ms apart, so about 15 seconds before it gives up with errorResult.
     */
    private InitResult runInit(final Boolean... params) {


        if (params.length > 0 && params[0] != null && userId != null){
            Log.i("AppInitTask","init NORMAL procedure, userId:" + userId);
            userVerified = params[0];

        }else{
            Log.i("AppInitTask","init SLOW procedure");
            userId = PayLib.getInstance().getAccountUid();
            int maxTrials = 200;
            while (userId == null && maxTrials > 0) {
                try {
                    Thread.sleep(3 * 25);
                } catch (Exception ex) {
                }
                userId = PayLib.getInstance().getAccountUid();
                maxTrials--;
                Log.i("AppInitTask", "init SLOW - userId:" + userId + " trials left: " + maxTrials);
            }

            if (userId == null) {
                App.getInstance().isLegacyMode();
                return errorResult();
            }else {

                // When a session is newly initialised, the previous result is marked stale so it
                // can no longer be reused by the check below.
                if (AppSession.initialize(App.getInstance().getApplicationContext(), userId, App.getInstance().getAppKey())) {
                    userVerified = Boolean.TRUE;
                    if (App.getInstance().getSession() != null)
                        App.getInstance().getSession().markStale();
                    App.getInstance().onPostInit();


                } else {
                    final InitResult lastResult = App.getInstance().getSession();
                    // The last result is reused in two cases. The first is a network result
                    // (status 1) that is still fresh and younger than refreshIntervalMs. The
                    // second is a cached result (status 2) while there is still no network. In any
                    // other case the load runs again.
                    if ((lastResult != null && lastResult.getStatus() == 1 && lastResult.isFresh() && lastResult.getElapsedMillis() < AppConfig.instance.refreshIntervalMs)
                            || (lastResult != null && lastResult.getStatus() == 2
                            && !AppSession.checkNetwork()))
                        return lastResult; //! only when already initialized and refresh interval not reached
                }
            }
        }


        forceReload = false;

        final String oldCompUrl = AppSession.getInstance().getString(3);
        // equalsIgnoreCase on the configured URL, so a missing stored URL also counts as changed
        // and forces a reload.
        if ( ! AppConfig.instance.companiesUrl.equalsIgnoreCase(oldCompUrl)){
            forceReload = true;
            AppSession.getInstance().putString(3, AppConfig.instance.companiesUrl);
        }

        if (!AppSession.checkNetwork()){
            return loadCached();
        }else{

            final com.obnomex.p4p.cache2.AppConfig mainjson;
            try {
                HttpResult<String> txt = HttpUtil.getText(AppConfig.instance.companiesUrl);
                if ( ! txt.isSuccess()){
                    // A failed fetch schedules a later sync of that URL and falls back to the
                    // cached texts. The same pattern is used for places, icons and products.
                    AppSession.startSync(AppConfig.instance.companiesUrl);
                    return loadCached();
                }

                // Picks this app's entry from the companies text. It is stored immediately, so
                // loadCached can use it even if a later step fails.
                mainjson = com.obnomex.p4p.cache2.AppConfig.findForApp(txt.getBody(), AppConfig.instance.getName());
                AppSession.getInstance().putString(100, mainjson.toString());
            } catch (Exception e) {
                return errorResult();
            }

            final InitResult result = new InitResult(1);
            result.setMainJson(mainjson);


            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            App.getInstance().getApplicationContext();


            final AppConfig caller = AppConfig.instance;

            final String currVersion = caller.getVersion();
            // When the running version needs an update, the result carries only the main json with
            // status 100. No lists are loaded and finishInit is not run.
            if (new ForceUpdateCheck(mainjson).needsUpdate(currVersion)){
                final InitResult r = new InitResult(100);
                r.setMainJson(mainjson);
                return r;
            }



            final String countryCode = AppSession.getInstance().getCountryCode();

            // Dates that are missing or cannot be parsed become Date(0). An unreadable server date
            // never triggers a refetch (Date(0) is not after anything) unless forceReload is set.
            // An unreadable stored date paired with a readable server date always triggers one.
            if (AppConfig.restoreMode){
                Date newDate, oldDate;

                try {
                    newDate = sdf.parse(mainjson.getCategoriesJSONUpdate());
                } catch (Exception ex) {
                    newDate = new Date(0);
                }

                try {
                    oldDate = sdf.parse(AppSession.getInstance().getString(7));
                } catch (Exception ex) {
                    oldDate = new Date(0);
                }

                if (forceReload || newDate.after(oldDate)) {
                    CountryPdfPlaces place = mainjson.getCountryPdfPlaces(countryCode);
                    // The country entry falls back to "de"; if neither exists, init fails.
                    if (place == null) place = mainjson.getCountryPdfPlaces("de"); //Fallback von DE
                    if (place == null) {
                        return errorResult();
                    }else try {

                        HttpResult<String> txt = HttpUtil.getText(place.getPricesUrl());

                        if (!txt.isSuccess()){
                            AppSession.startSync(place.getPricesUrl());
                            return loadCached();
                        }

                        result.setIconsData(EntitlementList.fromJson(txt.getBody()));
                        AppSession.getInstance().putString(103, txt.getBody());
                        // The update date is written only after the body is stored. A failed fetch
                        // therefore keeps the old date and is retried on the next run.
                        AppSession.getInstance().putString(7, mainjson.getCategoriesJSONUpdate());
                    } catch (Exception e) {
                        return errorResult();
                    }

                } else {
                    try {
                        result.setIconsData(EntitlementList.fromJson(AppSession.getInstance().getString(103)));
                    } catch (Exception ex) {
                        return errorResult();
                    }
                }
            }

            Date newDate, oldDate;
            try {
                newDate = sdf.parse(mainjson.getPdfPlacesJSONUpdate());
            } catch (Exception ex) {
                newDate = new Date(0);
            }
            try {
                oldDate = sdf.parse(AppSession.getInstance().getString(2));
            } catch (Exception ex) {
                oldDate = new Date(0);
            }


            // Refreshes the rich-media icons. The zip is downloaded into the external cache dir
            // and unzipped into the icon dir. Its date is saved only after a successful unzip, so
            // a failed unzip is retried. Any throw clears the date, and failures here never end
            // init.
            try{
                Date dateData, dateCache;
                try {
                    dateData = sdf.parse(mainjson.getRichmediaIconsZipModified());
                } catch (Exception ex) {
                    dateData = new Date(0);
                }
                try {
                    dateCache = sdf.parse(AppSession.getInstance().getString(9));
                } catch (Exception ex) {
                    dateCache = new Date(0);
                }

                if(dateData.after(dateCache)){
                    final File tf = new File(App.getInstance().getExternalCacheDir(), "rmicons.zip");
                    if (HttpUtil.downloadToFile(mainjson.getRichmediaIconsZipUrl(), tf).isValid()) {

                        final boolean unzipSuccess = FileUtils.unzip(tf, MediaCache.getInstance().getIconDir(), true);
                        if(unzipSuccess)
                            AppSession.getInstance().putString(9, mainjson.getRichmediaIconsZipModified());
                    }



                }
            }catch (Throwable t){
                AppSession.getInstance().remove(9);
            }

            // Templates are compared by the zip file's lastModified against the config's millis.
            // Unlike the icons, a failed download deletes the partial file and ends init with
            // status -1.
            if (mainjson.getAvTemplateZipUrl() != null) {
                final File templatesZipFile = PdfFiles.getTemplatesZipFile();

                if (templatesZipFile.lastModified() < mainjson.getAvTemplateZipModifiedMillis()) {
                    boolean success = FileUtils.downloadZip(mainjson.getAvTemplateZipUrl(), templatesZipFile, true);
                    if (!success) {
                        //files were not downloaded
                        FileUtils.delete(templatesZipFile);
                        return new InitResult(-1);
                    }
                }
            }

            // The places list is handled like the icons list above, but is always required. State
            // is passed to App before the body and date are stored, so a parse failure leaves the
            // old cache and date intact.
            if (forceReload || newDate.after(oldDate)) {
                CountryPdfPlaces place = mainjson.getCountryPdfPlaces(countryCode);
                if (place == null) place = mainjson.getCountryPdfPlaces("de"); //Fallback von DE
                if (place == null) {
                    return errorResult();
                }else try {
                    HttpResult<String> txt = HttpUtil.getText(place.getPlacesUrl());
                    if (!txt.isSuccess()){
                        AppSession.startSync(place.getPlacesUrl());
                        return loadCached();
                    }


                    final Catalog pl = Catalog.parse(txt.getBody(), countryCode);
                    result.setPlacesJson(pl);


                    App.getInstance().detachState(result);
                    App.getInstance().prepareState(result);
                    App.getInstance().passState(result);


                    AppSession.getInstance().putString(101, txt.getBody());
                    AppSession.getInstance().putString(2, mainjson.getPdfPlacesJSONUpdate());
                } catch (Exception e) {
                    return errorResult();
                }
            } else {
                // Nothing newer is on the server, so the places list comes from the session text.
                // A missing or broken copy ends in errorResult.
                try {

                    final Catalog o = Catalog.parse(AppSession.getInstance().getString(101), countryCode);
                    result.setPlacesJson(o);
                    App.getInstance().detachState(result);
                    App.getInstance().prepareState(result);
                    App.getInstance().passState(result);


                } catch (Exception ex) {
                    return errorResult();
                }
            }

            // In-app messages are set up only when the config enables them. The maximum count
            // comes from the app config.
            if (mainjson.getInAppMsg()){
                InappManager.init(mainjson.getInAppMessages(), mainjson.getInAppMessagesConfirm(), AppConfig.maxInappMessages);
                InappManager.getInstance().fetch();
            }

            if (AppConfig.cacheEnabled) {
                try {
                    newDate = sdf.parse(mainjson.getAdvertisementsJSONUpdate());
                } catch (Exception ex) {
                    newDate = new Date(0);
                }
                try {
                    oldDate = sdf.parse(AppSession.getInstance().getString(6));
                } catch (Exception ex) {
                    oldDate = new Date(0);
                }

                if (forceReload || newDate.after(oldDate)) {
                    CountryPdfPlaces place = mainjson.getCountryPdfPlaces(countryCode);
                    if (place == null) place = mainjson.getCountryPdfPlaces("de"); //Fallback von DE
                    if (place == null) {
                        return errorResult();
                    }else try {
                        // A failed media response is not fatal: the list is built from null and
                        // the old date is kept, so the next run tries again.
                        HttpResult<String> response = HttpUtil.getText(place.getMediaUrl());
                        if (response.isSuccess()) {
                            final PdfLinkList mlist = PdfLinkList.fromJson(response.getBody());
                            result.setMapData(mlist);
                            AppSession.getInstance().putString(102, response.getBody());
                            AppSession.getInstance().putString(6, mainjson.getAdvertisementsJSONUpdate());
                        }else{
                            result.setMapData(PdfLinkList.fromJson(null));
                        }
                    } catch (Exception e) {
                        return errorResult();
                    }
                } else {
                    try {
                        result.setMapData(PdfLinkList.fromJson(AppSession.getInstance().getString(102)));
                    } catch (Exception ex) {
                        return errorResult();
                    }
                }
            }

            if (AppConfig.verbose) {
                try {
                    newDate = sdf.parse(mainjson.getProductsJSONUpdate());
                } catch (Exception ex) {
                    newDate = new Date(0);
                }
                try {
                    oldDate = sdf.parse(AppSession.getInstance().getString(10));
                } catch (Exception ex) {
                    // Date(-1), not Date(0), is used when no stored products date parses. For
                    // example, with an unreadable server date (0) and no stored date (-1),
                    // Date(0).after(Date(-1)) is true, so the products are loaded at least once.
                    oldDate = new Date(-1);
                }

                if (forceReload || newDate.after(oldDate)) {
                    // With no products URL, an empty catalog is built and empty text is cached.
                    // The date key is not updated, so this branch runs again while the server date
                    // stays newer.
                    if (mainjson.getProductsJSON() != null && mainjson.getProductsJSON().length() > 0)
                        try {

                            HttpResult<String> txt = HttpUtil.getText(mainjson.getProductsJSON());
                            if (!txt.isSuccess()){
                                AppSession.startSync(mainjson.getProductsJSON());
                                return loadCached();
                            }

                            // Must run after the places list is set, because the catalog is built
                            // against result.getPlacesJson().
                            result.setPrices(ProductCatalog.fromJson(txt.getBody(), result.getPlacesJson()));
                            AppSession.getInstance().putString(104, txt.getBody());
                            AppSession.getInstance().putString(10, mainjson.getProductsJSONUpdate());
                        } catch (Exception ex) {
                            return errorResult();
                        }
                    else
                        try {
                            result.setPrices(ProductCatalog.fromJson("", result.getPlacesJson()));
                            AppSession.getInstance().putString(104, "");
                        } catch (Exception ex) {
                            return errorResult();
                        }
                } else {
                    try {
                        result.setPrices(ProductCatalog.fromJson(AppSession.getInstance().getString(104), result.getPlacesJson()));
                    } catch (Exception ex) {
                        return errorResult();
                    }
                }
            }

            final String iurl = mainjson.getImpressumUrl();
            Date mod;
            try {
                mod = sdf.parse(mainjson.getImpressumModified());
            } catch (Exception e) {
                mod = new Date(0);
            }
            // The impressum, privacy and prices files are fetched only when the file helper
            // reports the stored copy as older than the config's modified date. Network errors are
            // ignored and the old copy stays.
            if (iurl != null && iurl.length() > 0 && App.getInstance().getFileHelper().isStale("impressum.html", mod)) {
                try {
                    final HttpResult<String> htmlResult = HttpUtil.getTextUtf8(iurl);
                    if (htmlResult.isValid()) {
                        App.getInstance().getFileHelper().storeText("impressum.html", htmlResult.getBody(), mod);
                    }
                } catch (Throwable e) {
                }
            }

            final String priv = mainjson.getPrivacyUrl();
            try {
                mod = sdf.parse(mainjson.getPrivacyModified());
            } catch (Exception e) {
                mod = new Date(0);
            }
            if (priv != null && priv.length() > 0 && App.getInstance().getFileHelper().isStale("privacy.html", mod)) {
                try {
                    final HttpResult<String> htmlResult = HttpUtil.getTextUtf8(priv);
                    if (htmlResult.isValid()) {
                        App.getInstance().getFileHelper().storeText("privacy.html", htmlResult.getBody(), mod);
                    }
                } catch (Throwable e) {
                }
            }

            App.getInstance().isLegacyMode();
            final String pr = mainjson.getAndroidPricesCsvUrl();
            try {
                mod = sdf.parse(mainjson.getAndroidPricesCsvModified());
            } catch (Exception e) {
                mod = new Date(0);
            }
            // prices.csv is read back in finishInit by PayLib.checkAccount, so it is stored before
            // finishInit runs.
            if (pr != null && pr.length() > 0 && App.getInstance().getFileHelper().isStale("prices.csv", mod)) {
                try {
                    final HttpResult<String> htmlResult = HttpUtil.getTextUtf8(pr);
                    if (htmlResult.isValid()) {
                        App.getInstance().getFileHelper().storeText("prices.csv", htmlResult.getBody(), mod);
                    }
                }catch (Throwable t){
                }
            }

            // finishInit runs before the single save, so every value put into the session above is
            // persisted together.
            finishInit(result);
            AppSession.getInstance().save();
            return result;
        }
    }


    /**
     * Shared tail of the cached and network paths. It sets the CH server URL when the current
     * item's print country is "ch". Any failure in that lookup, such as a missing item, is
     * ignored. It then publishes the result to App, configures PayLib, opens storage for userId
     * and runs pending tasks.
     */
    private void finishInit(final InitResult result) {

        try {
            if (result.getCurrentItem().getPublication().getProperties().getPrintCountry().equalsIgnoreCase("ch")) {
                AppSession.getInstance().setServerUrl(AppConfig.instance.feedUrl);
            }
        }catch (Throwable t){
        }

        App.getInstance().setState(result);

        final long tPub = System.currentTimeMillis();

        App.getInstance().isLegacyMode();

        PayLib.applySuffixes(result.getMainJson().getGoogleSubsConfig());
        PayLib.checkAccount(App.getInstance().getFileHelper().getText("prices.csv"));

        final long t2 = System.currentTimeMillis();


        App.getInstance().initStorage(userId);

        final long tStore = System.currentTimeMillis();


        App.getInstance().processPendingTasks(false);



        final long t3 = System.currentTimeMillis();

        if (AppConfig.debug) {
            result.info = App.getInstance().checkUpdate(false);
            // In the debug branch, a network result whose update info reports a different app
            // becomes status 3. The method then returns early, skipping sendReports and the
            // PostInitThread.
            if (result.getStatus() == 1
                    && result.info != null
                    && result.info.isDifferentApp) {
                result.setStatus(3);
                return;
            }
        } else {

            final Vector<Entry> cached = App.getInstance().getCache().getAllEntries();
            // Sync runs only when the cache exists and holds no entries. A null cache skips it.
            if (cached != null && cached.isEmpty()) {
                App.getInstance().syncAndPrepare(result,App.getInstance().getCache(),App.getInstance().getStore(),false,forceReload || userVerified);
            }
        }
        App.getInstance().sendReports(true);

        new PostInitThread(this).start();
    }


    /**
     * Resets and saves the session, ignoring any failure there, so the next run starts with no
     * cached data. Always returns status -1000.
     */
    private static InitResult errorResult() {
        try{
            AppSession.getInstance().reset();
            AppSession.getInstance().save();
        }catch(Throwable t){
        }
        return new InitResult(-1000);
    }



    @Override
    protected final Object doInBackground(Object[] objects) {
        // The cast needs the task to be executed with a Boolean array; any other array type throws
        // ClassCastException.
        return runInit((Boolean[]) objects);
    }
    @Override
    protected final void onPostExecute(Object result) {
        final InitResult initResult = (InitResult)result;
        super.onPostExecute(initResult);

        // The state is set even when the task was cancelled. Only the dispatch to listeners is
        // skipped in that case.
        App.getInstance().setState(initResult);

        if (isCancelled()); else App.getInstance().dispatchState();
    }
    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
    }



}
