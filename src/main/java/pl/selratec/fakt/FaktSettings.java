/*
 * Loads fakt-settings.properties from the classpath beside this class and copies each key into the
 * same-named field of a new instance. That instance is published in current only after every field
 * is set. Until a load succeeds, current is null, and a failed load leaves the previous instance
 * in place. String fields get null for absent keys, while tcin, enabled, connected and lastError
 * have defaults.
 */
package pl.selratec.fakt;

import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the e-paper app, loaded from the plain settings file fakt-settings.properties that
 * ships beside this class. The field names are the ones FaktApplication reads; the file says which
 * AppConfig value each one feeds.
 */
public final class FaktSettings {

    /**
     * Replaced as a whole by each successful load(); load never changes an instance it has already
     * published.
     */
    public static FaktSettings current = null;

    public String titleStaging;
    public String titleProduction;
    public String titleLive;
    public String payAccount;
    public String vsul;
    public String sez;
    public String cu;
    public String lih;
    public String csu;
    public String nu;
    public String oatu;
    public String utbu;
    public int tcin;
    public String faq;
    public String prefix;
    public String annwr;
    public String mini;
    public String bs;
    public String pin;
    public String lgnocafrs;
    public String alnsa;
    public String customName;
    public boolean enabled;
    public String lastError;
    public boolean connected;
    public String url;
    public String pushSenderId;

    /**
     * Reads the settings file into {@link #current}.
     */
    public static synchronized void load() {
        final Properties p = new Properties();
        try {
            // A missing resource gives null here, and the NullPointerException that follows is
            // caught below and turned into the IllegalStateException.
            final InputStream in = FaktSettings.class.getResourceAsStream("fakt-settings.properties");
            try {
                p.load(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            throw new IllegalStateException("fakt-settings.properties not readable", e);
        }
        final FaktSettings s = new FaktSettings();
        s.titleStaging = p.getProperty("titleStaging");
        s.titleProduction = p.getProperty("titleProduction");
        s.titleLive = p.getProperty("titleLive");
        s.payAccount = p.getProperty("payAccount");
        s.vsul = p.getProperty("vsul");
        s.sez = p.getProperty("sez");
        s.cu = p.getProperty("cu");
        s.lih = p.getProperty("lih");
        s.csu = p.getProperty("csu");
        s.nu = p.getProperty("nu");
        s.oatu = p.getProperty("oatu");
        s.utbu = p.getProperty("utbu");
        // An absent key gives 0, but text that is not an integer throws NumberFormatException,
        // which lies outside the try above and so leaves current unchanged.
        s.tcin = Integer.parseInt(p.getProperty("tcin", "0").trim());
        s.faq = p.getProperty("faq");
        s.prefix = p.getProperty("prefix");
        s.annwr = p.getProperty("annwr");
        s.mini = p.getProperty("mini");
        s.bs = p.getProperty("bs");
        s.pin = p.getProperty("pin");
        s.lgnocafrs = p.getProperty("lgnocafrs");
        s.alnsa = p.getProperty("alnsa");
        s.customName = p.getProperty("customName");
        // Boolean.parseBoolean accepts only "true" in any letter case, so any other text, such as
        // "yes" or "1", gives false; only an absent key gives the default true.
        s.enabled = Boolean.parseBoolean(p.getProperty("enabled", "true").trim());
        s.lastError = p.getProperty("lastError", "");
        s.connected = Boolean.parseBoolean(p.getProperty("connected", "false").trim());
        s.url = p.getProperty("url");
        s.pushSenderId = p.getProperty("pushSenderId");
        current = s;
    }
}
