/*
 * Models a group parsed from JSON, with its products, documents, display properties and one level
 * of subgroups, and writes it to a binary stream. parse2 builds a top-level group and calls
 * parseSubgroup for each entry of its groups array. A subgroup shares its parent's properties and
 * products objects and records the parent's id. The lookups scan the documents and products
 * gathered during parsing. writeTo emits the same data in a fixed order and skips the shared parts
 * for subgroups.
 */
package com.obnomex.p4p.cache2;

import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Group implements CacheEntry {

    /**
     * Shared comparators for sorting groups; idComparator and templateDateComparator fall back to
     * nameComparator on ties.
     */
    public static Comparator<Group> nameComparator = new GroupNameComparator();
    public static Comparator<Group> idComparator = new GroupIdComparator();
    public static Comparator<Group> templateDateComparator = new GroupTemplateDateComparator();

    // group name
    protected String name;
    
    /**
     * Either may be null when the JSON lacks it; writeTo then writes a marker string instead.
     */
    protected String shortName, fullName;

    // group id
    protected int id;

    // change status of group image
    protected Date picUpdateDate;

    // date of template
    protected Date avTemplateModifiedDate;

    // template url
    protected String avTemplateZipUrl;

    // group properties
    protected GroupProperties properties;

    // Array with products
    protected Vector<Product> products;

    /**
     * Keys are lowercased product ids, covering both listed products and each document's main
     * product, so lookups ignore case.
     */
    protected HashMap<String, Product> productsByCode;

    protected Vector<Issue> documents;

    /**
     * The document with the latest release date; on ties the first one parsed is kept.
     */
    protected Issue newestDocument;

    // Array with subgroups
    protected Vector<Group> subgroups;

    /**
     * Set only for top-level groups, as an empty object when the key is missing or invalid.
     */
    protected JSONObject languages;

    /**
     * Stays -1 for top-level groups; subgroups hold their parent's id, which getEffectiveId and
     * writeTo rely on.
     */
    protected int parentId = -1;
    
    protected int order = Integer.MAX_VALUE;
    
    /**
     * Only the value 1 counts as end of life; any other number does not.
     */
    protected int eol = 0;
    
    protected Group parent = null;
    
    /**
     * Non-empty sapId values of the parsed products, filled only by parse2.
     */
    protected Set<String> productCodes = new HashSet<String>();
    
    /**
     * Set from the properties flag hide in parse2; subgroups keep false.
     */
    protected boolean hidden = false;

    public final String getName() {
        return name;
    }

    public final int getId() {
        return id;
    }

    public final int getParentId() {
        return parentId;
    }

    /**
     * A subgroup reports its parent's id, a top-level group its own.
     */
    public final int getEffectiveId() {
        return parentId < 0 ? id : parentId;
    }
    
    public final Group getParent() {
        return parent;
    }
    
    /**
     * Only one level of nesting exists, so the parent is already the root.
     */
    public final Group getRoot() {
        return parent != null ? parent : this;
    }

    public final GroupProperties getProperties() {
        return properties;
    }

    public final Vector<Product> getProducts() {
        return products;
    }

    /**
     * Linear, case-insensitive scan; a subgroup searches its parent's list, since the vector is
     * shared.
     */
    public final Product findProduct(String productId) {
        Product p;
        for (int i = 0; i < products.size(); i++) {
            p = products.elementAt(i);
            if (p.getProductId().equalsIgnoreCase(productId)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Returns an exact date match at once; otherwise it returns the earliest document after d, or
     * the latest before d when none follows. With d on day 10 and documents on days 5, 8 and 12 in
     * that order, current moves from 5 (diff -5) to 8 (-2) to 12 (+2), so day 12 wins. A later
     * past document never replaces a future one.
     */
    public final Issue findNearestDocument(Date d) {
        if (documents.isEmpty()) {
            return null;
        }

        Issue current = documents.firstElement();
        long diff = current.getReleaseDate().getTime() - d.getTime();

        for (int i = 0; i < documents.size(); ++i) {
            Issue t = documents.get(i);
            long nd = t.getReleaseDate().getTime() - d.getTime();
            if (diff < 0 && nd > diff) {
                diff = nd;
                current = t;
            } else if (nd > 0 && nd < diff) {
                diff = nd;
                current = t;
            }

            if (t.getReleaseDate().equals(d)) {
                return t;
            }
        }

        return current;
    }

    public final String getAvTemplateZipUrl() {
        return avTemplateZipUrl;
    }

    public final Issue findDocumentById(int id) {
        for (int i = 0; i < documents.size(); ++i) {
            if (documents.get(i).getId() == id) {
                return documents.get(i);
            }
        }

        return null;
    }

    /**
     * A product already linked to an issue returns that issue directly. Otherwise, if this group
     * knows the code, documents are scanned from last to first for one whose default product has
     * the same id ignoring case. The latest-added such document therefore wins.
     */
    public final Issue findDocumentForProduct(Product h) {
        if (h.issue != null) {
            return h.issue;
        }

        final String id = h.getProductId();
        if (productsByCode.containsKey(id.toLowerCase())) {
            Issue doc;
            for (int i = documents.size() - 1; i >= 0; --i) {
                doc = documents.get(i);
                Product main = doc.findDefaultProduct();
                if (main != null && main.getProductId().equalsIgnoreCase(id)) {
                    return doc;
                }
            }
        }

        return null;
    }

    /**
     * Requires an exact Date match down to the millisecond.
     */
    public final Issue findDocumentByDate(Date dt) {
        for (int i = 0; i < documents.size(); i++) {
            if (documents.get(i).getReleaseDate().equals(dt)) {
                return documents.get(i);
            }
        }

        return null;
    }

    public final Vector<Group> getSubgroups() {
        return subgroups;
    }

    public final Vector<Issue> getDocuments() {
        return documents;
    }

    public final Issue getNewestDocument() {
        return newestDocument;
    }

    public final int getOrder() {
        return order;
    }
    
    public final boolean isEndOfLife() {
        return eol == 1;
    }
    
    /**
     * The code is lowercased to match the map's keys, so any case works.
     */
    public final boolean hasProduct(String code) {
        return this.productsByCode.containsKey(code.toLowerCase());
    }

    @SuppressWarnings("unchecked")
    public static Group parse2(JSONObject obj, Catalog cache) throws JSONException {
        final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Group g = new Group();
        g.name = obj.getString("groupName");
        g.id = obj.getInt("groupId");
        g.properties = GroupProperties.parse(obj.getJSONObject("groupProperties"));
        g.hidden = g.properties.getFlag("hide", false);
        JSONArray groupProducts = obj.getJSONArray("products");
        g.products = new Vector<Product>();
        g.productsByCode = new HashMap<String, Product>(groupProducts.length() * 2);

        Product h;
        for (int i = 0; i < groupProducts.length(); ++i) {
            try {
                h = Product.fromJson(groupProducts.getJSONObject(i), g);
                // Products whose ids differ only in case share one map slot, with the later one
                // winning, yet both stay in the products vector.
                g.productsByCode.put(h.getProductId().toLowerCase(), h);
                g.products.add(h);
                if(h.sapId.length() > 0) {
                    g.productCodes.add(h.sapId);
                }
            } catch (JSONException e) {

            }
        }

        Issue doc;
        // Documents are optional here, unlike in parseSubgroup, where their absence throws and
        // ends the subgroup loop.
        JSONArray groupDocuments = obj.optJSONArray("documents");
        g.documents = new Vector<Issue>();

        if (groupDocuments != null) {
            for (int i = 0; i < groupDocuments.length(); ++i) {
                try {
                    doc = Issue.fromJson(groupDocuments.getJSONObject(i), g, cache);

                    if (g.newestDocument == null) {
                        g.newestDocument = doc;
                    } else {
                        if (doc.getReleaseDate().after(g.newestDocument.getReleaseDate())) {
                            g.newestDocument = doc;
                        }
                    }

                    g.documents.add(doc);

                    if (doc.getMainProduct() != null) {
                        // A document's main product is indexed too, replacing a listed product
                        // with the same lowercased id.
                        g.productsByCode.put(doc.getMainProduct().getProductId().toLowerCase(), doc.getMainProduct());
                    }

                } catch (JSONException e) {
                    // parser error ignore
                }
            }
        }

        g.order = obj.optInt("order", Integer.MAX_VALUE);

        try {
            // Any failure here, not only JSONException, leaves an empty languages object.
            g.languages = obj.getJSONObject("languages");
        } catch (Throwable t) {
            g.languages = new JSONObject();
        }
        
        g.shortName = obj.optString("shortname", null);
        g.fullName = obj.optString("fullname", null);
        g.eol = obj.optInt("eol", 0);

        try {
            // A missing key leads to parsing an empty string, which throws ParseException and
            // falls back to the epoch.
            final String groupPicUpdate = obj.has("groupPicUpdate") ? obj.getString("groupPicUpdate") : "";
            g.picUpdateDate = df.parse(groupPicUpdate);
        } catch (Exception e) {
            g.picUpdateDate = new Date(0);
        }
        try {
            // optString gives an empty string for a missing key, so this falls back to the epoch
            // in the same way.
            final String avTemplateZipModified = obj.optString("avTemplateZipModified");
            g.avTemplateModifiedDate = df.parse(avTemplateZipModified);
        } catch (Exception e) {
            g.avTemplateModifiedDate = new Date(0);
        }

        g.avTemplateZipUrl = obj.optString("avTemplateZipUrl");

        try {
            // Without a groups array, subgroups stays null, which Catalog.parse checks for. A
            // subgroup that throws ends the loop but keeps those already added.
            JSONArray subgroups = obj.getJSONArray("groups");
            g.subgroups = new Vector<Group>();
            Group subgroup;
            for (int i = 0; i < subgroups.length(); ++i) {
                subgroup = parseSubgroup(subgroups.getJSONObject(i), g, cache);
                g.subgroups.add(subgroup);
            }
        } catch (JSONException e) {
            // no (valid) subgroups
        }

        return g;
    }

    /**
     * Builds a one-level child that reuses the parent's properties and products objects, so
     * changes through either affect both. Only name, id, documents, order, names, eol and picture
     * date are read; languages, the avTemplate fields, the product index and subgroups stay null.
     */
    private static Group parseSubgroup(JSONObject sg, Group parent, Catalog cache) throws JSONException {
        Group subg = new Group();
        subg.parent = parent;
        subg.name = sg.getString("groupName");
        subg.id = sg.getInt("groupId");

        subg.properties = parent.properties;
        subg.parentId = parent.id;
        subg.products = parent.products;

        // Required here; its absence throws out to parse2, which then stops reading further
        // subgroups.
        JSONArray sgdocs = sg.getJSONArray("documents");
        subg.documents = new Vector<Issue>();
        Issue doc;
        for (int i = 0; i < sgdocs.length(); ++i) {
            try {
                doc = Issue.fromJson(sgdocs.getJSONObject(i), subg, cache);
                if (subg.newestDocument == null) {
                    subg.newestDocument = doc;
                } else {
                    if (doc.getReleaseDate().after(subg.newestDocument.getReleaseDate())) {
                        subg.newestDocument = doc;
                    }
                }
                subg.documents.add(doc);
            } catch (JSONException e) {
            }
        }
        
        subg.order = sg.optInt("order", Integer.MAX_VALUE);
        
        subg.shortName = sg.optString("shortname", null);
        subg.fullName = sg.optString("fullname", null);
        subg.eol = sg.optInt("eol", 0);
        
        try {
            final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final String groupPicUpdate = sg.has("groupPicUpdate") ? sg.getString("groupPicUpdate") : "";
            subg.picUpdateDate = df.parse(groupPicUpdate);
        } catch (Exception e) {
            subg.picUpdateDate = new Date(0);
        }
        
        return subg;
    }

    @Override
    public void writeTo(DataOutput output) throws IOException {
        // Fields follow a fixed order that any reader must mirror. Null strings are written as a
        // marker, a null template date as Long.MIN_VALUE and a missing newest document as -1.
        final int serverVersion = 2;
        output.writeInt(serverVersion);
        output.writeUTF(name);
        output.writeUTF(shortName == null ? "nUlL" : shortName);
        output.writeUTF(fullName == null ? "nUlL" : fullName);
        output.writeInt(id);
        output.writeInt(parentId);
        output.writeInt(order);
        output.writeLong(picUpdateDate.getTime());
        output.writeInt(newestDocument == null ? -1 : newestDocument.getId());
        output.writeInt(eol);
        output.writeLong(avTemplateModifiedDate == null ? Long.MIN_VALUE : avTemplateModifiedDate.getTime());
        output.writeUTF(avTemplateZipUrl == null ? "nUlL" : avTemplateZipUrl);

        int count;
        int j;

        count = this.documents.size();
        output.writeInt(count);

        for (j = 0; j < count; ++j) {
            // Each document writes its full record; the group itself stores only the newest
            // document's id.
            this.documents.get(j).writeTo(output);
        }

        if (this.parentId < 0) { /*
                                  * don't serialize the following members for subgroups ( they point to one level up, so they
                                  * are just duplicates )
                                  */
            output.writeUTF(this.properties.toJsonString());

            count = this.products.size();
            output.writeInt(count);
            for (j = 0; j < count; ++j) {
                this.products.get(j).writeTo(output);
            }

            // -1 marks a group without a subgroups array, distinct from 0 for an empty one; the
            // loop then writes nothing.
            count = this.subgroups == null ? -1 : this.subgroups.size();
            output.writeInt(count);
            for (j = 0; j < count; ++j) {
                this.subgroups.get(j).writeTo(output);
            }
        }
    }

}
