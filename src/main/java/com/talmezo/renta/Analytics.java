/*
 * Collects analytics events as string maps, gated by a persisted counter that each prepared event
 * advances until it reaches Config.MAX_SEND_ANALYTICS. Every send overload ends in send(cat, Map,
 * delay). That method stamps the counter, sorts the keys, splits long values across numbered keys
 * and groups the entries into blocks. It then hands the blocks to a saved thread that waits for
 * the delay and, when there are several blocks, tags each one with a category. Helpers add
 * once-per-process sends, a one-time start event and a string wrapper usable as a category.
 */
package com.talmezo.renta;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public abstract class Analytics {
    /**
     * Holds the keys already sent in this process, so each key is sent at most once until the
     * process restarts.
     */
    static Set onlyOnce = new HashSet();
    public static void sendOnce(Category cat, String onlyOnceStr, Params prms) {
        if (!Enabled())
            return;
        _log("sendOnce");
        // The key joins the category name and the string, so Alarm with "x" gives "Alarmx".
        String key = cat+onlyOnceStr;
        if (onlyOnce.contains(key)  )
            return;
        onlyOnce.add(key);
        send(cat, prms);
    }

    public enum Category {InstallFirstOpt, Menu, MainMenu, TabSelected, TabSelected0, SettingBtnText, SettingBtnBtn, SettingBtnCB, GenEditBtn, SingleChoiceDialog, Alert, Edit, Usage, Dialog, ConnectTenants, ChkPro,SaveFile, Warn ,Subscribetion, onBackPressed, ExceptionLog, GenParam, Run, DialogClick, Shortcuts, Alarm, ProDialog, }
    static Context _cntx=null;

    private static void _log(String s) {
        Utils.logv("Analytics", s);
    }

    public static void onCreate(Context cntx, Category categoryCreate) {
        _log("init");
        if (!Enabled())
            return;

        // Only the first call in a process stores the context and sends the "Start" action; later
        // calls do nothing.
        if (_cntx != null )
            return;
        _cntx = cntx;
        send(categoryCreate, "Start");
    }

    public static void onStart(MainActivity m) {
        _log("onStart");
        try {
            // The result is discarded, so this call only reads the counter.
            Enabled();
        } catch (Exception e) {
            _log(Utils.Exp2Str(1232, e));
        }
    }

    public static void onStop(MainActivity m) {
        _log("onStop");
        Enabled();
    }

    public static void send(Object cat, String act) {
        if (!Enabled())
            return;
        _log("send "+cat+","+act);
        try {
            // A null or empty action sends nothing.
            if (act != null && !act.isEmpty()) {
                Map partMap = new HashMap();
                partMap.put("Action", act);
                send(cat, partMap);
            }
        } catch (Exception e) {
            _log(Utils.Exp2Str(1002, e));
        }
    }

    public static boolean Enabled() {
        // A cap of 0 or less turns analytics off entirely. Otherwise analytics stays on until the
        // persisted counter reaches the cap.
        return (Config.MAX_SEND_ANALYTICS > 0 && SP.send_analytics_cnt.get() < Config.MAX_SEND_ANALYTICS);
    }

    static class Params {
        long delay = 0;

        public Params() {
        }

        public Params(long d) {
            delay = d;
        }

        public Params set(String s, Object v) {
            // Null values are skipped, and other values are stored as their string form.
            if (v != null)
                _params.put(s, "" + v);
            return (this);
        }

        public Params set(Map params) {
            if (params != null)
                _params.putAll(params);
            return (this);
        }

        Map _params = new HashMap();
    }

    public static void send(Object cat, final Params params) {
        if (!Enabled())
            return;
        _log("send");
        try {
            send(cat, params._params, params.delay);
        } catch (Exception e) {
        }
    }

    public static void send(Object cat, final Map params) {
        send(cat, params, 0);
    }

    public static List splitEqually(String text, int size) {
        // Give the list the right capacity to start with. You could use an array
        // instead if you wanted.
        List<String> ret = new ArrayList<String>((text.length() + size - 1) / size);

        // size must be above 0, since 0 divides by zero above. "abcdefg" with size 3 gives "abc",
        // "def", "g", and empty text gives an empty list.
        for (int start = 0; start < text.length(); start += size) {
            ret.add(text.substring(start, Math.min(text.length(), start + size)));
        }
        return ret;
    }

    public static void send(Object cat, final Map params, final long delay) {
        if (!Enabled())
            return;
        _log("send json");
        try {
            // Runs before chunking, so "SendCnt" is split and grouped like any other key, and each
            // call uses up one count.
            addSendCnt(params);

            List<Map> m_params = new LinkedList<>();
            Map params_t = null;

            // Keys are visited in sorted order. A value that is not a String fails the cast below,
            // and the outer catch then abandons the whole call.
            Iterator it0 = new TreeSet(params.keySet()).iterator();
            while (it0.hasNext()) {
                String key = (String) it0.next();
                String value = (String) params.get(key);
                if (value == null)
                    continue;

                // A new block starts when none exists yet or the current one holds
                // ANALYTICS_MAX_PRM_BLOCK entries.
                if (params_t == null || params_t.size() >= Config.ANALYTICS_MAX_PRM_BLOCK) {
                    params_t = new HashMap();
                    m_params.add(params_t);
                }

                try {
                    int i = 0;
                    // Pieces go to key, key1, key2 and so on, at most five of them, and later
                    // pieces are dropped. If MAX_ANALYTICS_VAL were 100, a 250-character value
                    // would fill key, key1 and key2. A block that reaches nine entries mid-split
                    // starts a new one.
                    for (String s : (List<String>) splitEqually(value, Config.MAX_ANALYTICS_VAL)) {
                        params_t.put(key + (i != 0 ? "" + i : ""), s);
                        i++;
                        if (i == 5)
                            break;
                        else if (params_t.size() >= 9)
                            m_params.add(params_t = new HashMap());
                    }
                } catch (Exception e) {
                    // splitting failed, keep the whole value
                    params_t.put(key, value);
                }
            }

            Utils.SaveThread("send", new Thread() {
                @Override
                public void run() {
                    try {
                        Utils.sleep("Analytics", (int) delay);
                        int cnt = 0;
                        String cat0 = "" + cat;
                        long tm = Utils.getCurTimeMs();
                        for (Object p : m_params) {
                            // Tags are added only when there are several blocks, so the second of
                            // three Alarm blocks gets "Alarm1," followed by the time.
                            if (m_params.size() > 1 && !Config.ANALYTICS_CATEGORY_CNT)
                                ((Map) p).put("CATEGORY", cat0 + cnt + "," + tm);
                            cnt++;
                        }
                    } catch (Exception e) {
                        _log(Utils.Exp2Str(1003, e));
                    }
                }
            });
        } catch (Exception e) {
            _log(Utils.Exp2Str(1003, e));
        }
    }

    private static void addSendCnt(Map params) {
        if (!Enabled())
            return;
        SP.SPLong send_analytics_cnt = SP.send_analytics_cnt;
        // The count is stored before it is advanced, so the first event carries the starting
        // value.
        params.put("SendCnt", send_analytics_cnt.getStrVal());
        send_analytics_cnt.next();
    }

    public static class CatStr {
        final String str;

        public CatStr(String s) {
            str = s;
        }

        public String toString() {
            // Returns "null" when the wrapper was built with null.
            return ("" + str);
        }
    }

}
