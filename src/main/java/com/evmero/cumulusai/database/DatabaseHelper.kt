/*
 * Stores activity records, user activity names, recent apps, notifications, click counts and a
 * JSON snapshot of app info in one SQLite file through SQLiteOpenHelper, with onCreate building
 * six tables the first time the file is opened. Two tables share one activity-record layout, one
 * with plain column names and one with custom-prefixed names, and most getters, updaters and
 * deleters come in pairs that find a row by its user activity id. Package lists are stored as
 * comma-separated text: the list readers check them against PackageManager, and the removal
 * helpers rewrite them. Most methods take a handle from readableDatabase or writableDatabase and
 * close it before returning, so the helper opens a new handle on the next call. The app-info
 * readers look only at the first stored row, so a list added while an older row remains is not the
 * one read back.
 */
package com.evmero.cumulusai.database

import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evmero.cumulusai.adapter.AppInfo

/**
 * A null CursorFactory gives the platform's default cursors. The database file is created on the
 * first call to readableDatabase or writableDatabase, and that first open runs onCreate.
 */
class DatabaseHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Lazily builds one helper bound to the application context and keeps it in the companion's
     * sInstance. Every later call returns that same object, whichever context is passed in. Using
     * applicationContext keeps the stored helper from holding on to a shorter-lived context such
     * as an activity.
     */
    fun getInstance(context: Context): DatabaseHelper {
        if (sInstance == null) {
            sInstance = DatabaseHelper(context.applicationContext)
        }
        // On a single thread the !! cannot fail, because the branch above assigns sInstance
        // whenever it was null.
        return sInstance!!
    }

    companion object {
        /**
         * Shared by every DatabaseHelper object, because it lives in the companion; only
         * getInstance assigns it.
         */
        private var sInstance: DatabaseHelper? = null

        /**
         * Changing this name makes the helper open a new, empty database file instead of the
         * existing one.
         */
        private const val DATABASE_NAME = "cumulusai.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that already have
         * version 1, and onUpgrade changes no tables. onCreate runs only when the database file
         * does not exist yet.
         */
        private const val DATABASE_VERSION = 1
        const val TABLE_NAME_CUMULUSAIAPPS_CUSTOM = "cumulusaicustomappslist"
        const val TABLE_NAME_NOTIFICATIONS = "notifications"
        /**
         * These private names are used only by this class: the app-info JSON table, the
         * click-count table and their columns.
         */
        private const val TABLE_APP_INFO = "appinfo"
        private const val TABLE_ACTIVITY_CLICK_INFO = "activityClickInfo"
        private const val COLUMN_APP_ID = "id"
        private const val COLUMN_BUTTON_ACTIVITY_NAME = "buttonActivityName"
        private const val COLUMN_BUTTON_CLICK_COUNT = "buttonClickCount"
        private const val COLUMN_ACTIVITY_NAME = "activityName"
        private const val COLUMN_ACTIVITY_CLICK_INFO_ID = "activityClickInfoId"
        /**
         * Holds the whole AppInfo list, serialized by Gson, as one JSON text value.
         */
        private const val COLUMN_DATA = "data"

        const val TABLE_NAME_CUMULUSAIAPPS = "cumulusaiappslist"
        /**
         * COLUMN_ID, COLUMN_ID_CUSTOM, COLUMN_ID_RECENTAPPS and COLUMN_ID_USERACTIVITIES all have
         * the value id. Code that uses one of them against another table still reaches that
         * table's key column.
         */
        const val COLUMN_ID = "id"
        const val COLUMN_APPLICATIONPACKAGENAMELIST = "applicationPackageNameList"
        const val COLUMN_ACTIVITY_NAMES = "activityNames"
        const val COLUMN_ACTIVITY_IDS = "activityIDs"
        const val COLUMN_ACTIVITY_TIME = "activityTime"
        /**
         * Declared INTEGER in the main table and mirrored in the custom one. Nearly every
         * single-row getter, updater and deleter finds rows by this value, yet the schema does not
         * make it unique.
         */
        const val COLUMN_USER_ACTIVITY_IDS = "userActivityIds"
        const val COLUMN_ACTIVITY_SWITCH = "activitySwitch"
        const val COLUMN_ACTIVITY_SYNC = "activitySync"
        const val COLUMN_ACTIVITY_SYNCEDITED = "activitySyncEdited"
        const val COLUMN_ACTIVITY_DESC = "activityDesc"
        const val COLUMN_ACTIVITY_TIMEID = "activityTimeId"
        const val TABLE_NAME_RECENTAPPS = "appslistrecent"
        const val COLUMN_APPLICATIONPACKAGENAME_RECENTAPPS = "applicationPackageNamerecent"
        const val COLUMN_ACTIVITY_NAMES_RECENTAPPS = "activityNamesrecent"
        const val COLUMN_ACTIVITY_IDS_RECENTAPPS = "activityIDsrecent"
        const val COLUMN_ACTIVITY_TIME_RECENTAPPS = "activityTimerecent"
        const val COLUMN_ACTIVITY_SWITCH_RECENTAPPS = "activitySwitchrecent"
        const val COLUMN_ID_RECENTAPPS = "id"
        /**
         * The user activities table, looked up either by name or by its text ID.
         */
        const val TABLE_NAME_USERACTIVITIES = "useractivities"
        const val COLUMN_USERACTIVITIES_NAME = "userActivityName"
        const val COLUMN_USERACTIVITIES_ID = "userActivityID"
        const val COLUMN_USERACTIVITIES_DESC = "userActivityDesc"
        const val COLUMN_ID_USERACTIVITIES = "id"
        const val COLUMN_NOTIFICATION_ID = "notificationId"
        const val COLUMN_NOTIFICATION_TITLE = "notificationTitle"
        const val COLUMN_NOTIFICATION_DESCRIPTION = "notificationDescription"
        const val COLUMN_NOTIFICATION_PACKAGE_NAME = "notificationPackagename"
        const val COLUMN_NOTIFICATION_TIME = "notificationTime"
        /**
         * The custom table repeats every main-table column under a custom-prefixed name. Each
         * method pair must use the matching set of constants: mixing them makes
         * getColumnIndexOrThrow throw, or makes a WHERE clause name a column the table lacks.
         */
        const val COLUMN_APPLICATIONPACKAGENAMELIST_CUSTOM = "customapplicationPackageNameList"
        const val COLUMN_ACTIVITY_NAMES_CUSTOM = "customactivityNames"
        const val COLUMN_ACTIVITY_DESC_CUSTOM = "customactivityDesc"
        const val COLUMN_ACTIVITY_IDS_CUSTOM = "customactivityIDs"
        const val COLUMN_USER_ACTIVITY_IDS_CUSTOM = "customuserActivityIds"
        const val COLUMN_ACTIVITY_TIME_CUSTOM = "customactivityTime"
        const val COLUMN_ACTIVITY_TIMEID_CUSTOM = "customactivityTimeId"
        const val COLUMN_ACTIVITY_SWITCH_CUSTOM = "customactivitySwitch"
        const val COLUMN_ACTIVITY_SYNC_CUSTOM = "customactivitySync"
        const val COLUMN_ACTIVITY_SYNC_CUSTOMEDITED = "customactivitySyncEdited"
        const val COLUMN_ID_CUSTOM = "id"

        /**
         * Added as TEXT to both activity tables; the user activities table uses COLUMN_SYSTEM_PREF
         * for the same kind of value.
         */
        const val COLUMN_ACTIVITY_SYSTEM_PREF = "activitySystemPref"
        const val COLUMN_ACTIVITY_SYSTEM_PREF_CUSTOM = "customactivitySystemPref"
        const val COLUMN_SYSTEM_PREF = "systemPref"

        /**
         * Stored as TEXT and read back with getString, so any format the callers choose is kept
         * exactly as given.
         */
        const val COLUMN_ACTIVITY_TIME_STAMP = "activityTimeStamp"
        const val COLUMN_ACTIVITY_TIME_STAMP_CUSTOM = "customactivityTimeStamp"

    }

    /**
     * SQLiteOpenHelper runs this inside its own transaction. If any statement throws, none of the
     * tables is kept, the version stays unset, and the next open tries onCreate again.
     */
    override fun onCreate(db: SQLiteDatabase) {

        // A key plus one TEXT column: addAppInfoList puts the entire list into that single column
        // of one row.
        val CREATE_APP_TABLE = "CREATE TABLE $TABLE_APP_INFO (\n" +
                "    $COLUMN_APP_ID INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "    $COLUMN_DATA TEXT\n" +
                "\n" +
                ")"
        db.execSQL(CREATE_APP_TABLE)

        // The main activity table. Package names, activity names and activity ids are comma-joined
        // TEXT, and the list readers split the package column on commas. AUTOINCREMENT stops
        // SQLite from reusing the ids of deleted rows.
        val CREATE_TABLE_CUMULUSAIAPPS_QUERY = "CREATE TABLE $TABLE_NAME_CUMULUSAIAPPS (\n" +
                "    $COLUMN_ID INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "    $COLUMN_APPLICATIONPACKAGENAMELIST TEXT,\n" +
                "    $COLUMN_ACTIVITY_NAMES TEXT,\n" +
                "    $COLUMN_ACTIVITY_DESC TEXT,\n" +
                "    $COLUMN_ACTIVITY_IDS TEXT,\n" +
                "    $COLUMN_USER_ACTIVITY_IDS INTEGER,\n" +
                "    $COLUMN_ACTIVITY_TIME TEXT,\n" +
                "    $COLUMN_ACTIVITY_TIMEID TEXT,\n" +
                "    $COLUMN_ACTIVITY_SWITCH INTEGER,\n" +
                "    $COLUMN_ACTIVITY_SYNC INTEGER,\n" +
                "    $COLUMN_ACTIVITY_SYNCEDITED INTEGER,\n" +
                "    $COLUMN_ACTIVITY_TIME_STAMP TEXT,\n" +
                "    $COLUMN_ACTIVITY_SYSTEM_PREF TEXT\n" +
                ")"

        // Same columns, types and order as the main table, under custom-prefixed names, so one
        // AppsModel argument order serves rows from both tables.
        val CREATE_TABLE_CUMULUSAIAPPS_QUERY_CUSTOM = "CREATE TABLE $TABLE_NAME_CUMULUSAIAPPS_CUSTOM (\n" +
                "    $COLUMN_ID_CUSTOM INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "    $COLUMN_APPLICATIONPACKAGENAMELIST_CUSTOM TEXT,\n" +
                "    $COLUMN_ACTIVITY_NAMES_CUSTOM TEXT,\n" +
                "    $COLUMN_ACTIVITY_DESC_CUSTOM TEXT,\n" +
                "    $COLUMN_ACTIVITY_IDS_CUSTOM TEXT,\n" +
                "    $COLUMN_USER_ACTIVITY_IDS_CUSTOM INTEGER,\n" +
                "    $COLUMN_ACTIVITY_TIME_CUSTOM TEXT,\n" +
                "    $COLUMN_ACTIVITY_TIMEID_CUSTOM TEXT,\n" +
                "    $COLUMN_ACTIVITY_SWITCH_CUSTOM INTEGER,\n" +
                "    $COLUMN_ACTIVITY_SYNC_CUSTOM INTEGER,\n" +
                "    $COLUMN_ACTIVITY_SYNC_CUSTOMEDITED INTEGER,\n" +
                "    $COLUMN_ACTIVITY_TIME_STAMP_CUSTOM TEXT,\n" +
                "    $COLUMN_ACTIVITY_SYSTEM_PREF_CUSTOM TEXT\n" +
                ")"

        // A smaller record with one package name per row. updateRecentappsUpdateData finds rows
        // here by the primary key, not by a user activity id.
        val CREATE_TABLE_RECENTAPPS_QUERY = "CREATE TABLE $TABLE_NAME_RECENTAPPS (\n" +
                "    $COLUMN_ID_RECENTAPPS INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "    $COLUMN_APPLICATIONPACKAGENAME_RECENTAPPS TEXT,\n" +
                "    $COLUMN_ACTIVITY_NAMES_RECENTAPPS TEXT,\n" +
                "    $COLUMN_ACTIVITY_IDS_RECENTAPPS TEXT,\n" +
                "    $COLUMN_ACTIVITY_TIME_RECENTAPPS TEXT,\n" +
                "    $COLUMN_ACTIVITY_SWITCH_RECENTAPPS INTEGER\n" +
                ")"

        // userActivityID is TEXT here, while the activity tables store userActivityIds as INTEGER.
        // getActivityNameById and getIdByActivityName map between a name and this text ID.
        val CREATE_TABLE_USERACTIVITIES_QUERY = "CREATE TABLE $TABLE_NAME_USERACTIVITIES (\n" +
                "    $COLUMN_ID_USERACTIVITIES INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "    $COLUMN_USERACTIVITIES_NAME TEXT,\n" +
                "    $COLUMN_USERACTIVITIES_ID TEXT,\n" +
                "    $COLUMN_USERACTIVITIES_DESC TEXT,\n" +
                "    $COLUMN_SYSTEM_PREF TEXT\n" +
                "\n" +
                ")"

        // This table's key is notificationId, not id, so its readers must use
        // COLUMN_NOTIFICATION_ID.
        val CREATE_TABLE_NOTIFICATIONS_QUERY = "CREATE TABLE $TABLE_NAME_NOTIFICATIONS (\n" +
                "    $COLUMN_NOTIFICATION_ID INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "    $COLUMN_NOTIFICATION_TITLE TEXT,\n" +
                "    $COLUMN_NOTIFICATION_DESCRIPTION TEXT,\n" +
                "    $COLUMN_NOTIFICATION_PACKAGE_NAME TEXT,\n" +
                "    $COLUMN_NOTIFICATION_TIME TEXT\n" +
                "\n" +
                ")"

        // Each insertActivitiesClickInfoData call adds a new row holding the count it was given;
        // nothing here adds to the count of an existing row.
        val CREATE_TABLE_ACTIVITY_CLICK_QUERY = " CREATE TABLE $TABLE_ACTIVITY_CLICK_INFO (\n" +
                "    $COLUMN_ACTIVITY_CLICK_INFO_ID INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
                "    $COLUMN_BUTTON_ACTIVITY_NAME TEXT,\n" +
                "    $COLUMN_ACTIVITY_NAME TEXT,\n" +
                "    $COLUMN_BUTTON_CLICK_COUNT INTEGER\n" +
                ")\n"

        // With the app-info table created above, six tables exist. No table references another, so
        // the order of these statements does not matter.
        db.execSQL(CREATE_TABLE_CUMULUSAIAPPS_QUERY)
        db.execSQL(CREATE_TABLE_CUMULUSAIAPPS_QUERY_CUSTOM)
        db.execSQL(CREATE_TABLE_RECENTAPPS_QUERY)
        db.execSQL(CREATE_TABLE_USERACTIVITIES_QUERY)
        db.execSQL(CREATE_TABLE_NOTIFICATIONS_QUERY)
        db.execSQL(CREATE_TABLE_ACTIVITY_CLICK_QUERY)
    }

    /**
     * Empty, so a version bump leaves existing tables untouched; columns added to onCreate would
     * exist only on installs whose database is created fresh.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Adds one row to the main table and returns the new row id from SQLiteDatabase.insert, or -1
     * if the insert fails. No row with the same userActivityIds is checked for here;
     * isRecordExistscumulusAIAppsList reports whether such a row exists.
     */
    fun insertCumulusAiAppsData(
        packageNameList: String,
        activityNames: String,
        activityDesc: String,
        activityIds: String,
        activityTime: String,
        userActivityIds: Int,
        activityTimeId: Int,
        activitySwitch: Int,
        activitySync: Int,
        activitySyncEdited: Int,
        activityTimeStamp: String,
        activitySystemPref: String
    ): Long {
        // This handle is used only to be closed. The return line reads writableDatabase again, and
        // because the helper's handle is closed by then, it opens a new one for the insert.
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(COLUMN_APPLICATIONPACKAGENAMELIST, packageNameList)
        values.put(COLUMN_ACTIVITY_NAMES, activityNames)
        values.put(COLUMN_ACTIVITY_DESC, activityDesc)
        values.put(COLUMN_ACTIVITY_IDS, activityIds)
        values.put(COLUMN_ACTIVITY_TIME, activityTime)
        values.put(COLUMN_USER_ACTIVITY_IDS, userActivityIds)
        // An Int put into a TEXT column is stored as text under that column's affinity; getInt in
        // the readers parses it back into a number.
        values.put(COLUMN_ACTIVITY_TIMEID, activityTimeId)
        values.put(COLUMN_ACTIVITY_SWITCH, activitySwitch)
        values.put(COLUMN_ACTIVITY_SYNC, activitySync)
        values.put(COLUMN_ACTIVITY_SYNCEDITED, activitySyncEdited)
        values.put(COLUMN_ACTIVITY_TIME_STAMP, activityTimeStamp)
        values.put(COLUMN_ACTIVITY_SYSTEM_PREF, activitySystemPref)

        db.close()
        return this.writableDatabase.insert(TABLE_NAME_CUMULUSAIAPPS, null, values)
    }


    /**
     * Custom-table counterpart of insertCumulusAiAppsData, with the same parameter order and the
     * same -1 on failure.
     */
    fun insertCumulusAiCustomAppsData(
        packageNameList: String,
        activityNames: String,
        activityDesc: String,
        activityIds: String,
        activityTime: String,
        userActivityIds: Int,
        activityTimeId: Int,
        activitySwitch: Int,
        activitySync: Int,
        activitySyncEdited: Int,
        activityTimeStamp: String,
        activitySystemPref: String
    ): Long {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(COLUMN_APPLICATIONPACKAGENAMELIST_CUSTOM, packageNameList)
        values.put(COLUMN_ACTIVITY_NAMES_CUSTOM, activityNames)
        values.put(COLUMN_ACTIVITY_DESC_CUSTOM, activityDesc)
        values.put(COLUMN_ACTIVITY_IDS_CUSTOM, activityIds)
        values.put(COLUMN_ACTIVITY_TIME_CUSTOM, activityTime)
        values.put(COLUMN_USER_ACTIVITY_IDS_CUSTOM, userActivityIds)
        values.put(COLUMN_ACTIVITY_TIMEID_CUSTOM, activityTimeId)
        values.put(COLUMN_ACTIVITY_SWITCH_CUSTOM, activitySwitch)
        values.put(COLUMN_ACTIVITY_SYNC_CUSTOM, activitySync)
        values.put(COLUMN_ACTIVITY_SYNC_CUSTOMEDITED, activitySyncEdited)
        values.put(COLUMN_ACTIVITY_TIME_STAMP_CUSTOM, activityTimeStamp)
        values.put(COLUMN_ACTIVITY_SYSTEM_PREF_CUSTOM, activitySystemPref)

        db.close()
        return this.writableDatabase.insert(TABLE_NAME_CUMULUSAIAPPS_CUSTOM, null, values)
    }


    /**
     * Reads every main-table row and keeps a row only when at least one of its comma-separated
     * packages is installed. A kept model carries the stored package string unchanged, including
     * names that are not installed. The context is used only for its PackageManager, and rows come
     * in whatever order SQLite returns, since no ORDER BY is given.
     */
    fun getCumulusAiAppsDataList(context: Context): List<AppsModel> {
        val dataList = mutableListOf<AppsModel>()
        val db = this.readableDatabase
        val cursor = db.query(TABLE_NAME_CUMULUSAIAPPS, null, null, null, null, null, null)
        val packageManager: PackageManager = context.packageManager

        with(cursor) {
            // moveToNext starts before the first row, so the loop visits each row once and ends at
            // once on an empty table.
            while (moveToNext()) {
                val id = getLong(getColumnIndexOrThrow(COLUMN_ID))
                val packageNameList = getString(getColumnIndexOrThrow(COLUMN_APPLICATIONPACKAGENAMELIST))
                val activityNames = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_NAMES))
                val activityIds = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_IDS))
                val activityDesc = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_DESC))
                val activityTime = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_TIME))
                val activityTimeId = getInt(getColumnIndexOrThrow(COLUMN_ACTIVITY_TIMEID))
                val userActivityIds = getInt(getColumnIndexOrThrow(COLUMN_USER_ACTIVITY_IDS))
                val activitySwitch = getInt(getColumnIndexOrThrow(COLUMN_ACTIVITY_SWITCH))
                val activitySync = getInt(getColumnIndexOrThrow(COLUMN_ACTIVITY_SYNC))
                val activitySyncEdited = getInt(getColumnIndexOrThrow(COLUMN_ACTIVITY_SYNCEDITED))
                val activitySystemPref = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_SYSTEM_PREF))
                // Columns are found by name, so their positions in the table do not matter; only
                // the argument order passed to AppsModel does.
                val activityStamp = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_TIME_STAMP))

                // Split applicationPackageNameList by "," and check if at least one package exists
                val packageNames = packageNameList.split(",").map { it.trim() }
                // Example: a stored value of com.a, com.b splits and trims to com.a and com.b. If
                // com.a is missing and com.b is installed, the first lookup throws and is caught,
                // the second succeeds, and the break ends the search.
                var isAnyPackageInstalled = false

                for (packageName in packageNames) {
                    try {
                        // Flags 0 asks only whether the package is known to PackageManager. Only
                        // NameNotFoundException is caught; any other exception propagates out of
                        // the method.
                        packageManager.getPackageInfo(packageName, 0)
                        isAnyPackageInstalled = true
                        break
                    } catch (e: PackageManager.NameNotFoundException) {
                        // Package not found, continue to the next one
                    }
                }

                // Add to the data list if at least one package is installed
                if (isAnyPackageInstalled) {
                    // The arguments are positional and must follow AppsModel's constructor, which
                    // takes activityDesc before activityIds and the timestamp before the system
                    // preference.
                    val data = AppsModel(
                        id,
                        packageNameList,
                        activityNames,
                        activityDesc,
                        activityIds,
                        activityTime,
                        userActivityIds,
                        activityTimeId,
                        activitySwitch,
                        activitySync,
                        activitySyncEdited,
                        activityStamp,
                        activitySystemPref
                    )
                    dataList.add(data)
                }
            }
        }

        // After the handle is closed, the next readableDatabase or writableDatabase call opens a
        // new one.
        cursor.close()
        db.close()

        return dataList
    }

    /**
     * Applies the same installed-package test as getCumulusAiAppsDataList, but to the custom
     * table, and the model receives only the installed packages. Example: stored com.a,com.b,com.c
     * with com.b missing comes back as com.a,com.c. A row with no installed package is dropped.
     */
    fun getCumulusAiCustomAppsDataList(context: Context): List<AppsModel> {
        val dataList = mutableListOf<AppsModel>()
        val db = this.readableDatabase
        val cursor = db.query(TABLE_NAME_CUMULUSAIAPPS_CUSTOM, null, null, null, null, null, null)
        val packageManager: PackageManager = context.packageManager

        with(cursor) {
            while (moveToNext()) {
                val id = getLong(getColumnIndexOrThrow(COLUMN_ID_CUSTOM))
                val packageNameList = getString(getColumnIndexOrThrow(COLUMN_APPLICATIONPACKAGENAMELIST_CUSTOM))
                val activityNames = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_NAMES_CUSTOM))
                val activityDesc = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_DESC_CUSTOM))
                val activityIds = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_IDS_CUSTOM))
                val activityTime = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_TIME_CUSTOM))
                val activityTimeId = getInt(getColumnIndexOrThrow(COLUMN_ACTIVITY_TIMEID_CUSTOM))
                val userActivityIds = getInt(getColumnIndexOrThrow(COLUMN_USER_ACTIVITY_IDS_CUSTOM))
                val activitySwitch = getInt(getColumnIndexOrThrow(COLUMN_ACTIVITY_SWITCH_CUSTOM))
                val activitySync = getInt(getColumnIndexOrThrow(COLUMN_ACTIVITY_SYNC_CUSTOM))
                val activitySyncEdited = getInt(getColumnIndexOrThrow(COLUMN_ACTIVITY_SYNC_CUSTOMEDITED))
                val activitySystemPref = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_SYSTEM_PREF_CUSTOM))
                val activityStamp = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_TIME_STAMP_CUSTOM))

                // Split applicationPackageNameList by "," and check if at least one package exists
                val packageNames = packageNameList.split(",").map { it.trim() }
                // Every package is checked here, not just up to the first installed one, because
                // the result is used to rebuild the package list.
                val installedPackageNames = packageNames.filter {
                    try {
                        packageManager.getPackageInfo(it, 0)
                        true
                    } catch (e: PackageManager.NameNotFoundException) {
                        false
                    }
                }

                // Add to the data list if at least one package is installed
                if (installedPackageNames.isNotEmpty()) {
                    // The names are rejoined without spaces, so com.a, com.c in storage comes back
                    // as com.a,com.c. Only the returned model changes; the stored row keeps its
                    // original text.
                    val installedPackages = installedPackageNames.joinToString(separator = ",")
                    val data = AppsModel(
                        id, installedPackages, activityNames, activityDesc,
                        activityIds, activityTime, userActivityIds,
                        activityTimeId, activitySwitch, activitySync,
                        activitySyncEdited, activityStamp, activitySystemPref
                    )
                    dataList.add(data)
                }
            }
        }

        cursor.close()
        db.close()

        return dataList
    }

    @Synchronized
    override fun close() {
        val db = this.readableDatabase
        db?.let {
            it.close()
        }
        super.close()
    }

    /**
     * Returns true when at least one main-table row has this user activity id. The Int is bound as
     * text, and because the column has INTEGER affinity, SQLite converts the text to a number
     * before comparing, so 7 matches a stored 7.
     */
    fun isRecordExistscumulusAIAppsList(userActivityIds: Int): Boolean {
        val db = this.readableDatabase
        // The column name is spelled out here and must stay equal to the value of
        // COLUMN_USER_ACTIVITY_IDS.
        val query = "SELECT * FROM $TABLE_NAME_CUMULUSAIAPPS WHERE userActivityIds= ?"
        val cursor = db.rawQuery(query, arrayOf(userActivityIds.toString()))
        val exists = cursor.count > 0
        cursor.close()
        db.close()
        return exists
    }

    /**
     * Compares names as exact text. SQLite's default BINARY collation is case-sensitive, so names
     * that differ only in letter case count as different records.
     */
    fun isRecordExistsUserActivityList(activityName: String): Boolean {
        val db = this.readableDatabase
        val query = "SELECT * FROM $TABLE_NAME_USERACTIVITIES WHERE userActivityName= ?"
        val cursor = db.rawQuery(query, arrayOf(activityName))
        val exists = cursor.count > 0
        cursor.close()
        db.close()
        return exists
    }

    /**
     * Custom-table counterpart of isRecordExistscumulusAIAppsList. The column name
     * customuserActivityIds is spelled out and must stay equal to COLUMN_USER_ACTIVITY_IDS_CUSTOM.
     */
    fun isRecordExistscumulusAICustomAppsList(userActivityIds: Int): Boolean {
        val db = this.readableDatabase
        val query = "SELECT * FROM $TABLE_NAME_CUMULUSAIAPPS_CUSTOM WHERE customuserActivityIds= ?"
        val cursor = db.rawQuery(query, arrayOf(userActivityIds.toString()))
        val exists = cursor.count > 0
        cursor.close()
        db.close()
        return exists
    }

    /**
     * Returns the switch value of the first custom row with this user activity id, or null when no
     * row matches. When ids repeat, only the first row SQLite returns is read.
     * getCustomAppSwitchStatusRow runs the same query.
     */
    fun getSwitchStatusCustomTableRow(userActivityIds: Int): Int? {
        val db = this.readableDatabase
        val query =
            "SELECT $COLUMN_ACTIVITY_SWITCH_CUSTOM FROM $TABLE_NAME_CUMULUSAIAPPS_CUSTOM WHERE $COLUMN_USER_ACTIVITY_IDS_CUSTOM = ?"
        val cursor = db.rawQuery(query, arrayOf(userActivityIds.toString()))

        var activitySwitchStatus: Int? = null

        // getColumnIndex finds the column because it is the only one in the SELECT list.
        if (cursor.moveToFirst()) {
            activitySwitchStatus =
                cursor.getInt(cursor.getColumnIndex(COLUMN_ACTIVITY_SWITCH_CUSTOM))
        }

        cursor.close()
        db.close()

        return activitySwitchStatus
    }

    /**
     * Returns null when no main-table row matches. A matching row whose timestamp is NULL also
     * gives null, so the result alone does not tell the two cases apart.
     */
    fun getTimeStampUserActivityRow(userActivityIds: Int): String? {
        val db = this.readableDatabase
        val query =
            "SELECT $COLUMN_ACTIVITY_TIME_STAMP FROM $TABLE_NAME_CUMULUSAIAPPS WHERE $COLUMN_USER_ACTIVITY_IDS = ?"
        val cursor = db.rawQuery(query, arrayOf(userActivityIds.toString()))

        var activityTimeStamp: String? = null

        if (cursor.moveToFirst()) {
            activityTimeStamp = cursor.getString(cursor.getColumnIndex(COLUMN_ACTIVITY_TIME_STAMP))
        }

        cursor.close()
        db.close()

        return activityTimeStamp
    }

    /**
     * Custom-table counterpart of getTimeStampUserActivityRow: the first matching row's timestamp,
     * or null.
     */
    fun getTimeStampCustomActivityRow(userActivityIds: Int): String? {
        val db = this.readableDatabase
        val query =
            "SELECT $COLUMN_ACTIVITY_TIME_STAMP_CUSTOM FROM $TABLE_NAME_CUMULUSAIAPPS_CUSTOM WHERE $COLUMN_USER_ACTIVITY_IDS_CUSTOM = ?"
        val cursor = db.rawQuery(query, arrayOf(userActivityIds.toString()))

        var activityTimeStamp: String? = null

        if (cursor.moveToFirst()) {
            activityTimeStamp = cursor.getString(cursor.getColumnIndex(COLUMN_ACTIVITY_TIME_STAMP_CUSTOM))
        }

        cursor.close()
        db.close()

        return activityTimeStamp
    }

    /**
     * Main-table counterpart of getSwitchStatusCustomTableRow: the first matching row's switch
     * value, or null when no row has this id.
     */
    fun getSwitchStatusRow(userActivityIds : Int): Int?  {
        val db = this.readableDatabase
        val query =
            "SELECT $COLUMN_ACTIVITY_SWITCH FROM $TABLE_NAME_CUMULUSAIAPPS WHERE $COLUMN_USER_ACTIVITY_IDS = ?"
        val cursor = db.rawQuery(query, arrayOf(userActivityIds.toString()))

        var activitySwitchStatus: Int? = null

        if (cursor.moveToFirst()) {
            activitySwitchStatus = cursor.getInt(cursor.getColumnIndex(COLUMN_ACTIVITY_SWITCH))
        }

        cursor.close()
        db.close()

        return activitySwitchStatus
    }


    /**
     * Writes a new system preference to the main-table rows with this user activity id, but only
     * when the stored value differs. Returns true when the update changed at least one row, and
     * false when no row matches or the value already equals newValue. Example: stored A with
     * newValue A writes nothing and returns false; newValue B updates the rows and returns true.
     */
    fun updateSystemPrefStatusRow(userActivityId: Int, newValue: String): Boolean {
        val db = this.writableDatabase
        val cursor = db.rawQuery("""
        SELECT $COLUMN_ACTIVITY_SYSTEM_PREF 
        FROM $TABLE_NAME_CUMULUSAIAPPS 
        WHERE $COLUMN_USER_ACTIVITY_IDS = ?
    """, arrayOf(userActivityId.toString()))
        
        var isUpdated = false
        if (cursor.moveToFirst()) {
            // The comparison reads only the first matching row, but the update below applies to
            // every row with this id. A NULL stored value never equals newValue, so it is always
            // replaced.
            val currentValue = cursor.getString(cursor.getColumnIndex(COLUMN_ACTIVITY_SYSTEM_PREF))
            
            // Only update if value is different
            if (currentValue != newValue) {
                val values = ContentValues().apply {
                    put(COLUMN_ACTIVITY_SYSTEM_PREF, newValue)
                }
                
                val rowsAffected = db.update(
                    TABLE_NAME_CUMULUSAIAPPS,
                    values,
                    "$COLUMN_USER_ACTIVITY_IDS = ?",
                    arrayOf(userActivityId.toString())
                )
                // rowsAffected counts every row carrying the id, so duplicate rows give a value
                // above 1 and the result is still true.
                isUpdated = rowsAffected > 0
            }
        }
        
        cursor.close()
        db.close()
        return isUpdated
    }


    /**
     * Reads the same column that updateSystemPrefStatusRow compares against, from the first
     * matching row; null when no row matches.
     */
    fun getsystemPrefStatusRow(userActivityIds: Int): String? {
        val db = this.readableDatabase
        val query =
            "SELECT $COLUMN_ACTIVITY_SYSTEM_PREF FROM $TABLE_NAME_CUMULUSAIAPPS WHERE $COLUMN_USER_ACTIVITY_IDS = ?"
        val cursor = db.rawQuery(query, arrayOf(userActivityIds.toString()))

        var activitySystemPrefStatus: String? = null

        if (cursor.moveToFirst()) {
            activitySystemPrefStatus =
                cursor.getString(cursor.getColumnIndex(COLUMN_ACTIVITY_SYSTEM_PREF))
        }

        cursor.close()
        db.close()

        return activitySystemPrefStatus
    }

    /**
     * The first main-table row's sync value for this user activity id, or null when no row has
     * that id.
     */
    fun getSyncStatusRow(userActivityIds: Int): Int? {
        val db = this.readableDatabase
        val query =
            "SELECT $COLUMN_ACTIVITY_SYNC FROM $TABLE_NAME_CUMULUSAIAPPS WHERE $COLUMN_USER_ACTIVITY_IDS = ?"
        val cursor = db.rawQuery(query, arrayOf(userActivityIds.toString()))

        var activitySyncStatus: Int? = null

        if (cursor.moveToFirst()) {
            activitySyncStatus = cursor.getInt(cursor.getColumnIndex(COLUMN_ACTIVITY_SYNC))
        }

        cursor.close()
        db.close()

        return activitySyncStatus
    }


    /**
     * Same lookup as getSyncStatusRow, but reads the edited-sync column instead.
     */
    fun getSyncStatusRowEdited(userActivityIds: Int): Int? {
        val db = this.readableDatabase
        val query =
            "SELECT $COLUMN_ACTIVITY_SYNCEDITED FROM $TABLE_NAME_CUMULUSAIAPPS WHERE $COLUMN_USER_ACTIVITY_IDS = ?"
        val cursor = db.rawQuery(query, arrayOf(userActivityIds.toString()))

        var activitySyncStatus: Int? = null

        if (cursor.moveToFirst()) {
            activitySyncStatus = cursor.getInt(cursor.getColumnIndex(COLUMN_ACTIVITY_SYNCEDITED))
        }

        cursor.close()
        db.close()

        return activitySyncStatus
    }


    /**
     * Custom-table counterpart of getSyncStatusRow, matching on the custom user activity id
     * column.
     */
    fun getSyncStatusCustomRow(userActivityIds: Int): Int? {
        val db = this.readableDatabase
        val query =
            "SELECT $COLUMN_ACTIVITY_SYNC_CUSTOM FROM $TABLE_NAME_CUMULUSAIAPPS_CUSTOM WHERE $COLUMN_USER_ACTIVITY_IDS_CUSTOM = ?"
        val cursor = db.rawQuery(query, arrayOf(userActivityIds.toString()))

        var activitySyncStatus: Int? = null

        if (cursor.moveToFirst()) {
            activitySyncStatus = cursor.getInt(cursor.getColumnIndex(COLUMN_ACTIVITY_SYNC_CUSTOM))
        }

        cursor.close()
        db.close()

        return activitySyncStatus
    }



    /**
     * Custom-table counterpart of getSyncStatusRowEdited; null when no custom row has the id.
     */
    fun getSyncStatusCustomRowEdited(userActivityIds: Int): Int? {
        val db = this.readableDatabase
        val query =
            "SELECT $COLUMN_ACTIVITY_SYNC_CUSTOMEDITED FROM $TABLE_NAME_CUMULUSAIAPPS_CUSTOM WHERE $COLUMN_USER_ACTIVITY_IDS_CUSTOM = ?"
        val cursor = db.rawQuery(query, arrayOf(userActivityIds.toString()))

        var activitySyncEditedStatus: Int? = null

        if (cursor.moveToFirst()) {
            activitySyncEditedStatus = cursor.getInt(cursor.getColumnIndex(COLUMN_ACTIVITY_SYNC_CUSTOMEDITED))
        }

        cursor.close()
        db.close()

        return activitySyncEditedStatus
    }

    /**
     * Looks up a description by name, while getActivityDescById looks it up by text ID. This
     * method returns null on no match; that one returns the text null.
     */
    fun getUserActivitiesDescFromRow(activityName: String) : String? {
        val db = this.readableDatabase
        val query =
            "SELECT $COLUMN_USERACTIVITIES_DESC FROM $TABLE_NAME_USERACTIVITIES WHERE $COLUMN_USERACTIVITIES_NAME = ?"
        val cursor = db.rawQuery(query, arrayOf(activityName))

        var userActivityDesc: String? = null

        if (cursor.moveToFirst()) {
            userActivityDesc = cursor.getString(cursor.getColumnIndex(COLUMN_USERACTIVITIES_DESC))
        }

        cursor.close()
        db.close()

        return userActivityDesc
    }


    /**
     * Runs the same query as getSwitchStatusCustomTableRow and returns the same result.
     */
    fun getCustomAppSwitchStatusRow(userActivityIds: Int): Int? {
        val db = this.readableDatabase
        val query =
            "SELECT $COLUMN_ACTIVITY_SWITCH_CUSTOM FROM $TABLE_NAME_CUMULUSAIAPPS_CUSTOM WHERE $COLUMN_USER_ACTIVITY_IDS_CUSTOM = ?"
        val cursor = db.rawQuery(query, arrayOf(userActivityIds.toString()))

        var activitySwitchStatus: Int? = null

        if (cursor.moveToFirst()) {
            activitySwitchStatus = cursor.getInt(cursor.getColumnIndex(COLUMN_ACTIVITY_SWITCH_CUSTOM))
        }

        cursor.close()
        db.close()

        return activitySwitchStatus
    }

    /**
     * Returns at most one model: the first main-table row with this user activity id, or, when
     * there is none, the first custom-table row with it. The model does not record which table it
     * came from. Example: if id 12 exists only in the custom table, the main query finds nothing,
     * its handle is closed, and a new handle queries the custom table and returns that row.
     */
    fun getSingleCumulusAIAppsListRow(userActivitiesIdsFromDB: Int): List<AppsModel> {
        val dataList = mutableListOf<AppsModel>()
        var db = this.readableDatabase
        var query = "SELECT * FROM $TABLE_NAME_CUMULUSAIAPPS WHERE $COLUMN_USER_ACTIVITY_IDS = ?"
        var cursor = db.rawQuery(query, arrayOf(userActivitiesIdsFromDB.toString()))

        with(cursor) {
            if (moveToFirst()) {
                val id = getLong(getColumnIndexOrThrow(COLUMN_ID))
                val packageNameList =
                    getString(getColumnIndexOrThrow(COLUMN_APPLICATIONPACKAGENAMELIST))
                val activityNames = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_NAMES))
                val activityDesc = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_DESC))
                val activityIds = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_IDS))
                val activityTime = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_TIME))
                val activityTimeId = getInt(getColumnIndexOrThrow(COLUMN_ACTIVITY_TIMEID))
                val userActivityIds = getInt(getColumnIndexOrThrow(COLUMN_USER_ACTIVITY_IDS))
                val activitySwitch = getInt(getColumnIndexOrThrow(COLUMN_ACTIVITY_SWITCH))
                val activitySync = getInt(getColumnIndexOrThrow(COLUMN_ACTIVITY_SYNC))
                val activitySyncEdited = getInt(getColumnIndexOrThrow(COLUMN_ACTIVITY_SYNCEDITED))
                val activityTimeStamp = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_TIME_STAMP))
                val activitySystemPref = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_SYSTEM_PREF))

                val data = AppsModel(
                    id,
                    packageNameList,
                    activityNames,
                    activityDesc,
                    activityIds,
                    activityTime,
                    userActivityIds,
                    activityTimeId,
                    activitySwitch,
                    activitySync,
                    activitySyncEdited,
                    activityTimeStamp,
                    activitySystemPref,

                    )
                dataList.add(data)
            }
        }

        cursor.close()
        // Both objects are closed before the fallback, because db and cursor are vars that the
        // fallback reassigns.
        db.close()

        // If the dataList is empty, check the CumulusAiCustomApps table
        if (dataList.isEmpty()) {
            // The custom rows are collected in their own list and appended only when dataList is
            // empty, so the result never holds rows from both tables.
            val customDataList = mutableListOf<AppsModel>()
            db = this.readableDatabase
            query =
                "SELECT * FROM $TABLE_NAME_CUMULUSAIAPPS_CUSTOM WHERE $COLUMN_USER_ACTIVITY_IDS_CUSTOM = ?"
            cursor = db.rawQuery(query, arrayOf(userActivitiesIdsFromDB.toString()))

            with(cursor) {
                if (moveToFirst()) {
                    val id = getLong(getColumnIndexOrThrow(COLUMN_ID_CUSTOM))
                    val packageNameList =
                        getString(getColumnIndexOrThrow(COLUMN_APPLICATIONPACKAGENAMELIST_CUSTOM))
                    val activityNames =
                        getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_NAMES_CUSTOM))
                    val activityDesc = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_DESC_CUSTOM))
                    val activityIds = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_IDS_CUSTOM))
                    val activityTime = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_TIME_CUSTOM))
                    val activityTimeId =
                        getInt(getColumnIndexOrThrow(COLUMN_ACTIVITY_TIMEID_CUSTOM))
                    val userActivityIds =
                        getInt(getColumnIndexOrThrow(COLUMN_USER_ACTIVITY_IDS_CUSTOM))
                    val activitySwitch = getInt(getColumnIndexOrThrow(COLUMN_ACTIVITY_SWITCH_CUSTOM))
                    val activitySync = getInt(getColumnIndexOrThrow(COLUMN_ACTIVITY_SYNC_CUSTOM))
                    val activitySyncEdited = getInt(getColumnIndexOrThrow(COLUMN_ACTIVITY_SYNC_CUSTOMEDITED))
                    val activityTimeStamp = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_TIME_STAMP_CUSTOM))
                    val activitySystemPref = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_SYSTEM_PREF_CUSTOM))

                    val data = AppsModel(
                        id,
                        packageNameList,
                        activityNames,
                        activityDesc,
                        activityIds,
                        activityTime,
                        userActivityIds,
                        activityTimeId,
                        activitySwitch,
                        activitySync,
                        activitySyncEdited,
                        activityTimeStamp,
                        activitySystemPref
                    )
                    customDataList.add(data)
                }
            }
            cursor.close()
            db.close()
            dataList.addAll(customDataList)
        }

        return dataList
    }

    /**
     * Reads the custom table only, with no fallback; the result is empty when no row matches and
     * holds the first match otherwise.
     */
    fun getSingleCumulusAICustomAppsListRow(userActivitiesIdsFromDB: Int): List<AppsModel> {
        val dataList = mutableListOf<AppsModel>()
        val db = this.readableDatabase
        val query =
            "SELECT * FROM $TABLE_NAME_CUMULUSAIAPPS_CUSTOM WHERE $COLUMN_USER_ACTIVITY_IDS_CUSTOM = ?"
        val cursor = db.rawQuery(query, arrayOf(userActivitiesIdsFromDB.toString()))

        with(cursor) {
            if (moveToFirst()) {
                val id = getLong(getColumnIndexOrThrow(COLUMN_ID_CUSTOM))
                val packageNameList =
                    getString(getColumnIndexOrThrow(COLUMN_APPLICATIONPACKAGENAMELIST_CUSTOM))
                val activityNames = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_NAMES_CUSTOM))
                val activityDesc = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_DESC_CUSTOM))
                val activityIds = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_IDS_CUSTOM))
                val activityTime = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_TIME_CUSTOM))
                val activityTimeId = getInt(getColumnIndexOrThrow(COLUMN_ACTIVITY_TIMEID_CUSTOM))
                val userActivityIds =
                    getInt(getColumnIndexOrThrow(COLUMN_USER_ACTIVITY_IDS_CUSTOM))
                val activitySwitch = getInt(getColumnIndexOrThrow(COLUMN_ACTIVITY_SWITCH_CUSTOM))
                val activitySync = getInt(getColumnIndexOrThrow(COLUMN_ACTIVITY_SYNC_CUSTOM))
                val activitySyncEdited = getInt(getColumnIndexOrThrow(COLUMN_ACTIVITY_SYNC_CUSTOMEDITED))
                val activityTimeStamp = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_TIME_STAMP_CUSTOM))
                val activitySystemPref = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_SYSTEM_PREF_CUSTOM))

                val data = AppsModel(
                    id,
                    packageNameList,
                    activityNames,
                    activityDesc,
                    activityIds,
                    activityTime,
                    userActivityIds,
                    activityTimeId,
                    activitySwitch,
                    activitySync,
                    activitySyncEdited,
                    activityTimeStamp,
                    activitySystemPref
                )
                dataList.add(data)
            }
        }
        cursor.close()
        db.close()

        return dataList
    }

    /**
     * Takes the id as text and binds it unchanged. Because the column has INTEGER affinity,
     * numeric text such as 12 is converted and matches a stored 12, while text such as 12a stays
     * text and matches no integer. Unlike the Int overload, this one does not fall back to the
     * custom table.
     */
    fun getSingleCumulusAIAppsListRow(userActivitiesIdsFromDB: String): List<AppsModel> {
        val dataList = mutableListOf<AppsModel>()
        val db = this.readableDatabase
        val query = "SELECT * FROM $TABLE_NAME_CUMULUSAIAPPS WHERE $COLUMN_USER_ACTIVITY_IDS = ?"
        val cursor = db.rawQuery(query, arrayOf(userActivitiesIdsFromDB))

        with(cursor) {
            if (moveToFirst()) {
                val id = getLong(getColumnIndexOrThrow(COLUMN_ID))
                val packageNameList =
                    getString(getColumnIndexOrThrow(COLUMN_APPLICATIONPACKAGENAMELIST))
                val activityNames = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_NAMES))
                val activityDesc = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_DESC))
                val activityIds = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_IDS))
                val activityTime = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_TIME))
                val activityTimeId = getInt(getColumnIndexOrThrow(COLUMN_ACTIVITY_TIMEID))
                val userActivityIds = getInt(getColumnIndexOrThrow(COLUMN_USER_ACTIVITY_IDS))
                val activitySwitch = getInt(getColumnIndexOrThrow(COLUMN_ACTIVITY_SWITCH))
                val activitySync = getInt(getColumnIndexOrThrow(COLUMN_ACTIVITY_SYNC))
                val activitySyncEdited = getInt(getColumnIndexOrThrow(COLUMN_ACTIVITY_SYNCEDITED))
                val activitySystemPref = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_SYSTEM_PREF))
                val activityTimeStamp = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_TIME_STAMP))

                val data = AppsModel(
                    id,
                    packageNameList,
                    activityNames,
                    activityDesc,
                    activityIds,
                    activityTime,
                    userActivityIds,
                    activityTimeId,
                    activitySwitch,
                    activitySync,
                    activitySyncEdited,
                    activityTimeStamp,
                    activitySystemPref
                )
                dataList.add(data)
            }
        }
        cursor.close()
        db.close()

        return dataList
    }

    /**
     * Empties the main table with a plain DELETE. AUTOINCREMENT keeps the highest id used in
     * sqlite_sequence, so rows inserted afterwards continue the numbering.
     */
    fun clearCumulusAIAppsListTable() {
        val db = this.writableDatabase
        db.execSQL("DELETE FROM $TABLE_NAME_CUMULUSAIAPPS")
        db.close()
    }

    /**
     * Same as clearCumulusAIAppsListTable, for the custom table.
     */
    fun clearCumulusAICustomAppsListTable() {
        val db = this.writableDatabase
        db.execSQL("DELETE FROM $TABLE_NAME_CUMULUSAIAPPS_CUSTOM")
        db.close()
    }

    /**
     * Adds one recent-app row and returns its id, or -1 if the insert fails. The writable handle
     * stays open after the insert.
     */
    fun insertRecentAppsData(
        packageNamerecent: String,
        activityNamesrecent: String,
        activityIdsrecent: String,
        activityTimerecent: String,
        activitySwitchrecent: Int

    ): Long {
        val values = ContentValues()
        values.put(COLUMN_APPLICATIONPACKAGENAME_RECENTAPPS, packageNamerecent)
        values.put(COLUMN_ACTIVITY_NAMES_RECENTAPPS, activityNamesrecent)
        values.put(COLUMN_ACTIVITY_IDS_RECENTAPPS, activityIdsrecent)
        values.put(COLUMN_ACTIVITY_TIME_RECENTAPPS, activityTimerecent)
        values.put(COLUMN_ACTIVITY_SWITCH_RECENTAPPS, activitySwitchrecent)

        return this.writableDatabase.insert(TABLE_NAME_RECENTAPPS, null, values)

    }

    /**
     * The table does not reject a name that is already present; isRecordExistsUserActivityList
     * reports whether one exists. The handle from readableDatabase is only closed, and
     * writableDatabase opens a new one for the insert.
     */
    fun insertUserActivitiesData(
        userActivityName: String,
        userActivityID: String,
        userActivityDesc: String,
        systemPref: String,
    ): Long {
        val db = this.readableDatabase
        val values = ContentValues()
        values.put(COLUMN_USERACTIVITIES_NAME, userActivityName)
        values.put(COLUMN_USERACTIVITIES_DESC, userActivityDesc)
        values.put(COLUMN_USERACTIVITIES_ID, userActivityID)
        values.put(COLUMN_SYSTEM_PREF, systemPref)
        db.close()
        return this.writableDatabase.insert(TABLE_NAME_USERACTIVITIES, null, values)
    }


    /**
     * Returns every user activity in SQLite's order. The key is read through COLUMN_ID, whose
     * value id is also the name of this table's key column.
     */
    fun getUserActivitiesDataList(): List<UserActivitysDataModel> {
        val dataList = mutableListOf<UserActivitysDataModel>()
        val db = this.readableDatabase
        val cursor = db.query(TABLE_NAME_USERACTIVITIES, null, null, null, null, null, null)

        with(cursor) {
            while (moveToNext()) {
                val id = getLong(getColumnIndexOrThrow(COLUMN_ID))
                val userActivityName =
                    getString(getColumnIndexOrThrow(COLUMN_USERACTIVITIES_NAME))
                val userActivityID =
                    getString(getColumnIndexOrThrow(COLUMN_USERACTIVITIES_ID))
                val userActivityDesc =
                    getString(getColumnIndexOrThrow(COLUMN_USERACTIVITIES_DESC))
                val systemPref = getString(getColumnIndexOrThrow(COLUMN_SYSTEM_PREF))

                // Arguments follow the model's order: name, description, text ID, then system
                // preference. This differs from the order in which the values are read above.
                val data =
                    UserActivitysDataModel(id, userActivityName, userActivityDesc, userActivityID , systemPref)
                dataList.add(data)
            }
        }

        cursor.close()
        // Manually close the readable database
        db.close()

        return dataList
    }

    /**
     * Empties the user activities table; ids keep counting up afterwards because the key is
     * AUTOINCREMENT.
     */
    fun clearUserActivitiesListTable() {
        val db = this.writableDatabase
        db.execSQL("DELETE FROM $TABLE_NAME_USERACTIVITIES")
        db.close()
    }

    /**
     * Looks up the name for a text ID and takes the first match. When no row matches, activityName
     * stays null, and toString on a null String? gives the four-letter text null. The caller
     * therefore always gets a non-null String.
     */
    fun getActivityNameById(id: String): String {
        val db = this.readableDatabase
        val query =
            "SELECT $COLUMN_USERACTIVITIES_NAME FROM $TABLE_NAME_USERACTIVITIES WHERE $COLUMN_USERACTIVITIES_ID = ?"
        val cursor = db.rawQuery(query, arrayOf(id))

        var activityName: String? = null

        if (cursor.moveToFirst()) {
            activityName = cursor.getString(cursor.getColumnIndex(COLUMN_USERACTIVITIES_NAME))
        }

        cursor.close()
        db.close()

        return activityName.toString()
    }

    /**
     * Returns null when no row has this name, unlike the ID-to-name lookup above. When names
     * repeat, the first row SQLite returns wins.
     */
    fun getIdByActivityName(activityName: String): String? {
        val db = this.readableDatabase
        val query =
            "SELECT $COLUMN_USERACTIVITIES_ID FROM $TABLE_NAME_USERACTIVITIES WHERE $COLUMN_USERACTIVITIES_NAME = ?"
        val cursor = db.rawQuery(query, arrayOf(activityName))

        var activityId: String? = null

        if (cursor.moveToFirst()) {
            activityId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_USERACTIVITIES_ID))
        }

        cursor.close()
        db.close()

        return activityId
    }

    /**
     * Behaves like getActivityNameById. A missing row, or a row whose description is NULL, comes
     * back as the text null.
     */
    fun getActivityDescById(id: String): String {
        val db = this.readableDatabase
        val query =
            "SELECT $COLUMN_USERACTIVITIES_DESC FROM $TABLE_NAME_USERACTIVITIES WHERE $COLUMN_USERACTIVITIES_ID = ?"
        val cursor = db.rawQuery(query, arrayOf(id))

        var activityDesc: String? = null

        if (cursor.moveToFirst()) {
            activityDesc = cursor.getString(cursor.getColumnIndex(COLUMN_USERACTIVITIES_DESC))
        }
        cursor.close()
        db.close()

        return activityDesc.toString()
    }


    /**
     * Rewrites the main-table row found by its current userActivityId and moves it to
     * updatedUserActivityId in the same update. Example: userActivityId 5 with
     * updatedUserActivityId 9 rewrites the row stored under 5, which afterwards is found only by
     * 9. Description and timestamp are not in values, so they keep their old contents. Returns the
     * number of rows changed, or 0 when no row had the old id.
     */
    fun cumulusAIAppsListRowUpdateUserActivityIDData(
        packageNamesList: String,
        activityNames: String,
        activityIds: String,
        activityTime: String,
        userActivityId: Int,
        activityTimeId: Int,
        activitySwitch: Int,
        activitySync: Int,
        activitySyncEdited: Int,
        updatedUserActivityId: Int,
        activitySystemPref: String
    ): Int {
        val db = this.writableDatabase

        val values = ContentValues().apply {
            put(COLUMN_APPLICATIONPACKAGENAMELIST, packageNamesList)
            put(COLUMN_ACTIVITY_NAMES, activityNames)
            put(COLUMN_ACTIVITY_IDS, activityIds)
            put(COLUMN_ACTIVITY_TIME, activityTime)
            put(COLUMN_USER_ACTIVITY_IDS, updatedUserActivityId)
            put(COLUMN_ACTIVITY_TIMEID, activityTimeId)
            put(COLUMN_ACTIVITY_SWITCH, activitySwitch)
            put(COLUMN_ACTIVITY_SYNC, activitySync)
            put(COLUMN_ACTIVITY_SYNCEDITED, activitySyncEdited)
            put(COLUMN_ACTIVITY_SYSTEM_PREF, activitySystemPref)
        }

        // The row is matched by its current user activity id
        val whereClause =
            "$COLUMN_USER_ACTIVITY_IDS = ?"
        val whereArgs =
            arrayOf(userActivityId.toString())

        // As in the inserts, this handle is closed, and writableDatabase opens a new one for the
        // update on the return line.
        db.close()
        return this.writableDatabase.update(
            TABLE_NAME_CUMULUSAIAPPS,
            values,
            whereClause,
            whereArgs
        )
    }

    /**
     * Overwrites the main-table row found by userActivityId. The id written back is the same
     * value, so the row stays findable by it. Returns the number of rows matched, or 0 when none
     * has the id.
     */
    fun cumulusAIAppsListRowUpdateData(
        packageNamesList: String,
        activityNames: String,
        activityDesc: String,
        activityIds: String,
        activityTime: String,
        userActivityId: Int,
        activityTimeId: Int,
        activitySwitch: Int,
        activitySync: Int,
        activitySyncEdited: Int,
        activityTimeStamp: String,
        activitySystemPref: String
    ): Int {
        val db = this.writableDatabase

        val values = ContentValues().apply {
            put(COLUMN_APPLICATIONPACKAGENAMELIST, packageNamesList)
            put(COLUMN_ACTIVITY_NAMES, activityNames)
            put(COLUMN_ACTIVITY_IDS, activityIds)
            put(COLUMN_ACTIVITY_TIME, activityTime)
            put(COLUMN_USER_ACTIVITY_IDS, userActivityId)
            put(COLUMN_ACTIVITY_TIMEID, activityTimeId)
            put(COLUMN_ACTIVITY_SWITCH, activitySwitch)
            put(COLUMN_ACTIVITY_SYNC, activitySync)
            put(COLUMN_ACTIVITY_SYNCEDITED, activitySyncEdited)
            put(COLUMN_ACTIVITY_TIME_STAMP, activityTimeStamp)
            put(COLUMN_ACTIVITY_SYSTEM_PREF, activitySystemPref)
        }

        val whereClause =
            "$COLUMN_USER_ACTIVITY_IDS = ?"
        val whereArgs =
            arrayOf(userActivityId.toString())

        db.close()
        return this.writableDatabase.update(
            TABLE_NAME_CUMULUSAIAPPS,
            values,
            whereClause,
            whereArgs
        )
    }


    /**
     * Custom-table counterpart of cumulusAIAppsListRowUpdateUserActivityIDData. It matches on
     * userActivityId and stores updatedUserActivityId, and unlike the main-table variant it also
     * writes the description and timestamp.
     */
    fun cumulusAICustomAppsListRowUpdateUserActivityIDData(
        packageNamesList: String,
        activityNames: String,
        activityDesc: String,
        activityIds: String,
        activityTime: String,
        userActivityId: Int,
        activityTimeId: Int,
        activitySwitch: Int,
        activitySync: Int,
        activitySyncEdited: Int,
        updatedUserActivityId: Int,
        activityTimeStamp: String,
        activitySystemPref: String
    ): Int {
        val db = this.writableDatabase

        val values = ContentValues().apply {
            put(COLUMN_APPLICATIONPACKAGENAMELIST_CUSTOM, packageNamesList)
            put(COLUMN_ACTIVITY_NAMES_CUSTOM, activityNames)
            put(COLUMN_ACTIVITY_DESC_CUSTOM, activityDesc)
            put(COLUMN_ACTIVITY_IDS_CUSTOM, activityIds)
            put(COLUMN_ACTIVITY_TIME_CUSTOM, activityTime)
            put(COLUMN_USER_ACTIVITY_IDS_CUSTOM, updatedUserActivityId)
            put(COLUMN_ACTIVITY_TIMEID_CUSTOM, activityTimeId)
            put(COLUMN_ACTIVITY_SWITCH_CUSTOM, activitySwitch)
            put(COLUMN_ACTIVITY_SYNC_CUSTOM, activitySync)
            put(COLUMN_ACTIVITY_SYNC_CUSTOMEDITED, activitySyncEdited)
            put(COLUMN_ACTIVITY_TIME_STAMP_CUSTOM, activityTimeStamp)
            put(COLUMN_ACTIVITY_SYSTEM_PREF_CUSTOM, activitySystemPref)
        }

        // The row is matched by its current user activity id
        val whereClause =
            "$COLUMN_USER_ACTIVITY_IDS_CUSTOM = ?"
        val whereArgs =
            arrayOf(userActivityId.toString())

        db.close()
        return this.writableDatabase.update(
            TABLE_NAME_CUMULUSAIAPPS_CUSTOM,
            values,
            whereClause,
            whereArgs
        )
    }


    /**
     * Custom-table counterpart of cumulusAIAppsListRowUpdateData. The id is matched and written
     * back unchanged, and the return value is the number of rows changed.
     */
    fun cumulusAICustomAppsListRowUpdateData(
        packageNamesList: String,
        activityNames: String,
        activityDesc: String,
        activityIds: String,
        activityTime: String,
        userActivityId: Int,
        activityTimeId: Int,
        activitySwitch: Int,
        activitySync: Int,
        activitySyncEdited: Int,
        activityTimeStamp: String,
        activitySystemPref: String
    ): Int {
        val db = this.writableDatabase

        val values = ContentValues().apply {
            put(COLUMN_APPLICATIONPACKAGENAMELIST_CUSTOM, packageNamesList)
            put(COLUMN_ACTIVITY_NAMES_CUSTOM, activityNames)
            put(COLUMN_ACTIVITY_DESC_CUSTOM, activityDesc)
            put(COLUMN_ACTIVITY_IDS_CUSTOM, activityIds)
            put(COLUMN_ACTIVITY_TIME_CUSTOM, activityTime)
            put(COLUMN_USER_ACTIVITY_IDS_CUSTOM, userActivityId)
            put(COLUMN_ACTIVITY_TIMEID_CUSTOM, activityTimeId)
            put(COLUMN_ACTIVITY_SWITCH_CUSTOM, activitySwitch)
            put(COLUMN_ACTIVITY_SYNC_CUSTOM, activitySync)
            put(COLUMN_ACTIVITY_SYNC_CUSTOMEDITED, activitySyncEdited)
            put(COLUMN_ACTIVITY_TIME_STAMP_CUSTOM, activityTimeStamp)
            put(COLUMN_ACTIVITY_SYSTEM_PREF_CUSTOM, activitySystemPref)
        }

        val whereClause =
            "$COLUMN_USER_ACTIVITY_IDS_CUSTOM = ?"
        val whereArgs =
            arrayOf(userActivityId.toString())

        db.close()
        return this.writableDatabase.update(
            TABLE_NAME_CUMULUSAIAPPS_CUSTOM,
            values,
            whereClause,
            whereArgs
        )
    }



    /**
     * Finds the row by its primary key. COLUMN_ID works here because its value equals
     * COLUMN_ID_RECENTAPPS. The result is 0 or 1, and the writable handle stays open afterwards.
     */
    fun RecentappsUpdateData(
        id: Long,
        packageName: String,
        activityNames: String,
        activityIds: String,
        activityTime: String,
        activitySwitch: Int,

        ): Int {
        val db = this.writableDatabase

        val values = ContentValues().apply {
            put(COLUMN_APPLICATIONPACKAGENAME_RECENTAPPS, packageName)
            put(COLUMN_ACTIVITY_NAMES_RECENTAPPS, activityNames)
            put(COLUMN_ACTIVITY_IDS_RECENTAPPS, activityIds)
            put(COLUMN_ACTIVITY_TIME_RECENTAPPS, activityTime)
            put(COLUMN_ACTIVITY_SWITCH_RECENTAPPS, activitySwitch)

        }

        // WHERE clause to specify which row to update
        val selection = "$COLUMN_ID = ?"

        // Values to replace in the WHERE clause
        val selectionArgs = arrayOf(id.toString())

        // Update the row
        return db.update(
            TABLE_NAME_RECENTAPPS,
            values,
            selection,
            selectionArgs
        )
    }

    /**
     * Changes only the name and the text ID of the row with this primary key; the description and
     * system preference stay as they were. Returns 0 or 1.
     */
    fun UserActivitiesUpdateData(
        id: Long,
        activityNames: String,
        activityIds: String,
    ): Int {
        val db = this.writableDatabase

        val values = ContentValues().apply {
            put(COLUMN_USERACTIVITIES_NAME, activityNames)
            put(COLUMN_USERACTIVITIES_ID, activityIds)
        }

        // WHERE clause to specify which row to update
        val selection = "$COLUMN_ID = ?"

        // Values to replace in the WHERE clause
        val selectionArgs = arrayOf(id.toString())

        // Update the row
        return db.update(
            TABLE_NAME_USERACTIVITIES,
            values,
            selection,
            selectionArgs
        )
    }

    /**
     * Deletes every main-table row with this user activity id and returns how many rows went; 0
     * when none matched. The handle stays open.
     */
    fun cumulusAIappsdeleteRowData(userActivitieIds: Int): Int {

        val selection = "$COLUMN_USER_ACTIVITY_IDS = ?"
        val selectionArgs = arrayOf(userActivitieIds.toString())

        return this.writableDatabase.delete(
            TABLE_NAME_CUMULUSAIAPPS,
            selection,
            selectionArgs
        )
    }


    /**
     * Custom-table counterpart of cumulusAIappsdeleteRowData, matching on the custom user activity
     * id column.
     */
    fun cumulusAICustomappsdeleteRowData(userActivitieIds: Int): Int {

        val selection = "$COLUMN_USER_ACTIVITY_IDS_CUSTOM = ?"
        val selectionArgs = arrayOf(userActivitieIds.toString())

        return this.writableDatabase.delete(
            TABLE_NAME_CUMULUSAIAPPS_CUSTOM,
            selection,
            selectionArgs
        )
    }

    /**
     * Serializes the whole list with Gson into one JSON value and inserts it as a new row, leaving
     * earlier rows in place. An empty list is stored as []. Any exception, including a failure to
     * open the database, is caught and dropped, so the caller gets no sign when nothing was
     * stored.
     */
    fun addAppInfoList(appInfoList: List<AppInfo>) {
        try {
            val db = this.writableDatabase
            val jsonData = Gson().toJson(appInfoList)
            val values = ContentValues()
            values.put(COLUMN_DATA, jsonData)
            db.insert(TABLE_APP_INFO, null, values)
            db.close()
        } catch (e: Exception) {

        }
    }

    /**
     * Emptying the table first makes the next addAppInfoList row the only row, which is the one
     * getAppInfoList and removeAppInfoByPackageName read.
     */
    fun clearAppInfoListTable() {
        val db = this.writableDatabase
        db.execSQL("DELETE FROM $TABLE_APP_INFO")
        db.close()
    }

    /**
     * Parses the first row's JSON back into AppInfo objects. The TypeToken keeps the element type,
     * which a plain List class would lose to erasure, leaving Gson unable to build AppInfo
     * objects. Returns an empty list when the table is empty or anything throws, including
     * malformed JSON.
     */
    fun getAppInfoList(): List<AppInfo> {
        val appInfoList = mutableListOf<AppInfo>()

        try {
            val db = this.readableDatabase
            val cursor = db.query(TABLE_APP_INFO, arrayOf(COLUMN_DATA), null, null, null, null, null)

            if (cursor.moveToFirst()) {
                val jsonData = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DATA))
                val type = object : TypeToken<List<AppInfo>>() {}.type
                val parsedList = Gson().fromJson<List<AppInfo>>(jsonData, type)
                // A NULL column or a JSON null makes fromJson return null, and addAll then throws;
                // the catch turns that into an empty result.
                appInfoList.addAll(parsedList)
            }

            cursor.close()
            db.close()

        } catch (e: Exception) {

        }
        return appInfoList
    }

    /**
     * Reads the first JSON row, drops every AppInfo whose packageName equals packageName, writes
     * the filtered list back, and returns it. Example: a stored list of com.a, com.b, com.a
     * without com.a leaves a single entry for com.b. An empty table returns an empty list. An
     * exception also returns an empty list and skips the write if it comes before the update.
     */
    fun removeAppInfoByPackageName(context: Context, packageName: String): List<AppInfo> {
        var finalAppInfoList = mutableListOf<AppInfo>()

        try {
            val db = this.readableDatabase
            val cursor = db.query(TABLE_APP_INFO, arrayOf(COLUMN_DATA), null, null, null, null, null)

            if (cursor.moveToFirst()) {
                val jsonData = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DATA))
                val gson = Gson()
                val type = object : TypeToken<List<AppInfo>>() {}.type
                val appInfoList: List<AppInfo> = gson.fromJson(jsonData, type)

                val updatedAppInfoList = appInfoList.filter { it.packageName != packageName }
                finalAppInfoList.addAll(updatedAppInfoList)

                val updatedJsonData = gson.toJson(finalAppInfoList, type)
                val values = ContentValues().apply {
                    put(COLUMN_DATA, updatedJsonData)
                }
                // With no WHERE clause, every row in the table receives this filtered list, not
                // only the first row that was read.
                db.update(TABLE_APP_INFO, values, null, null)
            }

            cursor.close()
            db.close()

        } catch (e: Exception) {

        }
        return finalAppInfoList
    }

    /**
     * Adds one notification row and returns its id, or -1 if the insert fails. The readable handle
     * opened first is only closed, and the insert runs on a newly opened writable one.
     */
    fun insertNotificationsData(
        notificationTitle: String,
        notificationDesc: String,
        notificationPkgName: String,
        notificationTime: String
    ): Long {
        val db = this.readableDatabase
        val values = ContentValues()
        values.put(COLUMN_NOTIFICATION_TITLE, notificationTitle)
        values.put(COLUMN_NOTIFICATION_DESCRIPTION, notificationDesc)
        values.put(COLUMN_NOTIFICATION_PACKAGE_NAME, notificationPkgName)
        values.put(COLUMN_NOTIFICATION_TIME, notificationTime)
        db.close()
        return this.writableDatabase.insert(TABLE_NAME_NOTIFICATIONS, null, values)
    }

    /**
     * Returns every notification in the order SQLite yields them, with no ORDER BY. Each key is
     * read through COLUMN_NOTIFICATION_ID, since this table has no id column.
     */
    fun getUserNotificationsDataList(): List<UserNotificationDataModel> {
        val dataList = mutableListOf<UserNotificationDataModel>()
        val db = this.readableDatabase
        val cursor = db.query(TABLE_NAME_NOTIFICATIONS, null, null, null, null, null, null)

        with(cursor) {
            while (moveToNext()) {
                val id = getLong(getColumnIndexOrThrow(COLUMN_NOTIFICATION_ID))
                val notificationTitle =
                    getString(getColumnIndexOrThrow(COLUMN_NOTIFICATION_TITLE))
                val notificationDescription =
                    getString(getColumnIndexOrThrow(COLUMN_NOTIFICATION_DESCRIPTION))
                val notificationPackageName =
                    getString(getColumnIndexOrThrow(COLUMN_NOTIFICATION_PACKAGE_NAME))
                val notificationTime = getString(getColumnIndexOrThrow(COLUMN_NOTIFICATION_TIME))

                val data =
                    UserNotificationDataModel(
                        id,
                        notificationTitle,
                        notificationDescription,
                        notificationPackageName,
                        notificationTime
                    )
                dataList.add(data)
            }
        }

        cursor.close()
        // Manually close the readable database
        db.close()

        return dataList
    }

    /**
     * Empties the notifications table; later notificationId values keep counting up because of
     * AUTOINCREMENT.
     */
    fun clearNotificationsListTable() {
        val db = this.writableDatabase
        db.execSQL("DELETE FROM $TABLE_NAME_NOTIFICATIONS")
        db.close()
    }

    /**
     * Removes one package name from each main-table package list that contains it and writes back
     * only the rows that changed. Each piece is trimmed for the comparison, but the pieces kept
     * retain their spaces. Example: com.a, com.b,com.c without com.b drops the trimmed com.b and
     * gives com.a,com.c. A row whose only package is removed is left with an empty list, not
     * deleted.
     */
    fun handlePackageRemoval(context: Context, packageName: String) {
        val db = this.writableDatabase
        
        // Query to get all activities
        val cursor = db.query(
            TABLE_NAME_CUMULUSAIAPPS,
            arrayOf(COLUMN_ID, COLUMN_APPLICATIONPACKAGENAMELIST),
            null,
            null,
            null,
            null,
            null
        )

        while (cursor.moveToNext()) {
            val id = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID))
            // A NULL package list gives null here, the split then throws, and the exception leaves
            // the method.
            val packageNames = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_APPLICATIONPACKAGENAMELIST))
            
            // Split package names and filter out the removed package
            val updatedPackages = packageNames
                .split(",")
                .filter { it.trim() != packageName }
                .joinToString(",")

            // Update the database if packages were removed
            if (updatedPackages != packageNames) {
                // Splitting on commas and rejoining with commas rebuilds the exact stored text
                // when nothing is dropped, spaces included. A plain inequality therefore detects a
                // removal without a separate flag.
                val values = ContentValues()
                values.put(COLUMN_APPLICATIONPACKAGENAMELIST, updatedPackages)
                
                // The update targets the primary key, so only the current row changes. It runs on
                // the same handle while the cursor over this table is still open.
                db.update(
                    TABLE_NAME_CUMULUSAIAPPS,
                    values,
                    "$COLUMN_ID = ?",
                    arrayOf(id.toString())
                )
            }
        }

        cursor.close()
        db.close()
    }

    /**
     * Custom-table counterpart of handlePackageRemoval, with the same trimming, rejoining and
     * per-row update by the custom key.
     */
    fun handleCustomPackageRemoval(context: Context, packageName: String) {
        val db = this.writableDatabase
        
        // Query to get all custom activities
        val cursor = db.query(
            TABLE_NAME_CUMULUSAIAPPS_CUSTOM,
            arrayOf(COLUMN_ID_CUSTOM, COLUMN_APPLICATIONPACKAGENAMELIST_CUSTOM),
            null,
            null,
            null,
            null,
            null
        )

        while (cursor.moveToNext()) {
            val id = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_ID_CUSTOM))
            val packageNames = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_APPLICATIONPACKAGENAMELIST_CUSTOM))
            
            // Split package names and filter out the removed package
            val updatedPackages = packageNames
                .split(",")
                .filter { it.trim() != packageName }
                .joinToString(",")

            // Update the database if packages were removed
            if (updatedPackages != packageNames) {
                val values = ContentValues()
                values.put(COLUMN_APPLICATIONPACKAGENAMELIST_CUSTOM, updatedPackages)
                
                db.update(
                    TABLE_NAME_CUMULUSAIAPPS_CUSTOM,
                    values,
                    "$COLUMN_ID_CUSTOM = ?",
                    arrayOf(id.toString())
                )
            }
        }

        cursor.close()
        db.close()
    }

    /**
     * Tests the raw package-list text with LIKE and the name wrapped in % signs, so packageName
     * also matches when it is part of a longer name, such as com.app inside com.apps. LIKE ignores
     * ASCII letter case by default, and an underscore in packageName matches any single character.
     */
    fun doesPackageExistInCumulusAiAppsTable(context: Context, packageName: String): Boolean {
        val db = this.readableDatabase
        
        // Query to check if the package exists in any row
        val cursor = db.query(
            TABLE_NAME_CUMULUSAIAPPS,
            arrayOf(COLUMN_APPLICATIONPACKAGENAMELIST),
            "$COLUMN_APPLICATIONPACKAGENAMELIST LIKE ?",
            arrayOf("%$packageName%"),
            null,
            null,
            null
        )

        // Only the number of matching rows is used; the selected column just keeps the query well
        // formed.
        val exists = cursor.count > 0
        cursor.close()
        db.close()
        
        return exists
    }

    /**
     * Custom-table counterpart of doesPackageExistInCumulusAiAppsTable, with the same substring,
     * case and underscore matching rules.
     */
    fun doesPackageExistInCumulusAiCustomAppsTable(context: Context, packageName: String): Boolean {
        val db = this.readableDatabase
        
        // Query to check if the package exists in any row
        val cursor = db.query(
            TABLE_NAME_CUMULUSAIAPPS_CUSTOM,
            arrayOf(COLUMN_APPLICATIONPACKAGENAMELIST_CUSTOM),
            "$COLUMN_APPLICATIONPACKAGENAMELIST_CUSTOM LIKE ?",
            arrayOf("%$packageName%"),
            null,
            null,
            null
        )

        val exists = cursor.count > 0
        cursor.close()
        db.close()
        
        return exists
    }

    /**
     * Adds one click row holding the given count and returns its id, or -1 if the insert fails.
     * Existing rows for the same names are left as they are.
     */
    fun insertActivitiesClickInfoData(
        buttonActivityName: String,
        activityName: String,
        buttonActivityClickCount: Int
    ): Long {
        val db = this.readableDatabase
        val values = ContentValues()
        values.put(COLUMN_BUTTON_ACTIVITY_NAME, buttonActivityName)
        values.put(COLUMN_ACTIVITY_NAME, activityName)
        values.put(COLUMN_BUTTON_CLICK_COUNT, buttonActivityClickCount)
        db.close()
        return this.writableDatabase.insert(TABLE_ACTIVITY_CLICK_INFO, null, values)
    }

    /**
     * Returns every click row in SQLite's order, each with the count stored when it was inserted;
     * rows for the same names are not merged.
     */
    fun getActivitiesClickInfoDataList(): List<ActivitysClickInfoDataModel> {
        val dataList = mutableListOf<ActivitysClickInfoDataModel>()
        val db = this.readableDatabase
        val cursor = db.query(TABLE_ACTIVITY_CLICK_INFO, null, null, null, null, null, null)

        with(cursor) {
            while (moveToNext()) {
                val id = getLong(getColumnIndexOrThrow(COLUMN_ACTIVITY_CLICK_INFO_ID))
                val buttonActivityName =
                    getString(getColumnIndexOrThrow(COLUMN_BUTTON_ACTIVITY_NAME))
                val activityName = getString(getColumnIndexOrThrow(COLUMN_ACTIVITY_NAME))
                val buttonActivityClickCount =
                    getInt(getColumnIndexOrThrow(COLUMN_BUTTON_CLICK_COUNT))

                val data =
                    ActivitysClickInfoDataModel(
                        id,
                        buttonActivityName,
                        activityName,
                        buttonActivityClickCount
                    )
                dataList.add(data)
            }
        }

        cursor.close()
        // Manually close the readable database
        db.close()

        return dataList
    }

    /**
     * Empties the click table; new rows continue the AUTOINCREMENT numbering rather than starting
     * again from 1.
     */
    fun clearActivitiesClickInfoListTable() {
        val db = this.writableDatabase
        db.execSQL("DELETE FROM $TABLE_ACTIVITY_CLICK_INFO")
        db.close()
    }


}
