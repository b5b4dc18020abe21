/*
 * Keeps a local SQLite store of offers and install records behind static methods, once init has
 * created one shared SQLiteOpenHelper. Writes go through buildValues, which flattens an Offer or
 * InstallRecord into ContentValues keyed by the column-name constants. Reads go through readOffer
 * and readInstall, which rebuild the objects by looking up each column by name in a cursor.
 * DbHelper creates both tables from the same constants. On upgrade it either adds columns in place
 * or drops and recreates the tables. Most methods catch their own exceptions and return 0, false,
 * null or an empty list instead.
 */
package com.welravo.mygenie.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.welravo.mygenie.AppConstants;
import com.welravo.mygenie.model.InstallRecord;
import com.welravo.mygenie.model.Offer;

import java.util.ArrayList;
import java.util.List;

/**
 * Column names live only in these constants, which feed the CREATE TABLE strings, the upgrade
 * column lists, the projections and both readers. Existing tables keep the names they were created
 * with, so a renamed or new column also needs an onUpgrade step.
 */
public class OfferDatabase {

    /**
     * Set once by init. Every database method dereferences it without a null check, so init must
     * run first.
     */
    private static DbHelper helper = null;
    /**
     * Name of the database file the helper opens.
     */
    private static String databaseName = "myGenie_DB";
    public static String offerTable = "myGenie_Offer";
    public static String installHistoryTable = "myGenie_Install_History";
    /**
     * SQLite's own table of AUTOINCREMENT counters, used by clearTable. SQLite matches table and
     * column names case-insensitively, so this upper-case spelling finds sqlite_sequence.
     */
    public static String sqliteSequenceTable = "SQLITE_SEQUENCE";
    /**
     * Both tables use this as their AUTOINCREMENT key, but neither projection includes it, so
     * readers never see it and buildValues never sets it.
     */
    public static String idColumn="_Id";

    public static String offerIdColumn= "Offer_Id";
    public static String offerTitleColumn= "Offer_Title";
    public static String offerCategoryColumn= "Offer_Category";
    public static String offerShortDescColumn= "Offer_Short_Desc";
    public static String offerFullDescColumn= "Offer_Full_Desc";
    public static String offerLogoUrlColumn= "Offer_Logo_Url";
    public static String offerInstallInstructionColumn="Offer_Install_Instruction";
    public static String offerPlayStoreUrlColumn= "Offer_Play_Store_Url";
    public static String offerAmountColumn= "Offer_Amount";
    public static String offerIsNewColumn= "Offer_Is_New";
    public static String offerTypeIdColumn= "Offer_Type_Id";
    public static String offerTypeDescColumn= "Offer_Type_Desc";
    public static String offerSubTypeIdColumn= "Offer_Sub_Type_Id";
    public static String offerSubTypeDescColumn= "Offer_Sub_Type_Desc";
    public static String offerClickCountColumn = "Offer_Click_Count";
    public static String offerBucketIdColumn = "Offer_Bucket_Id";
    public static String offerAmountEarnUptoColumn = "Offer_Amount_Earn_Upto";
    public static String offerBucket1Column = "Offer_Bucket1";
    public static String offerBucket2Column = "Offer_Bucket2";
    public static String offerBucket3Column = "Offer_Bucket3";
    public static String offerDay1Column = "Offer_Day1";
    public static String offerDay2Column = "Offer_Day2";
    public static String offerDay3Column = "Offer_Day3";
    public static String offerDay1AmountColumn = "Offer_Day1_Amount";
    public static String offerDay2AmountColumn = "Offer_Day2_Amount";
    public static String offerDay3AmountColumn = "Offer_Day3_Amount";
    public static String offerDataUsageRequiredColumn = "Offer_Data_Usage_Required";

    public static String installOfferIdColumn= "Install_Offer_Id";
    public static String installTransIdColumn= "Install_Trans_Id";
    public static String installPackageNameColumn= "Install_Package_Name";
    public static String installPlayStoreUrlColumn= "Install_Play_Store_Url";
    public static String installClickTimeStampColumn= "Install_Click_Time_Stamp";
    public static String installCompleteTimeStampColumn= "Install_Complete_Time_Stamp";
    public static String installStatusColumn= "Install_Status";
    public static String installTypeColumn= "Install_Type";
    public static String installReportStatusColumn= "Install_Report_Status";
    public static String installUninstallTimeStampColumn= "Install_Uninstall_Time_Stamp";
    public static String installBucketIdColumn = "Install_Bucket_Id";
    public static String installAmountEarnUptoColumn = "Install_Amount_Earn_Upto";
    public static String installBucket1Column = "Install_Bucket1";
    public static String installBucket2Column = "Install_Bucket2";
    public static String installBucket3Column = "Install_Bucket3";
    public static String installDay1Column = "Install_Day1";
    public static String installDay2Column = "Install_Day2";
    public static String installDay3Column = "Install_Day3";
    public static String installDay1AmountColumn = "Install_Day1_Amount";
    public static String installDay2AmountColumn = "Install_Day2_Amount";
    public static String installDay3AmountColumn = "Install_Day3_Amount";
    public static String installDataUsageRequiredColumn = "Install_Data_Usage_Required";
    public static String installDay1ReportStatusColumn = "Install_Day1_Report_Status";
    public static String installDay2ReportStatusColumn = "Install_Day2_Report_Status";
    public static String installDay3ReportStatusColumn = "Install_Day3_Report_Status";
    public static String installDataUsageReportStatusColumn = "Install_Data_Usage_Report_Status";

    /**
     * The string "0", bound as a query argument wherever a column must equal or exceed zero.
     */
    private static final String zeroValue = String.valueOf(0);

    private static Context appContext;

    /**
     * Offer_Id is NOT NULL UNIQUE, which lets insertOffer replace an offer by id and lets
     * getOffer, updateOffer and deleteOffer address a single row. The other text columns are NOT
     * NULL, so buildValues writes "" in place of null for them.
     */
    private static String createOfferTableSql="CREATE TABLE IF NOT EXISTS "+offerTable+
            "("+idColumn+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
            offerIdColumn+" TEXT NOT NULL UNIQUE,"+
            offerTitleColumn+" TEXT NOT NULL,"+
            offerCategoryColumn+" TEXT NOT NULL,"+
            offerShortDescColumn+" TEXT NOT NULL,"+
            offerFullDescColumn+" TEXT NOT NULL,"+
            offerLogoUrlColumn+" TEXT NOT NULL,"+
            offerInstallInstructionColumn+" TEXT NOT NULL,"+
            offerPlayStoreUrlColumn+" TEXT DEFAULT NULL,"+
            offerTypeIdColumn+ " INTEGER DEFAULT 1,"+
            offerTypeDescColumn+ " TEXT DEFAULT NULL,"+
            offerSubTypeIdColumn+ " INTEGER DEFAULT 1,"+
            offerSubTypeDescColumn+ " TEXT DEFAULT NULL,"+
            offerAmountColumn+ " REAL DEFAULT 0,"+
            offerIsNewColumn+ " INTEGER DEFAULT 1,"+
            offerClickCountColumn + " INTEGER DEFAULT 0,"+
            offerBucketIdColumn + " INTEGER DEFAULT 0,"+
            offerAmountEarnUptoColumn + " REAL DEFAULT 0,"+
            offerBucket1Column + " REAL DEFAULT 0,"+
            offerBucket2Column + " REAL DEFAULT 0,"+
            offerBucket3Column + " REAL DEFAULT 0,"+
            offerDay1Column + " INTEGER DEFAULT 0,"+
            offerDay2Column + " INTEGER DEFAULT 0,"+
            offerDay3Column + " INTEGER DEFAULT 0,"+
            offerDay1AmountColumn + " REAL DEFAULT 0,"+
            offerDay2AmountColumn + " REAL DEFAULT 0,"+
            offerDay3AmountColumn + " REAL DEFAULT 0,"+
            offerDataUsageRequiredColumn + " REAL DEFAULT 0"+
            ");";

    /**
     * Offer id, transaction id and package name are each UNIQUE, so an offer has at most one
     * install row. An insert that clashes on any of the three is either ignored or replaces the
     * clashing rows, depending on insertInstall's flag. Status, type and every report status start
     * at the AppConstants defaults when an insert omits them.
     */
    private static String createInstallTableSql="CREATE TABLE IF NOT EXISTS "+installHistoryTable+
            "("+idColumn+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
            installOfferIdColumn+" TEXT NOT NULL UNIQUE,"+
            installTransIdColumn+" TEXT NOT NULL UNIQUE,"+
            installPackageNameColumn +" TEXT NOT NULL UNIQUE,"+
            installPlayStoreUrlColumn +" TEXT NOT NULL,"+
            installClickTimeStampColumn+ " INTEGER DEFAULT 0,"+
            installCompleteTimeStampColumn+ " INTEGER DEFAULT 0,"+
            installStatusColumn+" INTEGER DEFAULT " + AppConstants.INSTALL_STATUS_DEFAULT +","+
            installTypeColumn + " INTEGER DEFAULT "+ AppConstants.INSTALL_TYPE_DEFAULT +","+
            installReportStatusColumn+ " INTEGER DEFAULT "+ AppConstants.REPORT_STATUS_PENDING +","+
            installUninstallTimeStampColumn+ " INTEGER DEFAULT 0,"+
            installBucketIdColumn + " INTEGER DEFAULT 0,"+
            installAmountEarnUptoColumn + " REAL DEFAULT 0,"+
            installBucket1Column + " REAL DEFAULT 0,"+
            installBucket2Column + " REAL DEFAULT 0,"+
            installBucket3Column + " REAL DEFAULT 0,"+
            installDay1Column + " INTEGER DEFAULT 0,"+
            installDay2Column + " INTEGER DEFAULT 0,"+
            installDay3Column + " INTEGER DEFAULT 0,"+
            installDay1AmountColumn + " REAL DEFAULT 0,"+
            installDay2AmountColumn + " REAL DEFAULT 0,"+
            installDay3AmountColumn + " REAL DEFAULT 0,"+
            installDataUsageRequiredColumn + " REAL DEFAULT 0,"+
            installDay1ReportStatusColumn + " INTEGER DEFAULT " + AppConstants.REPORT_STATUS_PENDING + ","+
            installDay2ReportStatusColumn + " INTEGER DEFAULT " + AppConstants.REPORT_STATUS_PENDING + ","+
            installDay3ReportStatusColumn + " INTEGER DEFAULT " + AppConstants.REPORT_STATUS_PENDING + ","+
            installDataUsageReportStatusColumn + " INTEGER DEFAULT " + AppConstants.REPORT_STATUS_PENDING +
            ");";

    /**
     * onCreate runs these in this order. Both use IF NOT EXISTS, so running them against existing
     * tables changes nothing.
     */
    private static String[] createStatements={createOfferTableSql,createInstallTableSql};

    /**
     * Tables removed by the drop-and-recreate branch of onUpgrade. A new table must go here and
     * into createStatements together.
     */
    private static String[] tableNames={offerTable,installHistoryTable};

    /**
     * Projection for every offer query. readOffer finds columns by name, so the order here does
     * not matter, but a column left out cannot be read back.
     */
    private static String[] offerColumns = {
            offerIdColumn,
            offerTitleColumn,
            offerCategoryColumn,
            offerShortDescColumn,
            offerFullDescColumn,
            offerLogoUrlColumn,
            offerInstallInstructionColumn,
            offerPlayStoreUrlColumn,
            offerTypeIdColumn,
            offerTypeDescColumn,
            offerSubTypeIdColumn,
            offerSubTypeDescColumn,
            offerAmountColumn,
            offerIsNewColumn,
            offerClickCountColumn,
            offerBucketIdColumn,
            offerAmountEarnUptoColumn,
            offerBucket1Column,
            offerBucket2Column,
            offerBucket3Column,
            offerDay1Column,
            offerDay2Column,
            offerDay3Column,
            offerDay1AmountColumn,
            offerDay2AmountColumn,
            offerDay3AmountColumn,
            offerDataUsageRequiredColumn
    };

    /**
     * Projection for every install query, read by name in readInstall in the same way.
     */
    private static String[] installColumns = {
            installOfferIdColumn,
            installTransIdColumn,
            installPackageNameColumn,
            installPlayStoreUrlColumn,
            installClickTimeStampColumn,
            installCompleteTimeStampColumn,
            installStatusColumn,
            installTypeColumn,
            installReportStatusColumn,
            installUninstallTimeStampColumn,
            installBucketIdColumn,
            installAmountEarnUptoColumn,
            installBucket1Column,
            installBucket2Column,
            installBucket3Column,
            installDay1Column,
            installDay2Column,
            installDay3Column,
            installDay1AmountColumn,
            installDay2AmountColumn,
            installDay3AmountColumn,
            installDataUsageRequiredColumn,
            installDay1ReportStatusColumn,
            installDay2ReportStatusColumn,
            installDay3ReportStatusColumn,
            installDataUsageReportStatusColumn
    };

    /**
     * Adds one column to an existing table with ALTER TABLE and ignores a null or empty
     * definition. SQLite rejects a column name that already exists, so execSQL throws in that case
     * and the caller's loop stops there.
     */
    private static void addColumn(SQLiteDatabase db, String tableName, String details){
        if(db == null || TextUtils.isEmpty(tableName) || TextUtils.isEmpty(details))
            return;
        // details is the whole definition, e.g. "Offer_Bucket_Id INTEGER DEFAULT 0" on offerTable
        // gives "ALTER TABLE myGenie_Offer ADD COLUMN Offer_Bucket_Id INTEGER DEFAULT 0", and
        // SQLite fills existing rows with that default.
        String statement = "ALTER TABLE " + tableName + " ADD COLUMN " + details;
        db.execSQL(statement);
    }

    /**
     * SQLiteOpenHelper runs onCreate or onUpgrade on the first getWritableDatabase or
     * getReadableDatabase call, not in this constructor. It chooses between them by comparing the
     * version stored in the file with the one given here.
     */
    public static class DbHelper extends SQLiteOpenHelper {

        public DbHelper(Context context){
            // Schema version 6. onUpgrade keeps data only for a target of 5 or 6, so a higher
            // number needs its own branch there or both tables are dropped.
            super(context, databaseName, null, 6);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            /** Create tables */
            try {
                for (String statement : createStatements) {
                    // Any exception is swallowed, so a failing statement skips the ones after it
                    // while the open still succeeds.
                    db.execSQL(statement);
                }
            }catch (Exception e){

            }
        }

        /**
         * SQLiteOpenHelper calls this only when the stored version is lower than the helper's, so
         * oldVersion < newVersion holds here and newVersion alone picks the branch. Example: a
         * version 4 database opened by this version 6 helper takes the second branch with
         * oldVersion 4. That adds the click count column, the other offer columns listed and every
         * install column listed.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if(oldVersion < newVersion && newVersion == 5 ){
                // Target 5: only the click count column is new, and existing rows get 0 from its
                // default.
                String clickCountColumn = offerClickCountColumn + " INTEGER DEFAULT 0";
                addColumn(db, offerTable, clickCountColumn);
            }else if(oldVersion < newVersion && newVersion == 6 ){

                // The click count column already exists from version 5 on; a null entry is skipped by addColumn
                String [] offerColumnDefinitions = new String[]{
                        oldVersion < 5 ? (offerClickCountColumn + " INTEGER DEFAULT 0") : null,
                        offerBucketIdColumn + " INTEGER DEFAULT 0",
                        offerAmountEarnUptoColumn + " REAL DEFAULT 0",
                        offerBucket1Column + " REAL DEFAULT 0",
                        offerBucket2Column + " REAL DEFAULT 0",
                        offerBucket3Column + " REAL DEFAULT 0",
                        offerDay1Column + " INTEGER DEFAULT 0",
                        offerDay2Column + " INTEGER DEFAULT 0",
                        offerDay3Column + " INTEGER DEFAULT 0",
                        offerDay1AmountColumn + " REAL DEFAULT 0",
                        offerDay2AmountColumn + " REAL DEFAULT 0",
                        offerDay3AmountColumn + " REAL DEFAULT 0",
                        offerDataUsageRequiredColumn + " REAL DEFAULT 0",
                };


                // Added whatever the old version is; only the offer list has a conditional entry.
                String [] installColumnDefinitions = new String[]{
                        installUninstallTimeStampColumn + " INTEGER DEFAULT 0",
                        installBucketIdColumn + " INTEGER DEFAULT 0",
                        installAmountEarnUptoColumn + " REAL DEFAULT 0",
                        installBucket1Column + " REAL DEFAULT 0",
                        installBucket2Column + " REAL DEFAULT 0",
                        installBucket3Column + " REAL DEFAULT 0",
                        installDay1Column + " INTEGER DEFAULT 0",
                        installDay2Column + " INTEGER DEFAULT 0",
                        installDay3Column + " INTEGER DEFAULT 0",
                        installDay1AmountColumn + " REAL DEFAULT 0",
                        installDay2AmountColumn + " REAL DEFAULT 0",
                        installDay3AmountColumn + " REAL DEFAULT 0",
                        installDataUsageRequiredColumn + " REAL DEFAULT 0",
                        installDay1ReportStatusColumn + " INTEGER DEFAULT " + AppConstants.REPORT_STATUS_PENDING,
                        installDay2ReportStatusColumn + " INTEGER DEFAULT " + AppConstants.REPORT_STATUS_PENDING,
                        installDay3ReportStatusColumn + " INTEGER DEFAULT " + AppConstants.REPORT_STATUS_PENDING,
                        installDataUsageReportStatusColumn + " INTEGER DEFAULT " + AppConstants.REPORT_STATUS_PENDING
                };

                // One try covers both loops. The first addColumn that throws stops every later
                // column, including every install column. The exception is printed and the upgrade
                // otherwise completes.
                try {

                    for (String column : offerColumnDefinitions) {
                        addColumn(db, offerTable, column);
                    }

                    for (String column : installColumnDefinitions) {
                        addColumn(db, installHistoryTable, column);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }

            }else {
                // Any other target: both tables are dropped, discarding every offer and install
                // row.
                for (String table : tableNames) {
                    String statement = "DROP TABLE IF EXISTS " + table;
                    db.execSQL(statement);
                }
                // Recreates both tables empty with the full current column set.
                onCreate(db);
            }
        }
    }

    // Values are bound as parameters, so they are stored as given; only null becomes ""
    private static String nullToEmpty(String input){
        String ret="";
        if(input!=null){
            ret = input;
        }
        return ret;
    }

    /**
     * Maps an InstallRecord or an Offer onto ContentValues keyed by that table's column names,
     * leaving out _Id so SQLite assigns it. Any other object, or null, gives an empty
     * ContentValues. Text fields pass through nullToEmpty, so two records with a null id both
     * store "" and clash on the UNIQUE id column.
     */
    private static ContentValues buildValues(Object o){

        ContentValues contentValues = new ContentValues();

        if(o instanceof InstallRecord){

            InstallRecord installRecord = (InstallRecord)o;

            contentValues.put(installOfferIdColumn, nullToEmpty(installRecord.getOfferId()));
            contentValues.put(installTransIdColumn, nullToEmpty(installRecord.getTransId()));
            contentValues.put(installPackageNameColumn, nullToEmpty(installRecord.getPackageName()));
            contentValues.put(installPlayStoreUrlColumn, nullToEmpty(installRecord.getPlayStoreUrl()));
            contentValues.put(installClickTimeStampColumn, installRecord.getClickTimeStamp());
            contentValues.put(installCompleteTimeStampColumn, installRecord.getCompleteTimeStamp());
            contentValues.put(installStatusColumn, installRecord.getStatus());
            contentValues.put(installTypeColumn, installRecord.getType());
            contentValues.put(installReportStatusColumn, installRecord.getReportStatus());
            contentValues.put(installUninstallTimeStampColumn, installRecord.getUninstallTimeStamp());
            contentValues.put(installBucketIdColumn, installRecord.getBucketId());
            contentValues.put(installAmountEarnUptoColumn, installRecord.getAmountEarnUpto());
            contentValues.put(installBucket1Column, installRecord.getBucket1());
            contentValues.put(installBucket2Column, installRecord.getBucket2());
            contentValues.put(installBucket3Column, installRecord.getBucket3());
            contentValues.put(installDay1Column, installRecord.getDay1());
            contentValues.put(installDay2Column, installRecord.getDay2());
            contentValues.put(installDay3Column, installRecord.getDay3());
            contentValues.put(installDay1AmountColumn, installRecord.getDay1Amount());
            contentValues.put(installDay2AmountColumn, installRecord.getDay2Amount());
            contentValues.put(installDay3AmountColumn, installRecord.getDay3Amount());
            contentValues.put(installDataUsageRequiredColumn,installRecord.getDataUsageRequired());
            contentValues.put(installDay1ReportStatusColumn, installRecord.getDay1ReportStatus());
            contentValues.put(installDay2ReportStatusColumn, installRecord.getDay2ReportStatus());
            contentValues.put(installDay3ReportStatusColumn, installRecord.getDay3ReportStatus());
            contentValues.put(installDataUsageReportStatusColumn, installRecord.getDataUsageReportStatus());

        }else if (o instanceof Offer){

            Offer offer = (Offer)o;

            // The same value updateOffer uses as its key.
            contentValues.put(offerIdColumn, nullToEmpty(offer.getOfferAdId()));
            contentValues.put(offerTitleColumn,nullToEmpty(offer.getAppName()));
            contentValues.put(offerCategoryColumn,nullToEmpty(offer.getCategory()));
            contentValues.put(offerShortDescColumn, nullToEmpty(offer.getAppShortDesc()));
            contentValues.put(offerFullDescColumn, nullToEmpty(offer.getAppLongDesc()));
            contentValues.put(offerLogoUrlColumn, nullToEmpty(offer.getAppLogo()));
            contentValues.put(offerInstallInstructionColumn, nullToEmpty(offer.getInstallInstruction()));
            // The Play Store URL column takes getAppStoreId.
            contentValues.put(offerPlayStoreUrlColumn, nullToEmpty(offer.getAppStoreId()));
            contentValues.put(offerTypeIdColumn, offer.getOfferTypeId());
            contentValues.put(offerTypeDescColumn, nullToEmpty(offer.getTypeDesc()));
            contentValues.put(offerSubTypeIdColumn, offer.getOfferSubtypeId());
            contentValues.put(offerSubTypeDescColumn, nullToEmpty(offer.getOfferSubtypeDesc()));
            contentValues.put(offerAmountColumn, offer.getListCpiUserPerCountry());
            // Stored as 1 or 0; readOffer treats only 1 as true.
            contentValues.put(offerIsNewColumn, offer.isEnabled() ? 1 : 0);
            // The click count column is filled from getDisplayOrder, and readOffer passes it back
            // in the same constructor position.
            contentValues.put(offerClickCountColumn, offer.getDisplayOrder());
            contentValues.put(offerBucketIdColumn, offer.getBucketId());
            contentValues.put(offerAmountEarnUptoColumn, offer.getEarnUpto());
            contentValues.put(offerBucket1Column, offer.getCpiUserFirstBucket());
            contentValues.put(offerBucket2Column, offer.getCpiUserSecondBucket());
            contentValues.put(offerBucket3Column, offer.getCpiUserThirdBucket());
            contentValues.put(offerDay1Column, offer.getFirstDay());
            contentValues.put(offerDay2Column, offer.getSecondDay());
            contentValues.put(offerDay3Column, offer.getThirdDay());
            contentValues.put(offerDay1AmountColumn, offer.getFirstAmount());
            contentValues.put(offerDay2AmountColumn, offer.getSecondAmount());
            contentValues.put(offerDay3AmountColumn, offer.getThirdAmount());
            contentValues.put(offerDataUsageRequiredColumn, offer.getAppDataUsage());

        }

        return contentValues;
    }

    /**
     * Rebuilds an Offer from the cursor's current row. Values go to the constructor in the order
     * listed, which must match its parameter order. Any exception or error while reading gives
     * null; getAllOffers drops it and getOffer returns it. The cursor is neither moved nor closed
     * here.
     */
    private static Offer readOffer(Cursor cursor){

        Offer offer = null;

        try {
            offer = new Offer(
                    cursor.getString(cursor.getColumnIndex(offerIdColumn)),
                    cursor.getString(cursor.getColumnIndex(offerTitleColumn)),
                    cursor.getString(cursor.getColumnIndex(offerCategoryColumn)),
                    cursor.getString(cursor.getColumnIndex(offerShortDescColumn)),
                    cursor.getString(cursor.getColumnIndex(offerFullDescColumn)),
                    cursor.getString(cursor.getColumnIndex(offerLogoUrlColumn)),
                    cursor.getString(cursor.getColumnIndex(offerInstallInstructionColumn)),
                    cursor.getString(cursor.getColumnIndex(offerPlayStoreUrlColumn)),
                    cursor.getInt(cursor.getColumnIndex(offerTypeIdColumn)),
                    cursor.getString(cursor.getColumnIndex(offerTypeDescColumn)),
                    cursor.getInt(cursor.getColumnIndex(offerSubTypeIdColumn)),
                    cursor.getString(cursor.getColumnIndex(offerSubTypeDescColumn)),
                    cursor.getDouble(cursor.getColumnIndex(offerAmountColumn)),
                    cursor.getInt(cursor.getColumnIndex(offerIsNewColumn)) == 1,
                    cursor.getInt(cursor.getColumnIndex(offerClickCountColumn)),
                    cursor.getInt(cursor.getColumnIndex(offerBucketIdColumn)),
                    cursor.getDouble(cursor.getColumnIndex(offerAmountEarnUptoColumn)),
                    cursor.getDouble(cursor.getColumnIndex(offerBucket1Column)),
                    cursor.getDouble(cursor.getColumnIndex(offerBucket2Column)),
                    cursor.getDouble(cursor.getColumnIndex(offerBucket3Column)),
                    cursor.getInt(cursor.getColumnIndex(offerDay1Column)),
                    cursor.getInt(cursor.getColumnIndex(offerDay2Column)),
                    cursor.getInt(cursor.getColumnIndex(offerDay3Column)),
                    cursor.getDouble(cursor.getColumnIndex(offerDay1AmountColumn)),
                    cursor.getDouble(cursor.getColumnIndex(offerDay2AmountColumn)),
                    cursor.getDouble(cursor.getColumnIndex(offerDay3AmountColumn)),
                    cursor.getDouble(cursor.getColumnIndex(offerDataUsageRequiredColumn))
                    );
        }catch (Exception e){

        }catch (Throwable e){

        }
        return offer;
    }

    /**
     * Returns the offer with this Offer_Id, or null when the id is empty, not above zero, not
     * stored or unreadable. Example: "42" runs the query, while "0" or "-3" return null without
     * touching the database.
     */
    public static Offer getOffer(String id){
        Offer offer = null;
        // The id must parse as a positive int. Parsing happens before the try, so a non-numeric id
        // throws NumberFormatException to the caller. The raw id is used in the query, as stored.
        if(!TextUtils.isEmpty(id) && Integer.parseInt(id) > 0){
            SQLiteDatabase db = readableDb();
            Cursor cursor = null;
            try {
                cursor = db.query(offerTable,offerColumns, offerIdColumn + "=?",new String[]{id},null,null,null);
                // Offer_Id is UNIQUE, so moveToFirst reaches the only matching row if there is
                // one.
                offer = cursor.moveToFirst() ? readOffer(cursor) : null;
            }catch (Exception e){

            }catch (Throwable e){

            }finally {
                // The cursor is closed on every path, including when readOffer fails.
                if (cursor != null) cursor.close();
            }
        }
        return offer;
    }

    /**
     * Inserts each offer through insertOffer, which takes and releases its own reference per
     * offer; there is no shared transaction. The result adds up the row ids insertOffer returns,
     * so it is not a row count, and a failed offer adds 0 or -1. A null list returns 0.
     */
    public static long insertOffers(List<Offer> offers){
        long ret = 0;

        try {
            for (Offer offer : offers)
                ret += insertOffer(offer);

        }catch (Exception e){

        }catch (Throwable e){

        }

        return ret;
    }

    /**
     * Writes one offer with CONFLICT_REPLACE, so an existing row with the same Offer_Id is deleted
     * and reinserted and gets a new _Id. Returns the new row id, -1 when SQLite reports an error,
     * or 0 when an exception is thrown.
     */
    public static long insertOffer(Offer offer){
        SQLiteDatabase db = writableDb();
        long ret = 0;
        try {
            ContentValues values = buildValues(offer);
            ret = db.insertWithOnConflict(offerTable,null,values,SQLiteDatabase.CONFLICT_REPLACE);
        }catch (Exception e){

        }catch (Throwable e){

        }finally {
            // Runs after failures too, so each writableDb call is paired with exactly one close.
            db.close();
        }
        return ret;
    }

    /**
     * replace decides what happens when the record's offer id, transaction id or package name
     * already exists. True deletes every row that clashes on any of them, so up to three old rows
     * can go, then inserts this one. False keeps the old rows and returns -1.
     */
    public static long insertInstall(InstallRecord installRecord,boolean replace){
        SQLiteDatabase db = writableDb();
        long ret = 0;
        try {
            ContentValues values = buildValues(installRecord);
            ret = db.insertWithOnConflict(installHistoryTable,null,values,replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
        }catch (Exception e){

        }catch (Throwable e){

        }finally {
            db.close();
        }
        return ret;
    }

    /**
     * Overwrites every offer column of the row with the same Offer_Id, keeping its _Id. Returns 1
     * when the row is found, and 0 when no row has that id or an exception occurs. It never
     * creates a row.
     */
    public static long updateOffer(Offer offer){
        SQLiteDatabase db = writableDb();
        long ret = 0;

        // The key goes through nullToEmpty as buildValues stores it, so a null id matches the
        // stored empty value.
        String id = nullToEmpty(offer.getOfferAdId());

        try {
            ContentValues values = buildValues(offer);
            ret = db.update(offerTable, values, offerIdColumn + "=?", new String[]{id});
        }catch (Exception e){

        }catch (Throwable e){

        }finally {
            db.close();
        }
        return ret;
    }

    /**
     * Overwrites every install column of the row with a matching offer id, returning 1 when found
     * and 0 otherwise. If the new transaction id or package name belongs to another row, the
     * UNIQUE constraint makes the update throw, so 0 comes back and both rows stay unchanged.
     */
    public static long updateInstall(InstallRecord installRecord){
        SQLiteDatabase db = writableDb();
        long ret = 0;

        // The row is matched by offer id, not _Id, passed through nullToEmpty as it was stored.
        String offerId = nullToEmpty(installRecord.getOfferId());

        try {
            ContentValues values = buildValues(installRecord);
            ret = db.update(installHistoryTable,values,installOfferIdColumn + "=?", new String[]{offerId});
        }catch (Exception e){

        }catch (Throwable e){

        }finally {
            db.close();
        }
        return ret;
    }

    /**
     * Returns every stored offer in whatever order SQLite yields, since no ORDER BY is given. Rows
     * readOffer cannot rebuild are skipped. A failed query returns the offers read so far, or an
     * empty list, never null.
     */
    public static List<Offer> getAllOffers(){
        List<Offer> offers = new ArrayList<>();
        SQLiteDatabase db = readableDb();
        Cursor cursor = null;
        try {
            cursor = db.query(offerTable,offerColumns,null,null,null,null,null);
            if(cursor.moveToFirst()){
                do{
                    Offer offer = readOffer(cursor);
                    if(offer != null){
                        offers.add(offer);
                    }
                }while (cursor.moveToNext());
            }
        }catch (Exception e){

        }catch (Throwable e){

        }finally {
            if (cursor != null) cursor.close();
        }

        return offers;
    }

    /**
     * Finds rows with status INSTALL_STATUS_COMPLETE, report status REPORT_STATUS_REPORTED,
     * uninstall time 0, a bucket id above 0, a positive value in dayColumn and
     * REPORT_STATUS_PENDING in the reportStatus column. Both arguments are column names pasted
     * into the SQL, not values. Example: with installDay2Column and installDay2ReportStatusColumn,
     * a complete, reported, installed row with bucket 3 and day 2 set to 5 is returned until its
     * day-2 report status changes.
     */
    public static List<InstallRecord> getPendingInstalls(String dayColumn, String reportStatus) {
        Cursor cursor = null;
        List<InstallRecord> installRecords = new ArrayList<InstallRecord>();
        SQLiteDatabase db = readableDb();
        try {
            // The bound "0" strings compare numerically, since SQLite applies a column's numeric
            // affinity to an untyped operand.
            cursor = db.query(installHistoryTable, installColumns, installStatusColumn+ "=? AND " +
                            installReportStatusColumn + "=? AND " + installUninstallTimeStampColumn + "=? AND "+
                            installBucketIdColumn + ">? AND " + dayColumn + ">? AND " + reportStatus + "=?",
                    new String[]{String.valueOf(AppConstants.INSTALL_STATUS_COMPLETE), String.valueOf(AppConstants.REPORT_STATUS_REPORTED), zeroValue,
                            zeroValue, zeroValue, String.valueOf(AppConstants.REPORT_STATUS_PENDING)},
                    null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    InstallRecord installRecord = readInstall(cursor);
                    if (installRecord != null) {
                        installRecords.add(installRecord);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {

        } catch (Throwable e) {

        } finally {
            if (cursor != null) cursor.close();
        }
        return installRecords;
    }

    /**
     * Returns rows with status INSTALL_STATUS_COMPLETE, report status REPORT_STATUS_PENDING and
     * uninstall time 0. It works like getPendingInstalls but without the bucket and day
     * conditions.
     */
    public static List<InstallRecord> getReportableInstalls(){
        Cursor cursor = null;
        List<InstallRecord> installRecords = new ArrayList<InstallRecord>();
        SQLiteDatabase db = readableDb();
        try {
            cursor = db.query(installHistoryTable,installColumns,installStatusColumn + "=? AND " + installReportStatusColumn + "=? AND " + installUninstallTimeStampColumn +"=?",
                    new String[]{String.valueOf(AppConstants.INSTALL_STATUS_COMPLETE),String.valueOf(AppConstants.REPORT_STATUS_PENDING),zeroValue},null,null,null);
            if(cursor.moveToFirst()){
                do {
                    InstallRecord installRecord = readInstall(cursor);
                    if(installRecord != null){
                        installRecords.add(installRecord);
                    }
                }while (cursor.moveToNext());
            }
        }catch (Exception e){

        }catch (Throwable e){

        }finally {
            if (cursor != null) cursor.close();
        }
        return installRecords;
    }

    /**
     * Deletes the offer with this Offer_Id and returns true when a row was removed. The id must
     * pass the same positive-integer check as getOffer, so a non-numeric id throws
     * NumberFormatException to the caller.
     */
    public static boolean deleteOffer(String offerId){
        boolean result = false;
        if(!TextUtils.isEmpty(offerId) && Integer.parseInt(offerId) > 0){
            SQLiteDatabase db = readableDb();
           try {
               result = db.delete(offerTable, offerIdColumn +"=?",new String[]{offerId}) > 0;
           }catch (Exception e){

           }catch (Throwable e){

           }
        }
        return result;
    }

    /**
     * Deletes every row of the named table, whose name goes straight into the SQL, so it must be
     * an existing table such as offerTable. With deleteSequence true and at least one row removed,
     * the table's sqlite_sequence entry goes too, so the next insert gets _Id 1. An already empty
     * table keeps its counter. Returns whether any row was deleted.
     */
    public static boolean clearTable(String table,boolean deleteSequence){
        SQLiteDatabase db = writableDb();
        int result = 0;
        try {
            result = db.delete(table,null,null);
            if(deleteSequence && result > 0){
                String sequenceDelete = "NAME=?";
                db.delete(sqliteSequenceTable,sequenceDelete,new String[]{table});
            }

        }catch (Exception e){

        }catch (Throwable e){

        }finally {
            db.close();
        }
        return result > 0;
    }

    /**
     * Returns the install row for an offer id, under the same positive-integer precondition as
     * getOffer. Install_Offer_Id is UNIQUE, so at most one row matches.
     */
    public static InstallRecord getInstallByOfferId(String offerId){
        InstallRecord installRecord = null;
        if(!TextUtils.isEmpty(offerId) && Integer.parseInt(offerId) > 0){
            SQLiteDatabase db = readableDb();
            Cursor cursor = null;
            try {
                cursor = db.query(installHistoryTable,installColumns,installOfferIdColumn + "=?",new String[]{offerId},null,null,null);
                installRecord = cursor.moveToFirst() ? readInstall(cursor) : null;
            }catch (Exception e){

            }catch (Throwable e){

            }finally {
                if (cursor != null) cursor.close();
            }
        }
        return installRecord;
    }

    /**
     * Returns the install row for a package name, or null when the name is empty, unknown or
     * unreadable. No numeric check applies here.
     */
    public static InstallRecord getInstallByPackage(String packageName){
        InstallRecord installRecord = null;
        if(!TextUtils.isEmpty(packageName)){
            SQLiteDatabase db = readableDb();
            Cursor cursor = null;
            try {
                // The package name is UNIQUE, so at most one row can match.
                cursor = db.query(installHistoryTable,installColumns,installPackageNameColumn + "=?",new String[]{packageName},null,null,null);
                installRecord = cursor.moveToFirst() ? readInstall(cursor) : null;
            }catch (Exception e) {

            }catch (Throwable e) {

            }finally {
                if (cursor != null) cursor.close();
            }
        }
        return installRecord;
    }

    /**
     * Rebuilds an InstallRecord from the cursor's current row the way readOffer does, reading the
     * three timestamps as longs. Any failure gives null, which the list methods skip and the
     * lookups return.
     */
    private static InstallRecord readInstall(Cursor cursor){
        InstallRecord installRecord = null;
        try {
            installRecord = new InstallRecord(
                    cursor.getString(cursor.getColumnIndex(installOfferIdColumn)),
                    cursor.getString(cursor.getColumnIndex(installTransIdColumn)),
                    cursor.getString(cursor.getColumnIndex(installPackageNameColumn)),
                    cursor.getString(cursor.getColumnIndex(installPlayStoreUrlColumn)),
                    cursor.getLong(cursor.getColumnIndex(installClickTimeStampColumn)),
                    cursor.getLong(cursor.getColumnIndex(installCompleteTimeStampColumn)),
                    cursor.getInt(cursor.getColumnIndex(installStatusColumn)),
                    cursor.getInt(cursor.getColumnIndex(installTypeColumn)),
                    cursor.getInt(cursor.getColumnIndex(installReportStatusColumn)),
                    cursor.getLong(cursor.getColumnIndex(installUninstallTimeStampColumn)),
                    cursor.getInt(cursor.getColumnIndex(installBucketIdColumn)),
                    cursor.getDouble(cursor.getColumnIndex(installAmountEarnUptoColumn)),
                    cursor.getDouble(cursor.getColumnIndex(installBucket1Column)),
                    cursor.getDouble(cursor.getColumnIndex(installBucket2Column)),
                    cursor.getDouble(cursor.getColumnIndex(installBucket3Column)),
                    cursor.getInt(cursor.getColumnIndex(installDay1Column)),
                    cursor.getInt(cursor.getColumnIndex(installDay2Column)),
                    cursor.getInt(cursor.getColumnIndex(installDay3Column)),
                    cursor.getDouble(cursor.getColumnIndex(installDay1AmountColumn)),
                    cursor.getDouble(cursor.getColumnIndex(installDay2AmountColumn)),
                    cursor.getDouble(cursor.getColumnIndex(installDay3AmountColumn)),
                    cursor.getDouble(cursor.getColumnIndex(installDataUsageRequiredColumn)),
                    cursor.getInt(cursor.getColumnIndex(installDay1ReportStatusColumn)),
                    cursor.getInt(cursor.getColumnIndex(installDay2ReportStatusColumn)),
                    cursor.getInt(cursor.getColumnIndex(installDay3ReportStatusColumn)),
                    cursor.getInt(cursor.getColumnIndex(installDataUsageReportStatusColumn))
            );
        }catch (Exception e){

        }catch (Throwable e){

        }
        return installRecord;
    }

    /**
     * Must run before any other method. The helper is created only on the first call, so a later
     * call with another Context replaces appContext but keeps the first helper.
     */
    public static void init(Context context){
        appContext = context;
        if(helper == null){
            helper = new DbHelper(context);
        }
    }

    /**
     * Synchronized on the class together with readableDb, so the helper's open calls from these
     * two never run at the same time.
     */
    private synchronized static SQLiteDatabase writableDb(){
        // Each writer takes its own reference, so its close() leaves the shared database open for
        // queries running on other threads.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.acquireReference();
        return db;
    }

    /**
     * Hands out the helper's shared database without taking an extra reference, so callers must
     * not close it. The read methods here close only their cursors.
     */
    private synchronized static SQLiteDatabase readableDb(){
        return helper.getReadableDatabase();
    }


}
