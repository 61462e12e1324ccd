/*
 * Holds app-wide tuning values as static fields. Most of them are not final and can therefore be
 * changed at runtime.
 */
package com.talmezo.renta;

abstract class Config {

    public static final FileRWApi.Mode   FILE_SAVE_MODE          = FileRWApi.Mode.Enc2;
    public static int    MAX_SAVE_FILES0           = 50;
    public static int    MAX_SAVE_FILES1           = 80;
    public static boolean    RM_OLD_FILES           = true;
    public static int    EN_ANIM_MAX_FILE          = 50;
    public static int   EN_TOOLTIP_MAX_FILE      = 50;

    //number of days to post alerts
    public static int    POST_TO_DAYS_NUM            = 15;

    //max number of annalytic update per day
    public static long    MAX_SEND_ANALYTICS          = 0;

    public static int     DAYS_AGO_ALERT_VALID_BUG   = 70;

    //days from current alert to take it relevant and working on previous entry
    public static long    DAYS_PS_RELEVANT            = 90;

    public static int     LOG_BUFFER_SIZE             = 30;
    public static final    Utils.ForceBool FORCE_PRO   = Utils.ForceBool.Non;

    public static boolean TRY_START_WITHOUT_PERMISIONS = true;

    public static boolean   SHOW_LAST_BACK_MSG = true;

    public static int       SHOW_HELP_RENTA   = 30;

    public static boolean   START_SHOW_DMY_FORMAT_IF_NORMAL   = false;

    /**
     * 1000*60*10 ms equals ten minutes.
     */
    public static long      SHOW_CUR_ALERT_DIFF_TIME = 1000*60*10;

    public static boolean GO_TO_PAGE_ON_AUTO_ALERT = false;

    /**
     * Uses a long literal so that it mixes with the other long day counts without a cast.
     */
    public static long DAYS_AUTO_ALERT_SET_DEFAULT = 1L;

    public static String SHOW_SELECT_DATA_FRMT = "28-2-99";

    public static boolean SIMULATE_EXC = false;

    public static int  MAX_ANALYTICS_VAL     = 150;

    public static boolean LOG_RENT_CHANGES = true;

    public static int     LIMIT_SHORTCUT_CLICK_FREE    = 30;

    public static int     ANALYTICS_MAX_PRM_BLOCK   = 6;

public static int         SINGLE_OPT_LIST_HEIGHT = 650;
public static int         SINGLE_OPT_LIST_MAX_ELEMENTS = 8;
public static boolean    EN_HIST_GEN_EDIT = false;
public static boolean    EN_SETTING_GEN_EDIT = false;
public static boolean  APARTMENT_GRAVITY_TOP = true;
public static boolean  ANALYTICS_CATEGORY_CNT = false;
public static long     MAX_DAYS_TRY_MAX_APRTMNT      = 30;
/**
 * 60 * 1000 * 3 ms equals three minutes, or 180000 ms.
 */
public static long     MIN_TIME_SHOWN_TRY_PRO_DIALOG = 60 * 1000 * 3;

public static boolean EN_PLAY_EFFECT = true;
public static boolean POSTPONED_TO_LATER_DATE_CALANDER = false;
public static boolean SAVE_INSTANCE_STATE_ON_PAUSE = true;
public static boolean EN_BACKUP = true;

/**
 * Twenty seconds in milliseconds, against five minutes (300000 ms) in the next field.
 */
public static long  DELTA_TIME_LAST_PSWD_OK = 20 * 1000;
public static long  DELTA_TIME_LAST_PSWD_OK_THIS = 5 * 1000 * 60;

/**
 * 5 * 365 gives 1825 days, so leap days are not counted.
 */
public static  long     MAX_PREV_DAYS_AUTO_ALERT      = 5 * 365;
public static  boolean  EN_COUNT_WRAP_AROUND =  true;
public static boolean SHOW_IS_PRO_INFO = false;

}
