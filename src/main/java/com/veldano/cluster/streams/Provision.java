package com.veldano.cluster.streams;

/**
 * A provisioned stream variant: the variants of one stream share a GUID and differ in quality level (0 = no variants).
 */
public class Provision {

    private final String guid;

    private final int qualityLevel;

    public Provision(String guid, int qualityLevel) {
        this.guid = guid;
        this.qualityLevel = qualityLevel;
    }

    public String getGuid() {
        return guid;
    }

    public int getQualityLevel() {
        return qualityLevel;
    }

    @Override
    public String toString() {
        return "Provision [guid=" + guid + ", qualityLevel=" + qualityLevel + "]";
    }

}
