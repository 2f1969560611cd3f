/*
 * Application subclass that supplies app-specific behaviour to the App base class. createConfig
 * loads FaktSettings, builds the AppConfig, and sets up the media cache, the cache manager, the
 * PDF reader routes and the image expiry. initStorage adds a push store next to the base storage.
 * prepareState picks the current issue and the issue list from the first group. syncAndPrepare
 * marks trial issues as usable after the base sync. initStorage, syncAndPrepare and onUnsupported
 * are synchronized on the application instance, so these three never run at the same time.
 */
package pl.selratec.fakt;

import com.obnomex.p4p.ApiResult;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppSession;
import com.obnomex.p4p.CurrentDateResult;
import com.obnomex.p4p.Environment;
import com.obnomex.p4p.SubscriptionApi;
import com.obnomex.p4p.cache.CacheManager;
import com.obnomex.p4p.cache2.Group;
import com.obnomex.p4p.cache2.Issue;
import com.obnomex.p4p.cache2.Product;
import com.obnomex.p4p.cache2.SevenTexts;
import com.obnomex.p4p.cache2.SubscriptionType;
import com.obnomex.p4p.media.MediaCache;
import com.obnomex.paylib.PayLib;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfIndexActivity;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.ReaderRouter;
import com.obnomex.pushlib.PushStore;
import com.obnomex.uilib.InputDialogListener;
import com.obnomex.util.image.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Main application class.
 */
public class FaktApplication extends App {

    /**
     * Date format for file names.
     */
    private static final SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy_MM_dd");

    InputDialogListener dialog = null;

    /**
     * Create an app title, based on the current Environment.
     *
     * @param env
     * @return
     */
    @Override
    public final String getTitle(Environment env) {
        // Any environment other than the three listed falls through and returns null.
        switch (env) {
            case STA:
                return (FaktSettings.current.titleStaging);
            case PROD:
                return (FaktSettings.current.titleProduction);
            case LIVE:
                return (FaktSettings.current.titleLive);
        }
        return (null);
    }

    /**
     * Initializes the storage for the given app code and the push store,
     * whose file name is a hash built from the app code.
     *
     * @param code
     */
    @Override
    public final synchronized void initStorage(String code) {
        // The base storage is initialized before the push store is created.
        super.initStorage(code);
        String imei = AppSession.fetchWifiMac(this.getApplicationContext());

        // The push file name is the md5 of the code, the value from fetchWifiMac and ".push", so
        // the name changes when either input changes.
        String hash = AppSession.md5(code + imei + ".push");

        File pushFile = new File(this.getExternalDir(), hash);
        // The push password is derived from the code joined with appKey and is handed to
        // PushStore.init together with the file path.
        byte[] pushPass = com.obnomex.p4p.AppConfig.instance.deriveKeyTertiary(code + this.appKey);
        PushStore.init(pushFile.getAbsolutePath(), pushPass);
    }

    /**
     * Handle a synchronization. If the current publication offers an available
     * trial subscription, the matching issues are marked as usable in the cache.
     *
     * @param result
     * @param cache
     * @param store
     * @param rerun
     * @param strict
     * @return
     */
    @Override
    public final synchronized boolean syncAndPrepare(
            final com.obnomex.p4p.InitResult result,
            final com.obnomex.p4p.cache2.EntitlementCache cache,
            final com.obnomex.p4p.cache2.IssueStore store,
            final boolean rerun, final boolean strict) {

        // The base sync runs first. Its result is returned unchanged; the trial handling below
        // only adds marks to the cache.
        boolean ok = super.syncAndPrepare(result, cache, store, rerun, strict);

        Issue currentIssue = result.getCurrentItem();
        // first available trial subscription product of the publication
        Product probeAbo = null;
        // The search takes the first product of type PROBE_ABO that is available. With no current
        // issue, probeAbo stays null and nothing below runs.
        if (currentIssue != null) {
            Group publication = currentIssue.getPublication();
            for (Product product : publication.getProducts()) {
                if (product.getType() == SubscriptionType.PROBE_ABO && product.isAvailable()) {
                    probeAbo = product;
                    break;
                }
            }
        }

        if (ok && currentIssue != null) {
            if (probeAbo != null) {
                // An empty cache means the server is asked through fetchCurrentDate whether the
                // trial applies. Otherwise the cache entry named after the trial product's id
                // limits which issues are marked.
                if (cache.getAllEntries().isEmpty()) {
                    // no entries yet, check a possible trial subscription
                    ApiResult apiResult = SubscriptionApi.fetchCurrentDate(currentIssue.getGroupId(), probeAbo.getProductId());
                    if (apiResult.success && ((CurrentDateResult) apiResult.value).ok) {
                        activateProbeAbo(currentIssue, (CurrentDateResult) apiResult.value, false);

                        // The list is copied so that removing the current issue does not change
                        // the result's own list.
                        ArrayList<Issue> tmp = new ArrayList<Issue>(result.getItems());
                        tmp.remove(currentIssue);

                        int i = 0;
                        // Up to six issues other than the current one are marked, in list order.
                        // For example, 10 items become 9 after removing the current one, and the
                        // first 6 are marked; 4 items mark only 3. Each issue gets both its date
                        // and itself marked.
                        while (i < 6 && i < tmp.size()) {
                            Issue issue = tmp.get(i++);
                            cache.markDateUsed(issue.getReleaseDate());
                            cache.markConsumed(issue);
                        }
                    }
                } else {
                    // Only the first entry whose name equals the product id is used; the break
                    // below ends the search after it.
                    for (com.obnomex.p4p.cache2.Entry entry : cache.getAllEntries()) {
                        if (entry.getName().equals(probeAbo.getProductId())) {
                            // add the bonus period
                            int added = 0;

                            List<Issue> items = result.getItems();
                            int i = 0;

                            // i walks through every item, but added counts only marked ones. Up to
                            // seven issues released on or before the entry date are marked, and
                            // later issues are skipped without counting. If the first two items
                            // are newer than the entry, marking starts at the third and stops
                            // after seven matches or at the end of the list.
                            while (i < items.size() && added < 7) {
                                Issue item = items.get(i++);
                                if (!item.getReleaseDate().after(entry.getDate())) {
                                    cache.markDateUsed(item.getReleaseDate());
                                    cache.markConsumed(item);
                                    added++;
                                }
                            }
                            break;
                        }
                    }
                }
            }
        }

        return ok;
    }

    /**
     * Prepare a new state of a result object.
     *
     * @param result
     */
    @Override
    public final com.obnomex.p4p.InitResult prepareState(com.obnomex.p4p.InitResult result) {
        // Only the first group is used; any further groups are ignored.
        if (result.getPlacesJson().getGroups().size() > 0) {
            Group group = result.getPlacesJson().getGroups().firstElement();
            Vector<Issue> documents = group.getDocuments();
            // The current item is the group's first document, or null for an empty group.
            if (documents.size() > 0)
                result.setCurrentItem(documents.get(0));
            else result.setCurrentItem(null);
            result.setItems(documents);
        } else
            result.setItems(new Vector<com.obnomex.p4p.cache2.Issue>()); //show empty screen

        // The cache manager is loaded on both paths, after the state is set.
        CacheManager.getInstance().load();
        return result;
    }

    /**
     * Handle results, which are triggered by a dialog.
     *
     * @param result
     */
    @Override
    public final void onDecision(boolean result) {
        // The progress indicator is hidden for every decision; the boolean itself is not read.
        this.getActivity().hideProgress();
        // Only status 3 is changed, to 1, and then dispatched again; any other status is left as
        // it is.
        if (this.getSession().getStatus() == 3) {
            this.getSession().setStatus(1);
            this.dispatchState();
        }
    }

    /**
     * Initialize all needed components (PayLib).
     */
    @Override
    protected final void initLibs() {
        PayLib.initWithAccount(this.getApplicationContext(), FaktSettings.current.payAccount, false, null);
    }

    /**
     * Creates and returns the config object, based onto the selected environment.
     *
     * @return a configuration object..
     */
    @Override
    protected final AppConfig createConfig() {
        // FaktSettings.load must run first, because every value below is read from
        // FaktSettings.current.
        FaktSettings.load();
        Object bvsu = AppConfig.settings;
        String bvsul = FaktSettings.current.vsul;
        String bsez = FaktSettings.current.sez;
        String bcu = FaktSettings.current.cu;
        String blih = FaktSettings.current.lih;
        String bcsu = FaktSettings.current.csu;
        String bnu = FaktSettings.current.nu;
        String boatu = FaktSettings.current.oatu;
        String butbu = FaktSettings.current.utbu;
        int btcin = FaktSettings.current.tcin;
        String bfaq = FaktSettings.current.faq;
        String bprefix = FaktSettings.current.prefix;
        String bannwr = FaktSettings.current.annwr;
        String bmini = FaktSettings.current.mini;
        String bbs = FaktSettings.current.bs;
        String bpin = FaktSettings.current.pin;
        String blgnocafrs = FaktSettings.current.lgnocafrs;
        String balnsa = FaktSettings.current.alnsa;

        // The arguments are positional and all strings except one int, so swapping two of them
        // still compiles but configures the wrong values.
        AppConfig acbu = new AppConfig(
                bvsul,
                bsez,
                bcu,
                blih,
                bcsu,
                bnu,
                butbu,
                btcin,
                bfaq,
                bprefix,
                bannwr,
                bmini,
                bpin,
                balnsa,
                null);

        acbu.setCustomName(FaktSettings.current.customName);
        // Two classes are named AppConfig here: the fully qualified name refers to the one in this
        // package, while the plain name refers to the imported one.
        pl.selratec.fakt.AppConfig.enabled = FaktSettings.current.enabled;
        acbu.lastError = FaktSettings.current.lastError;
        acbu.connected = FaktSettings.current.connected;

        pl.selratec.fakt.AppConfig.url = FaktSettings.current.url;
        AppConfig.ClientInfo.pushSenderId = FaktSettings.current.pushSenderId;
        AppConfig.debug = true;
        // GCMIntentService.getActivityClass reads this class back through App.getActivityClass.
        this.setActivityClass(MainActivity.class);

        File cacheDir = this.getExternalFilesDir(null);
        // Media archives are kept in a ".zips" folder inside the app's external files directory.
        MediaCache.init(new File(cacheDir, ".zips"));
        CacheManager.init(this.getApplicationContext());

        // PdfReaderActivity is the main reader. The index, article and HTML5 activities are set
        // before register is called.
        ReaderRouter router = new ReaderRouter(
                this, PdfReaderActivity.class
        );

        router.setIndexActivity(PdfIndexActivity.class);

        router.setArticleActivity(PdfArticleViewActivity.class);

        router.setHtml5Activity(PdfHTML5Activity.class);

        router.register();

        // 30 * 60 gives an expiry of 1800 seconds, half an hour.
        ImageLoader.expirySeconds = 30 * 60;

        return acbu;
    }

    @Override
    public final SevenTexts createAboProvider() {
        // The seven texts are passed in this order: title, message, confirm, cancel, retry, error,
        // success.
        return new SevenTexts(getText(StringIdHolder.aboTitle), getText(StringIdHolder.aboMessage),
                getText(StringIdHolder.aboConfirm),
                getText(StringIdHolder.aboCancel),
                getText(StringIdHolder.aboRetry),
                getText(StringIdHolder.aboError),
                getText(StringIdHolder.aboSuccess)

                );
    }

    @Override
    protected final void onPostInit() {
        // The base setup runs first, so the language value written below is the one that gets
        // saved.
        super.onPostInit();
        AppSession session = AppSession.getInstance();
        int grp = 1;
        String lang = "pl";

        // Language "pl" is stored in record 1, the country code that getCountryCode and getLocale
        // read.
        session.putString(grp, lang);
        session.save();
    }

    @Override
    public final synchronized void onUnsupported() {
        try {
            // The runnable is posted to the UI thread of the current activity. Anything thrown
            // while posting is caught and dropped.
            FaktApplication.this.getActivity().runOnUiThread(new ApplicationTaskRunnable(this));
        } catch (Throwable e) {
        }
    }
}
