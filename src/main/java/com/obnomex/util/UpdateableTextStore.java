/*
 * Keeps named texts in a private SharedPreferences file, each under three keys built from the
 * name: TEXT_ for the body, DATE_ for its timestamp in milliseconds and LANG_ for an optional
 * language. A name with no stored text is first seeded from the asset of the same name with date
 * zero, so getText and both staleness checks read a seeded entry. Callers compare a date, and
 * optionally a language, with isStale or isStaleOrLanguageChanged and write newer content with
 * storeText or storeTextWithLanguage.
 */
package com.obnomex.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

public final class UpdateableTextStore {

    /**
     * Zero-millisecond date stored for seeded text, so any later date counts as newer.
     */
    private static final Date epoch = new Date(0);

    private Context context;
    private SharedPreferences prefs;

    public UpdateableTextStore(Context context)
    {
        this.context = context;
        prefs = this.context.getSharedPreferences("UpdateableTextAssetsStore", Context.MODE_PRIVATE);
    }

    private String readAsset(String name)
    {
        StringBuilder sb = new StringBuilder();

        InputStream is = null;

        try {

            is = context.getAssets().open(name);
            // Each line gets '\n' appended, including the last, so "a\r\nb" comes back as
            // "a\nb\n". A failure at any point returns null rather than partial text.
            BufferedReader in = new BufferedReader(new InputStreamReader(is, "utf-8"));
            String line;
            while ((line=in.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }

        }
        catch (Throwable err) {
            sb = null;
            // Ignore
        }
        finally {
            try {
                is.close();
            } catch (Throwable err2) {
                // Ignore
            }
        }
        return sb != null ? sb.toString() : null;

    }

    public final void loadFromAssets(String name)
    {
        String textKey = "TEXT_"+name;
        String dateKey = "DATE_"+name;
        String langKey = "LANG_"+name;

        String text = readAsset(name);
        SharedPreferences.Editor edit = prefs.edit();
        // Per the SharedPreferences editor, a null text from a failed read is the same as removing
        // the key, so the next lookup tries the asset again.
        edit.putString(textKey, text);
        edit.putLong(dateKey, epoch.getTime());
        // With no stored language, isStaleOrLanguageChanged falls back to the caller's language
        // and reports no change.
        edit.remove(langKey);
        // commit writes synchronously before returning, so reads right after see the new values.
        edit.commit();

    }

    public final void storeText(String name, String text, Date date)
    {
        String textKey = "TEXT_"+name;
        String dateKey = "DATE_"+name;

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(textKey, text);
        // The language key is left as it was.
        edit.putLong(dateKey, date.getTime());
        edit.commit();

    }

    public final void storeTextWithLanguage(String name, String text, Date date, String language)
    {
        String textKey = "TEXT_"+name;
        String dateKey = "DATE_"+name;
        String langKey = "LANG_"+name;

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(textKey, text);
        edit.putLong(dateKey, date.getTime());
        edit.putString(langKey, language);
        edit.commit();

    }

    public final boolean isStale(String name, Date date)
    {
        String textKey = "TEXT_"+name;
        String dateKey = "DATE_"+name;

        if (!prefs.contains(textKey)) {
            loadFromAssets(name);
        }

        Date ondate = new Date(prefs.getLong(dateKey, epoch.getTime()));
        // Strictly later only: a date equal to the stored one, e.g. both 1000 ms, is not stale.
        return date.after(ondate);
    }

    public final boolean isStaleOrLanguageChanged(String name, Date date, String language)
    {
        String textKey = "TEXT_"+name;
        String dateKey = "DATE_"+name;
        String langKey = "LANG_"+name;

        if (!prefs.contains(textKey)) {
            loadFromAssets(name);
        }

        Date ondate = new Date(prefs.getLong(dateKey, epoch.getTime()));
        // The default is the caller's language, so an entry without a language can become stale
        // only by date.
        String olddLang = prefs.getString(langKey, language);

        boolean result = date.after(ondate) || !(olddLang.equals(language));

        return result;
    }

    /**
     * Forgets the stored text, its date and language; the next lookup seeds it from the asset again.
     */
    public final void deleteMessage(String name)
    {
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("TEXT_"+name);
        edit.remove("DATE_"+name);
        edit.remove("LANG_"+name);
        edit.commit();
    }

    public final String getText(String name)
    {
        String textKey = "TEXT_"+name;
        if (!prefs.contains(textKey)) {
            loadFromAssets(name);
        }
        return prefs.getString(textKey, null);
    }
}
