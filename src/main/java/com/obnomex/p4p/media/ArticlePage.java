/*
 * Fills an ArticleTemplate's HTML with one article's values and keeps a copy with a font-size
 * style appended. The constructor substitutes each placeholder into baseHtml, then setFontSize
 * builds renderedHtml from it; later size changes rebuild only renderedHtml and record the size on
 * the owner.
 */
package com.obnomex.p4p.media;

import java.io.File;

public final class ArticlePage {
    protected String baseHtml;
    protected String renderedHtml;
    final ArticleTemplate owner;
    protected int sizeIndex;

    protected ArticlePage(final ArticleTemplate owner, final ArticleData data) {
        this.owner = owner;
        sizeIndex = -1;
        baseHtml = this.owner.templateHtml;
        
        for(int i=0; i<this.owner.blocks.size(); i++) {
            final TemplateBlock block = this.owner.blocks.get(i);
            final String value = data.getValue(block.jsonKey);
            
            if (block.placeholder.equals("{{image}}")) {
                if (value == null) {
                    // A missing image removes the whole img tag whose src is {{image}}, plus any
                    // content up to a closing </img>.
                    baseHtml = this.baseHtml.replaceAll("<img[^<>]*src=\"\\{\\{image\\}\\}\"[^<>]*>(.*</img>)?", "");
                } else if (value.startsWith("http://") || value.startsWith("https://") || (value.startsWith("data:image"))) {
                    // Remote URLs and data URIs are used as given; other values are file names
                    // under the template's image directory.
                    baseHtml = this.baseHtml.replace(block.placeholder, value);
                } else {
                    final File imageFile = new File(this.owner.imageDir, value);
                    
                    if (imageFile.exists()) {
                        final String imageUrl = "file://" + imageFile.getAbsolutePath();
                        
                        baseHtml = this.baseHtml.replace(block.placeholder, imageUrl);
                    } else {
                        baseHtml = this.baseHtml.replaceAll("<img[^<>]*src=\"\\{\\{image\\}\\}\"[^<>]*>(.*</img>)?", "");
                    }
                }
            } else {
                if (value == null) {
                    // blockRegex deletes just the placeholder text, leaving its surrounding
                    // markup.
                    baseHtml = this.baseHtml.replaceAll(block.blockRegex, "");
                } else {
                    baseHtml = this.baseHtml.replace(block.placeholder, value);
                }
            }
        }
        setFontSize(this.owner.fontSizeIndex);
    }
    
    public final void setFontSize(final int fontSizeId) {
        // Rebuilds only when the size changed or nothing was rendered yet; fontSizeId must be a
        // valid index into owner.fontSizes.
        if ((sizeIndex != fontSizeId) || (renderedHtml == null)) {
            // The style is inserted before every </html>; HTML without that tag gets no size rule.
            renderedHtml = baseHtml.replace("</html>", String.format("<style type='text/css'>body { font-size:%1$s; }</style></html>", owner.fontSizes[fontSizeId]));
            sizeIndex = fontSizeId;
            // Recording the size on the owner makes pages created later start at it.
            owner.fontSizeIndex = fontSizeId;
        }
    }
}
