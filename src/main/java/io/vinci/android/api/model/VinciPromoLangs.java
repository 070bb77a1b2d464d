package io.vinci.android.api.model;

import android.text.TextUtils;

/**
 * The promo's texts in the user's language: a label and a button for each of its three pages.
 */
public class VinciPromoLangs {

    private String btn1, btn2, btn3, label1, label2, label3;

    public String getBtn1() {
        return btn1;
    }

    public String getBtn2() {
        return btn2;
    }

    public String getBtn3() {
        return btn3;
    }

    public String getLabel1() {
        return label1;
    }

    public String getLabel2() {
        return label2;
    }

    public String getLabel3() {
        return label3;
    }

    /**
     * Valid when every page has its label and its button text.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(btn1) && !TextUtils.isEmpty(btn2) && !TextUtils.isEmpty(btn3)
                && !TextUtils.isEmpty(label1) && !TextUtils.isEmpty(label2) && !TextUtils.isEmpty(label3);
    }
}
