package com.talmezo.renta;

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
                    ret = ret.replaceAll("\\b" + cc.get().toLowerCase() + "\\b", cc.get());
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }
}
