/*
 * Gson model of a promotion with a language block, an options block, and once and type strings.
 */
package io.vinci.android.api.model;

public class VinciPromo {

    private VinciPromoLangs langs;
    private String once, type;
    private VinciPromoOpts opts;

    public VinciPromoLangs getLangs() {
        return langs;
    }

    public String getOnce() {
        return once;
    }

    public VinciPromoOpts getOpts() {
        return opts;
    }

    public String getType() {
        return type;
    }

    /**
     * Valid only when both langs and opts are present and each reports itself valid; once and type
     * are not checked.
     */
    public boolean isValid() {
        if (langs == null)
            return false;
        if (opts == null)
            return false;
        return langs.isValid() && opts.isValid();
    }

    public void setLangs(VinciPromoLangs langs) {
        this.langs = langs;
    }

    public void setOnce(String once) {
        this.once = once;
    }

    public void setOpts(VinciPromoOpts opts) {
        this.opts = opts;
    }

    public void setType(String type) {
        this.type = type;
    }
}
