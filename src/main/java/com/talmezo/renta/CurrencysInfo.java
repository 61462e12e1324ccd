/*
 * Builds and serves a process-wide catalogue of currencies keyed by ISO code, each entry holding a
 * display name and a symbol. update() fills it first from an embedded list and then from the
 * currency of every locale the runtime reports. Locale data replaces list entries with the same
 * code, while the list's symbols fill in where the platform only knows the code.
 * getCurrencysCode() returns the codes in descending order of each entry's text form, and
 * getCurrencyCode2AtStart() lazily parses a second embedded table that maps codes and symbols to a
 * flag. All state lives in static maps, so the catalogue stays empty until update() has run.
 */
package com.talmezo.renta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

abstract class CurrencysInfo {
    /**
     * Code to CurrencyInfo; getCurrencysInfo() hands out this live map itself, so callers see
     * later updates.
     */
    private static final Map _currencysInfo = new HashMap();
    /**
     * Code to symbol taken only from the embedded list; the Currency-based CurrencyInfo
     * constructor reads it, so it must be filled before any locale currency is wrapped.
     */
    private static final Map _coinCode2Symb = new HashMap();
    /**
     * Records are separated by ';' and must split on ',' into exactly three non-blank parts (code,
     * display name, symbol), otherwise _update() drops the record.
     */
    static String _static_coins_info = "EUR,Euro,\u20ac;USD,United States Dollar,$;GBP,British Pound,\u00a3;CZK,Czech Koruna,K\u010d;TRY,Turkish Lira,\u20ba;AED,Emirati Dirham,\u062f.\u0625;AFN,Afghanistan Afghani,\u060b;ARS,Argentine Peso,$;AUD,Australian Dollar,$;BBD,Barbados Dollar,$;BDT,Bangladeshi Taka, Tk;BGN,Bulgarian Lev,\u043b\u0432;BHD,Bahraini Dinar,BD;BMD,Bermuda Dollar,$;BND,Brunei Darussalam Dollar,$;BOB,Bolivia Bol\u00edviano,$b;BRL,Brazil Real,R$;BTN,Bhutanese Ngultrum,Nu.;BZD,Belize Dollar,BZ$;CAD,Canada Dollar,$;CHF,Switzerland Franc,CHF;CLP,Chile Peso,$;CNY,China Yuan Renminbi,\u00a5;COP,Colombia Peso,$;CRC,Costa Rica Colon,\u20a1;DKK,Denmark Krone,kr;DOP,Dominican Republic Peso,RD$;EGP,Egypt Pound,\u00a3;ETB,Ethiopian Birr,Br;GEL,Georgian Lari,\u20be;GHS,Ghana Cedi,\u00a2;GMD,Gambian dalasi,D;GYD,Guyana Dollar,$;HKD,Hong Kong Dollar,$;HRK,Croatia Kuna,kn;HUF,Hungary Forint,Ft;IDR,Indonesia Rupiah,Rp;ILS,Israel Shekel,\u20aa;INR,India Rupee,0;ISK,Iceland Krona,kr;JMD,Jamaica Dollar,J$;JPY,Japanese Yen,\u00a5;KES,Kenyan Shilling,KSh;KRW,Korea (South) Won,\u20a9;KWD,#N/A,#N/A;KYD,Cayman Islands Dollar,$;KZT,Kazakhstan Tenge,\u043b\u0432;LAK,Laos Kip,\u20ad;LKR,Sri Lanka Rupee,\u20a8;LRD,Liberia Dollar,$;LTL,Lithuanian Litas,Lt;MAD,Moroccan Dirham,MAD;MDL,Moldovan Leu,MDL;MKD,Macedonia Denar,\u0434\u0435\u043d;MNT,Mongolia Tughrik,\u20ae;MUR,Mauritius Rupee,\u20a8;MWK,Malawian Kwacha,MK;MXN,Mexico Peso,$;MYR,Malaysia Ringgit,RM;MZN,Mozambique Metical,MT;NAD,Namibia Dollar,$;NGN,Nigeria Naira,\u20a6;NIO,Nicaragua Cordoba,C$;NOK,Norway Krone,kr;NPR,Nepal Rupee,\u20a8;NZD,New Zealand Dollar,$;OMR,Oman Rial,\ufdfc;PEN,Peru Sol,S/.;PGK,Papua New Guinean Kina,K;PHP,Philippines Peso,\u20b1;PKR,Pakistan Rupee,\u20a8;PLN,Poland Zloty,z\u0142;PYG,Paraguay Guarani,Gs;QAR,Qatar Riyal,\ufdfc;RON,Romania Leu,lei;RSD,Serbia Dinar,\u0414\u0438\u043d.;RUB,Russia Ruble,\u20bd;SAR,Saudi Arabia Riyal,\ufdfc;SEK,Sweden Krona,kr;SGD,Singapore Dollar,$;SOS,Somalia Shilling,S;SRD,Suriname Dollar,$;THB,Thailand Baht,\u0e3f;TTD,Trinidad and Tobago Dollar,TT$;TWD,Taiwan New Dollar,NT$;TZS,Tanzanian Shilling,TSh;UAH,Ukraine Hryvnia,\u20b4;UGX,Ugandan Shilling,USh;UYU,Uruguay Peso,$U;VEF,Venezuela Bol\u00edvar,Bs;VND,Viet Nam Dong,\u20ab;YER,Yemen Rial,\ufdfc;ZAR,South Africa Rand,R;";
    /**
     * Comma-separated key=value pairs whose keys mix currency codes and symbols; only the trimmed
     * literal true becomes Boolean true, any other value becomes false.
     */
    static String _scurrencySymbolAtStartTxt = "\u20ae=true,GNF=false,AOA=false,BOB=true,PYG=true,ZMW=true,ILS=true,NAD=true,TND=false,USD=true,KYD=true,RSD=false,CNY=true,\u20a8=true,ISK=false,IRR=true,$b=true,Br=true,Gs=true,BYR=false,STD=false,\u062f.\u0625=true,SAR=true,DJF=true,MMK=true,TTD=true,C$=true,PGK=true,KES=true,BIF=false,KWD=true,PAB=true,\u060b=true,TT$=true,JPY=true,KHR=true,SHP=true,Ft=false,LYD=true,\u20a1=true,CDF=false,XCD=true,UGX=false,UZS=true,\u20a9=true,ALL=false,GMD=true,GTQ=true,BSD=true,FKP=true,KRW=true,CHF=false,\u043b\u0432=false,CAD=true,TWD=true,YER=true,IQD=true,HRK=false,PLN=false,JMD=true,AUD=true,INR=true,ETB=true,MZN=false,XOF=false,LRD=true,$=true,SGD=true,SSP=true,K\u010d=false,HTG=false,JOD=true,KPW=true,$U=true,NZD=true,PEN=true,CZK=false,LAK=true,LKR=true,AWG=true,0=true,J$=true,BHD=true,NPR=true,NOK=false,R$=true,MK=true,MXN=true,CLP=true,kn=false,lei=false,SEK=false,\u20ba=true,VND=true,MYR=true,AZN=true,SZL=true,BAM=false,MUR=false,AFN=true,ERN=true,GBP=true,RM=true,MAD=false,#N/A=true,kr=false,K=true,KSh=true,XAF=true,MNT=true,SOS=true,RWF=true,AMD=true,CVE=false,BDT=false,MDL=false,\u20aa=true,TZS=true,Nu.=true,UYU=true,USh=false,EUR=false,QAR=true,MRO=true,ANG=true,PKR=true,VUV=false,\u20ac=false,RUB=true,BRL=true,MT=false,LBP=true,BND=true,OMR=true,MKD=true,EGP=true,NGN=true,TSh=true,D=true,FJD=true,\ufdfc=true,z\u0142=false,DKK=false,RD$=true,\u20b4=false,BZD=true,\u00a2=true,GYD=true,KMF=true,SCR=true,HNL=true,RON=false,\u0e3f=true,\u0414\u0438\u043d.=false,BTN=true,KGS=false,\u20a6=true,SYP=true,\u00a5=true,\u20bd=true,Rp=true,BD=true,S/.=true,IDR=true,BBD=true,DZD=false,SDG=true,\u20b1=true,SRD=true,R=true,WST=true,XPF=false,GEL=true,S=true,KZT=false,MWK=true,Bs=true,MGA=true,GHS=true,\u00a3=true,\u20ad=true,CRC=true,THB=true,\u0434\u0435\u043d=true,DOP=true,\u20be=true,BMD=true,NIO=true,GIP=true,SBD=true,ARS=true,BGN=false,CUP=true,NT$=true,MOP=true,PHP=true,BZ$=true,COP=true,UAH=false,HUF=false,ZAR=true,BWP=true,TRY=true,Tk=false,TOP=true,HKD=true,SLL=true,\u20ab=true,VEF=true,AED=true";
    static Map _currencyCode2AtStart
            = new HashMap();

    public static Map getCurrencysInfo() {
        return _currencysInfo;
    }

    public static Vector getCurrencysCode() {
        Vector ret;
        ret =  new Vector(_currencysInfo.keySet());
        // Compares the full toString() of each entry with the operands swapped, so the order is
        // descending: "USD , ..." comes before "EUR , ...". Every key finds a value because the
        // keys come from the same map.
        Collections.sort(ret, new Comparator<String>() {
            @Override
            public int compare(String code1, String code2) {
                CurrencyInfo i1, i2;
                i1 = (CurrencyInfo) _currencysInfo.get(code1);
                i2 = (CurrencyInfo) _currencysInfo.get(code2);
                return i2.toString().compareTo(i1.toString());
            }
        });
        return ret;
    }

    private static void _log(String txt) {
        Utils.logv("CurrencysInfo", "" + txt);
    }

    /**
     * Failures are only logged, so the catalogue can be left partly filled and callers get no
     * error signal.
     */
    public static void update() {
        try {
            _update();
        } catch (Exception ex) {
            _log(Utils.Exp2Str(1099, ex));
            ex.printStackTrace();
        }
    }

    public static Map getCurrencyCode2AtStart() {
        // Parses only while the cache is empty; entries that do not split into exactly two parts
        // on '=' are skipped. For example, "USD=true" stores USD -> true.
        if (_currencyCode2AtStart.size() == 0) {
            String[] pairs = _scurrencySymbolAtStartTxt.trim().split(",");
            for (String row : pairs) {
                String[] keyVal = row.split("=");
                if (keyVal.length == 2) {
                    _currencyCode2AtStart.put(keyVal[0].trim(), keyVal[1].trim().equals("true"));
                }
            }
        }
        return _currencyCode2AtStart;
    }

    private static void _update() {

        {
            // The embedded list is loaded first so _coinCode2Symb is ready before the locale loop
            // builds CurrencyInfo objects that fall back on it; the containsKey check keeps
            // existing entries on repeated calls.
            String[] coins = _static_coins_info.split(";");
            for (String coin : coins) {
                String[] fields = coin.split(",");
                if (fields.length != 3) continue;
                String code = fields[0].trim(), display_name=fields[1].trim(), sym=fields[2].trim();
                if (display_name.length() == 0 || sym.length() == 0 || code.length() == 0)
                    continue;
                _coinCode2Symb.put(code, sym);
                if (!_currencysInfo.containsKey(code))
                    _currencysInfo.put(code, new CurrencyInfo(display_name, sym, code));
            }
        }

        // Unlike the block above, this loop overwrites by code, so the platform's name and symbol
        // replace those from the embedded list; locales sharing a currency just rewrite the same
        // key.
        Locale[] locales = Locale.getAvailableLocales();

        for (Locale locale : locales) {


            // Currency.getInstance throws for a locale without a supported country and can return
            // null for a country without a currency, which then fails on getCurrencyCode(); both
            // cases are caught and logged, and that locale is skipped.
            try {
                Currency currency = Currency.getInstance(locale);
                String currencyCode = (currency.getCurrencyCode());
                _currencysInfo.put(currencyCode, new CurrencyInfo(currency));

            } catch (Exception ex) {
                _log(Utils.Exp2Str(-1100, ex));

            }
        }

    }



    /**
     * One currency's name, symbol and code; its toString() is the sort key used by
     * getCurrencysCode().
     */
    public static class CurrencyInfo {
        final String _displayName;
        final String _symb;
        final String _code;
        final String SEP = " , ";

        public CurrencyInfo(String display_name, String sym, String code) {
            _displayName = display_name;
            _symb = sym;
            _code = code;
        }

        public CurrencyInfo(Currency currency) {
            String code = (currency.getCurrencyCode());
            String curSymbol = (currency.getSymbol());
            // When the platform has no distinct symbol it returns the code; the embedded list's
            // symbol is used then if one exists, otherwise the code stays as the symbol.
            if (code.equals(curSymbol)) {
                if (_coinCode2Symb.containsKey(code))
                    curSymbol = (String) _coinCode2Symb.get(code);
            }
            // A null display name falls back to the code so toString() never prints null.
            if(null!=currency.getDisplayName())_displayName = currency.getDisplayName();
            else  _displayName=code;
            _symb = curSymbol;
            _code = code;
        }


        String getDisplayName() {
            return _displayName;
        }

        public String getSymb() {
            return _symb;
        }

        public String getCode() {
            return _code;
        }

        @Override
        public String toString() {
            String ret;
            // For example, code USD, name United States Dollar and symbol $ give "USD , United
            // States Dollar , $"; when the symbol equals the code, as for CHF in the embedded
            // list, the last part is left off.
            ret = "" + getCode() + SEP + getDisplayName();
            if (!getSymb().equals(getCode()))
                ret += SEP + getSymb();
            return ret;
        }

        /**
         * Symbol first, then the code unless it equals the symbol, e.g. [$, USD] or just [CHF].
         */
        public List getOpts(){
            List ret = new ArrayList();
            ret.add(getSymb());
            if(!ret.contains(getCode()))
                ret.add(getCode());
            return  ret;
        }
    }

}
