/*
 * Holds a result, link and version that are set from strings.
 */
package com.evdazo.blocmanagernetsms.models;

public class UpdateResponse {
    private String result;
    private String link;
    private float  version;

    public String getResult() {
        return result != null ? result: "";
    }

    public void setResult(String result) {
        this.result = result;
    }

    public float getVersion() {
        return version;
    }

    /**
     * Float.parseFloat throws NumberFormatException on text it cannot parse; null gives 0.
     */
    public void setVersion(String version) {
        if (version != null) {
            this.version = Float.parseFloat(version);
        }
        else {
            this.version = 0;
        }
    }

    public String getLink() {
        return link != null ? "https://" + link: "";
    }

    public void setLink(String link) {
        this.link = link;
    }
}
