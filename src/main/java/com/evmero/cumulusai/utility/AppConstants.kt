/*
 * Gathers the app's shared string literals in one object, so callers refer to a name instead of
 * repeating the literal. Most members are compile-time const vals, which are inlined at each use
 * site. A few are plain vars or vals, which are read at runtime. The vars can also be reassigned
 * by any code, so their current value can differ from the one written here.
 */
package com.evmero.cumulusai.utility

object AppConstants {
    const val SHAREDPREF: String = "pref"
    const val SYSTEMPREF: String = "systemPref"
    /**
     * This is a var rather than a const, so its value can change at runtime. Every reader sees the
     * current value, not an inlined copy of the initial string.
     */
    var SYSTEM_PREFERENCES: String = "systemPreferences"
    const val USERACTIVITIESIDS = "userActivitiesIds"
    const val OFFLINEDELETEUSERACTIVITIES = "offlineDeleteUserActivityId"
    const val ACTIVITYTIMESTAMP: String = "activityTimeStamp"
    const val ACTIVITYNUMBER: String = "activityNumber"
    const val ACTIVITIES = "activities"
    const val ACTIVITIESDETAILS = "activitiesdetails"
    const val USERACTIVITIESIDSFROMDB = "userActivitiesIdsFromDB"
    const val QUIZQUESTION = "quizQuestion"
    const val QUIZID = "quizId"
    const val RECENTLYOPENAPPS = "recentlyOpenApps"
    const val VIEWSHOWEDAPP = "viewShowedApp"
    const val TEST = "test"
    const val APPINFOSYNC = "appInfoSync"
    const val ALLAPPS = "allApps"
    const val DETAILSCREENAPPSSET = "detailsscreenappsset"
    const val APPINFOSYNCEDITED = "appInfoSyncEdited"
    const val UNSELECTEDAPPS = "unselectedApps"
    const val APPINFOSWITCH = "appInfoSwitch"
    const val SELECTEDAPPS = "selectedApps"
    const val APPTIMELIMITID = "appTimeLimitId"
    const val APPTIMER = "appTimer"
    const val APPINFO = "appInfo"
    const val APPTIMELIMITVALUE = "appTimeLimitValue"
    const val APPINFOACTIVINAME = "appInfoActivityName"
    const val WEBURL: String = "weburl"
    const val WEBTITLE: String = "title"
    /**
     * A CharSequence val cannot be const, because const allows only primitives and String. It can
     * be passed wherever a CharSequence is expected.
     */
    val LOADING: CharSequence = "Loading...."
    const val USERID: String = "userid"
    const val JWTOKEN: String = "jwToken"
    const val TOTALINSTALLAPPS: String = "totalInstallApps"
    const val BATTERYPERMISSION: String = "batteryPermision"
    const val MOREINFOOPENEDVALIDATION: String = "MOREINFOOPENEDVALIDATIONValidation"
    const val TOPPACKAGENAME: String = "topPackageName"
    const val PREVIOUSPACKAGENAME: String = "previousPackageName"
    const val NOTICOUNT: String = "notificationCount"
    /**
     * Prefix of the mailto URI scheme, which takes the recipient address directly after the colon.
     */
    const val MAILTO: String = "mailto:"
    /**
     * MIME type for plain text.
     */
    const val TEXTPLAIN: String = "text/plain"
    const val GETSTARTEDCLICKED: String = "getstartedclicked"
    const val FCM_TOKEN: String = "fcmToken"
    const val OTHERSID: String = "othersID"
    const val SELECTEDACTIVITIENAMES: String = "selectedActivitiesNAMES"
    const val SELECTEDACTIVITIEDESC: String = "selectedActivitiesDesc"
    const val SELECTEDACTIVITIEIDS: String = "selectedActivitiesIDs"
    const val DETAILSACTIVITYTIMEID: String = "detailsActivityTimeId"
    const val DETAILSACTIVITYTIME: String = "detailsActivityTime"
    const val DETAILSACTIVITYDESCRIPTION: String = "detailsActivityDescription"
    const val DETAILSACTIVITYID: String = "detailsActivityId"
    const val DETAILSPACKAGENAMELIST: String = "detailsPackageNameList"
    const val UFL_URL = "http://www.vendor.example"
    const val TERMS_OF_SERVICE_URL = "http://vendor.example/products/termsofservice.html"
    const val OFFLINEUSERACTIVITYID = "offlineUserActivityId"
    /**
     * This is a var, so the store link can be replaced at runtime. Its query string carries the
     * package id and a language parameter.
     */
    var PLAYSTORE_LINK = "https://play.google.com/store/apps/details?id=com.vendor.applock2020&hl=en"
    const val ISFROMCUSTOM = "isfromCustom"
    const val ISFROMLOGINOPTION = "isfromLoginOption"
    const val ISFROMHOMEPERMISSIONS = "isFromHomePermissions"
    const val ISFROMGROUP = "isFromGroup"
    const val ISFROMGROUPCHECKING = "isFromGroupChecking"
    const val ISFROMGROUPORNOT = "isfromGroupOrNot"
    const val ISFROMINFOSCREEN = "isFromInfoScreen"
    const val BUTTONCLICKCOUNT = "buttonclickcount"
    const val TIMER = "timer"
    /**
     * CITY_NAME, COUNTRY_NAME and STATE_NAME are vars as well, so their values can be overwritten
     * while the const members stay fixed.
     */
    var CITY_NAME: String = "cityName"
    var COUNTRY_NAME: String = "countryName"
    var STATE_NAME: String = "stateName"
    const val ACTIVE_USER_DATE = "activeUserDate"
}
