package com.obnomex.p4p.cache2;

/**
 * The list URLs of one country, from the main JSON's "countryPdfPlaceJSON" block.
 */
public final class CountryPdfPlaces {

    private final AppConfig owner;

    String pubPdfPlacesJSONZIP;
    String advertisementsJSON;
    String pubPdfPlacesJSON;
    String categoriesJSON;

    CountryPdfPlaces(AppConfig owner) {
        this.owner = owner;
    }

    /**
     * The plain (not zipped) places JSON, parsed by Catalog.
     */
    public final String getPlacesUrl() {
        return pubPdfPlacesJSON;
    }

    /**
     * The categories JSON, parsed by EntitlementList.
     */
    public final String getPricesUrl() {
        return categoriesJSON;
    }

    /**
     * The advertisements JSON, parsed by PdfLinkList.
     */
    public final String getMediaUrl() {
        return advertisementsJSON;
    }
}
