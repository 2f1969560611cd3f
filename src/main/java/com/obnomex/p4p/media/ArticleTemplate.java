/*
 * Loads an HTML template from a directory, finds its {{key}} placeholders once, and renders
 * ArticleData into a WebView. Each article becomes an ArticlePage cached by the article's key, so
 * repeat renders only reapply the font size; fontSizeIndex is shared with those pages and tracks
 * the last size used.
 */
package com.obnomex.p4p.media;

import android.util.Log;
import android.webkit.WebView;

import com.obnomex.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ArticleTemplate {
    
    private static final String TAG = ArticleTemplate.class.getSimpleName();
    
    protected String[] fontSizes;
    protected int fontSizeIndex = 0;
    
    protected File baseDir;
    protected File indexFile;
    protected File imageDir;
    protected String templateHtml;
    protected List<TemplateBlock> blocks;
    protected String imageTemplate;
    
    protected HashMap<Object, ArticlePage> renderCache = new HashMap<Object, ArticlePage>();
    protected Pattern blockPattern = null;
    
    public ArticleTemplate(final File dir, final File images, final String[] fontSizes, final int fontSize) {
        baseDir = dir;
        indexFile = new File(baseDir, "index.html");
        
        // Falls back to template.html when the directory has no index.html.
        if (!indexFile.exists()) {
            indexFile = new File(baseDir, "template.html");
        }
        
        imageDir = images;
        this.fontSizes = fontSizes;
        fontSizeIndex = fontSize;
        
        templateHtml = FileUtils.readFile(indexFile);
        blocks = findBlocks(templateHtml);
        // The doubled %% are String.format escapes, giving width: 100% once formatted.
        imageTemplate = "<img style=\"width: 100%%;max-height: 100%%\" src=\"%1$s\"/>";
    }

    private List<TemplateBlock> findBlocks(final String html) {
        if (blockPattern == null) {
            // Matches {{ ... }} with no angle or curly braces inside, so {{headline}} is one
            // block; a placeholder that appears twice yields two blocks.
            blockPattern = Pattern.compile("\\{\\{[^<>{}]*\\}\\}");
        }
        final Matcher matcher = blockPattern.matcher(html);
        final ArrayList<TemplateBlock> list = new ArrayList<TemplateBlock>();
        
        while (matcher.find()) {
            list.add(new TemplateBlock(this, matcher));
        }
        return list;
    }
    
    public final ArticlePage renderToWebView(final ArticleData article, final WebView webView, final int fontSizeId) {
        ArticlePage page;
        
        try {
            page = renderCache.get(article.getKey());
            
            if (page == null) {
                // Pages are built once per key and are not removed from the cache anywhere in this
                // class.
                renderCache.put(article.getKey(), page = new ArticlePage(this, article));
            }
            page.setFontSize(fontSizeId);
            // The base URL is the template directory with a trailing slash, so relative links in
            // the template resolve against it.
            webView.loadDataWithBaseURL("file://" + baseDir.getAbsolutePath() + "/", page.renderedHtml, "text/html", "utf-8", null);
        } catch (final Throwable th) {
            Log.d(TAG, "loadToWebView ERROR", th);
            // Any failure, including a font index outside fontSizes, is logged and reported as a
            // null page.
            page = null;
        }
        return page;
    }
    
    
}
