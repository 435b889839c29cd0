// Stand-in for NewPipe Extractor's ContentCountry.
package org.schabi.newpipe.extractor.localization;

/** The country whose content is asked for. */
public final class ContentCountry {
    private final String countryCode;

    public ContentCountry(String countryCode) { this.countryCode = countryCode == null ? "" : countryCode; }

    public String getCountryCode() { return countryCode; }
}
