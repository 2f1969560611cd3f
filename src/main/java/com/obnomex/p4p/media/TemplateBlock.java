/*
 * Describes one {{key}} placeholder found in an article template.
 */
package com.obnomex.p4p.media;

import java.util.regex.Matcher;

final class TemplateBlock {
    final ArticleTemplate owner;
    
    String jsonKey;
    String placeholder;
    String blockRegex;
    
    TemplateBlock(final ArticleTemplate owner, final Matcher matcher) {
        this.owner = owner;
        this.placeholder = matcher.toMatchResult().group();
        // Strips the braces: {{headline}} gives jsonKey headline and blockRegex \{\{headline\}\},
        // a regex matching the placeholder literally.
        this.jsonKey = this.placeholder.substring(2, this.placeholder.length()-2);
        this.blockRegex = String.format("\\{\\{%1$s\\}\\}", jsonKey);
    }
    
    @Override
    public final String toString() {
        return "Block [jsonKey=" + jsonKey + ", htmlKey=" + placeholder + ", htmlBlockRegex=" + blockRegex + "]";
    }
}
