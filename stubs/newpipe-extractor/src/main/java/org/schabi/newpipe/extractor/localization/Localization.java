// Stand-in for NewPipe Extractor's Localization.
package org.schabi.newpipe.extractor.localization;

/** A content language, with an optional country. */
public final class Localization {
    private final String languageCode;
    private final String countryCode;

    public Localization(String languageCode, String countryCode) {
        this.languageCode = languageCode == null ? "" : languageCode;
        this.countryCode = countryCode == null ? "" : countryCode;
    }

    public String getLanguageCode() { return languageCode; }
    public String getCountryCode() { return countryCode; }
}
