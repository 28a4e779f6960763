/*
 * Keeps one process-wide handle to the app's SQLite database and builds or migrates its schema.
 * getInstance lazily creates the singleton and the nested helper from the first Context it
 * receives; later contexts are ignored. open() hands out the cached writable database and fetches
 * a fresh one through the helper when the field is null or closed, while close() closes that same
 * shared object. The helper creates every table on a fresh install and, on upgrade, runs migration
 * steps in order from the stored version up to DATABASE_VERSION.
 */
package it.garnotix.self_db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import it.garnotix.self_db.dao.generic_message.GenericMessageSchema;
import it.garnotix.self_db.dao.ko_satispay_transaction.SatispayKoTransactionSchema;
import it.garnotix.self_db.dao.ko_stripe_transaction.StripeKoTransactionSchema;
import it.garnotix.self_db.dao.notification.NotificationSchema;
import it.garnotix.self_db.dao.satispay_transaction.SatispayPendingTransactionSchema;
import it.garnotix.self_db.dao.stripe_transaction.StripePendingTransactionSchema;
import it.garnotix.self_db.dao.transazione.TransazioneSchema;
import it.garnotix.self_db.dao.transazionetemp.TransazioneTempSchema;
import it.garnotix.self_db.dao.transazionetemp.p2p.P2PBonusComplementaryRecordSchema;
import it.garnotix.self_db.dao.wallet.WalletSchema;

public class Database {
    private static final String LOG_TAG = "Database";
    private static final String DATABASE_NAME = "Database";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, so a new step has
     * to be appended to every branch of onUpgrade and the new table added to onCreate.
     */
    private static final int  DATABASE_VERSION = 17;
    /**
     * Static, and assigned only once, inside getInstance, together with instance.
     */
    private static SQLiteOpenHelper dbHelper;
    private static Database instance;
    /**
     * One connection shared by every caller of open(); closing it affects all of them.
     */
    private SQLiteDatabase sqLiteDatabase;

    private Database(){}

    /**
     * Synchronized so two threads cannot both see instance as null and build two helpers on the
     * same file.
     */
    public static synchronized Database getInstance(Context context){
        if (instance == null){
            instance = new Database();
            dbHelper = new SelfBlueDBHelper(context) ;
        }
        return instance;
    }


    /**
     * The first getWritableDatabase call is what triggers onConfigure and then onCreate or
     * onUpgrade, so schema work happens lazily here rather than in getInstance.
     */
    public synchronized SQLiteDatabase open() {
        if(sqLiteDatabase == null)
            Log.v(LOG_TAG,"open(), sqLiteDatabase = null");
        else
            Log.v(LOG_TAG,"open(), sqLiteDatabase != null and sqLiteDatabase.isOpen() = " + sqLiteDatabase.isOpen());

        // A closed SQLiteDatabase cannot be reused, so after close() the next open() asks the
        // helper for a new one.
        if(sqLiteDatabase == null || !sqLiteDatabase.isOpen())
            sqLiteDatabase = dbHelper.getWritableDatabase();

        return sqLiteDatabase;
    }

    public void close() {
        if(sqLiteDatabase == null)
            Log.v(LOG_TAG,"close(), sqLiteDatabase = null");
        else
            Log.v(LOG_TAG,"close(), sqLiteDatabase != null and sqLiteDatabase.isOpen() = " + sqLiteDatabase.isOpen());

        // Leaves the closed object in the field; open() detects it through isOpen() and replaces
        // it.
        if(sqLiteDatabase != null && sqLiteDatabase.isOpen())
            sqLiteDatabase.close();
    }

    // ---- INTERNAL CLASSES ----
    private static class SelfBlueDBHelper extends SQLiteOpenHelper {

        SelfBlueDBHelper(Context context) {
            // The name is the database file name, the version is compared with the stored one, and
            // the null factory means default cursors.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(LOG_TAG, "onCreate");

            // Runs only when the file has no schema yet and builds the current layout directly, so
            // a fresh install never passes through the migration steps.
            TransazioneSchema.onCreate(db);
            WalletSchema.onCreate(db);
            NotificationSchema.onCreate(db);
            createTransactionTempAndItsComplementarySchemas(db);
            StripePendingTransactionSchema.onCreate(db);
            SatispayPendingTransactionSchema.onCreate(db);
            GenericMessageSchema.onCreate(db);
            StripeKoTransactionSchema.onCreate(db);
            SatispayKoTransactionSchema.onCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(LOG_TAG, "onUpgrade: " + oldVersion + "-->" + newVersion);

            // Each branch starts at the step for oldVersion and then runs every later step in
            // order, ending at 17. For example, oldVersion 12 runs 12→13, 13→14, 14→15, 15→16 and
            // 16→17. Any version below 8 first gets the v8 wallet change and then follows the v8
            // path.
            if(oldVersion < 8){
                migrateToVersionEight(db);
                migrateFromEightToTen(db);
                migrateFromTenToEleven(db);
                migrateFromElevenToTwelve(db);
                migrateFromTwelveToThirteen(db);
                migrateFromThirteenToFourteen(db);
                migrateFromFourteenToFifteen(db);
                migrateFromFifteenToSixteen(db);
                migrateFromSixteenToSeventeen(db);
            }else if(oldVersion == 8){
                migrateFromEightToTen(db);
                migrateFromTenToEleven(db);
                migrateFromElevenToTwelve(db);
                migrateFromTwelveToThirteen(db);
                migrateFromThirteenToFourteen(db);
                migrateFromFourteenToFifteen(db);
                migrateFromFifteenToSixteen(db);
                migrateFromSixteenToSeventeen(db);
            } else if(oldVersion == 9){
                migrateFromNineToTen(db);
                migrateFromTenToEleven(db);
                migrateFromElevenToTwelve(db);
                migrateFromTwelveToThirteen(db);
                migrateFromThirteenToFourteen(db);
                migrateFromFourteenToFifteen(db);
                migrateFromFifteenToSixteen(db);
                migrateFromSixteenToSeventeen(db);
            } else if(oldVersion == 10){
                migrateFromTenToEleven(db);
                migrateFromElevenToTwelve(db);
                migrateFromTwelveToThirteen(db);
                migrateFromThirteenToFourteen(db);
                migrateFromFourteenToFifteen(db);
                migrateFromFifteenToSixteen(db);
                migrateFromSixteenToSeventeen(db);
            } else if(oldVersion == 11){
                migrateFromElevenToTwelve(db);
                migrateFromTwelveToThirteen(db);
                migrateFromThirteenToFourteen(db);
                migrateFromFourteenToFifteen(db);
                migrateFromFifteenToSixteen(db);
                migrateFromSixteenToSeventeen(db);
            } else if(oldVersion == 12){
                migrateFromTwelveToThirteen(db);
                migrateFromThirteenToFourteen(db);
                migrateFromFourteenToFifteen(db);
                migrateFromFifteenToSixteen(db);
                migrateFromSixteenToSeventeen(db);
            } else if(oldVersion == 13) {
                migrateFromThirteenToFourteen(db);
                migrateFromFourteenToFifteen(db);
                migrateFromFifteenToSixteen(db);
                migrateFromSixteenToSeventeen(db);
            } else if(oldVersion == 14) {
                SelfBlueDBHelper.this.migrateFromFourteenToFifteen(db);
                SelfBlueDBHelper.this.migrateFromFifteenToSixteen(db);
                SelfBlueDBHelper.this.migrateFromSixteenToSeventeen(db);
            } else if(oldVersion == 15) {
                migrateFromFifteenToSixteen(db);
                migrateFromSixteenToSeventeen(db);
            }else if(oldVersion == 16) {
                migrateFromSixteenToSeventeen(db);
            }
        }

        @Override
        public void onConfigure(SQLiteDatabase db){
            super.onConfigure(db);
            // onConfigure runs on every open before onCreate or onUpgrade, so foreign keys are
            // enforced during schema building and all later statements. SQLite keeps this setting
            // per connection, and it is off by default.
            db.setForeignKeyConstraintsEnabled(true);
        }

        /**
         * The temp-transaction table and its complementary table are always created as a pair,
         * here and in migrateFromEightToTen.
         */
        private void createTransactionTempAndItsComplementarySchemas(SQLiteDatabase db) {
            TransazioneTempSchema.onCreate(db);
            P2PBonusComplementaryRecordSchema.onCreate(db);
        }


        private void migrateToVersionEight(SQLiteDatabase db) {
            Log.i(LOG_TAG, "Migrating to v." + 8 + " ");
            WalletSchema.onUpdateToDBVersionEight(db);
        }

        /**
         * Goes from 8 straight to 10, with no separate step for 9, by creating both the
         * notification tables and the temp-transaction tables.
         */
        private void migrateFromEightToTen(SQLiteDatabase db) {
            Log.i(LOG_TAG, "Migrating from v.8 to v." + 10 + " ");
            NotificationSchema.onCreate(db);
            createTransactionTempAndItsComplementarySchemas(db);
        }

        private void migrateFromNineToTen(SQLiteDatabase db) {
            Log.i(LOG_TAG, "Migrating from v.9 to v." + 10 + " ");
            NotificationSchema.onUpdateFromNineToTen(db);

            // These are the same two creates that createTransactionTempAndItsComplementarySchemas
            // performs.
            TransazioneTempSchema.onCreate(db);
            P2PBonusComplementaryRecordSchema.onCreate(db);
        }

        private void migrateFromTenToEleven(SQLiteDatabase db) {
            Log.i(LOG_TAG, "Migrating from v." + 10 + " to v." + 11 + " ");
            WalletSchema.onUpdateToDBVersionEleven(db);
        }

        private void migrateFromElevenToTwelve(SQLiteDatabase db) {
            Log.i(LOG_TAG, "Migrating from v." + 11 + " to v." + 12 + " ");
            StripePendingTransactionSchema.onCreate(db);
        }

        private void migrateFromTwelveToThirteen(SQLiteDatabase db) {
            Log.i(LOG_TAG, "Migrating from v." + 12 + " to v." + 13 + " ");
            GenericMessageSchema.onCreate(db);
            SatispayPendingTransactionSchema.onCreate(db);
        }

        private void migrateFromThirteenToFourteen(SQLiteDatabase db) {
            Log.i(LOG_TAG, "Migrating from v." + 13 + " to v." + 14 + " ");
            WalletSchema.onUpdateToDBVersionFourteen(db);
        }

        private void migrateFromFourteenToFifteen(SQLiteDatabase db) {
            Log.i(LOG_TAG, "Migrating from v." + 14 + " to v." + 15 + " ");
            WalletSchema.onUpdateToDBVersionFifteen(db);
        }

        private void migrateFromFifteenToSixteen(SQLiteDatabase db) {
            Log.i(LOG_TAG, "Migrating from v." + 15 + " to v." + 16 + " ");
            StripeKoTransactionSchema.onCreate(db);
        }

        private void migrateFromSixteenToSeventeen(SQLiteDatabase db){
            Log.i(LOG_TAG, "Migrating from v." + 16 + " to v." + 17 + " ");
            // SatispayKoTransactionSchema.onCreate drops any existing table first, so this step
            // starts the table empty.
            SatispayKoTransactionSchema.onCreate(db);
        }
    }
}
