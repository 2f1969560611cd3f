package pl.selratec.fakt;

/**
 * Layout ids of the bookmark cells and the section list, from the generated R.
 */
final class Layouts {
   static final int bookmarkItem = R.layout.bookmark_item;
   static final int sectionItem = R.layout.section_item;
}
