/*
 * Looks up a string resource through the app context and trims it. It then rewrites whole-word
 * lowercase copies of the stored currency symbol into the symbol's stored case, ignoring any regex
 * error. Without a context it returns a placeholder that shows the resource id.
 */
package com.talmezo.renta;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class S {
    public static String g(int res, Object... formatArgs) {
        if (Utils.getContext() == null) {
            return "Context==null (" + res + ")";
        }
        String ret = Utils.getContext().getString(res, formatArgs).trim();
        {
            SP.SPStr cc = SP.currencySymb;
            if (!cc.isEmpty()) {
                try {
                    ret = ret.replaceAll("\\b" + Pattern.quote(cc.get().toLowerCase()) + "\\b", Matcher.quoteReplacement(cc.get()));
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }
}
