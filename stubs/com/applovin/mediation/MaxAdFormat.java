// Plain stand-in for the ad SDK (no network, no real ads): only what the app's ad-service code calls.
package com.applovin.mediation;

public class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER");
    public static final MaxAdFormat LEADER = new MaxAdFormat("LEADER");
    public static final MaxAdFormat MREC = new MaxAdFormat("MREC");
    public static final MaxAdFormat NATIVE = new MaxAdFormat("NATIVE");

    private final String label;

    private MaxAdFormat(String label) {
        this.label = label;
    }

    /** The format with this label, in any case, or null for none. */
    public static MaxAdFormat formatFromString(String format) {
        for (MaxAdFormat adFormat : new MaxAdFormat[]{BANNER, LEADER, MREC, NATIVE}) {
            if (adFormat.label.equalsIgnoreCase(format)) {
                return adFormat;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return label;
    }
}
