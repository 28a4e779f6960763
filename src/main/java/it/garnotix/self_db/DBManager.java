/*
 * Gives the app one shared entry point to its local database and to a per-wallet backup of
 * transaction packets. One instance is created lazily from the application context. Each data
 * method opens the shared Database, wraps it in a new DAO for one table and returns that DAO's
 * result. Those tables cover transactions, temporary transactions, P2P records, notifications,
 * wallets, Stripe and Satispay pending and failed payments, and generic messages. Inserting and
 * deleting transactions by location and merchant also update the BackupManager for a wallet, and a
 * BackupManagerNotInitializedException from that step is only logged. A flag, set when the
 * foreground service obtains the instance, decides who may close the database.
 */
package it.garnotix.self_db;

import android.content.Context;
import android.util.Log;

import it.garnotix.self_db.backup_on_file.BackupAccessPacketsOperationParameters;
import it.garnotix.self_db.backup_on_file.BackupManager;
import it.garnotix.self_db.backup_on_file.BackupManagerNotInitializedException;
import it.garnotix.self_db.backup_on_file.CachedTransactionDTO;
import it.garnotix.self_db.backup_on_file.DeleteAllAccessPacketsOperationParameters;
import it.garnotix.self_db.backup_on_file.InitOperationParameters;
import it.garnotix.self_db.backup_on_file.ReadAllAccessPacketsOperationParameters;
import it.garnotix.self_db.dao.Database;
import it.garnotix.self_db.dao.generic_message.GenericMessageDAO;
import it.garnotix.self_db.dao.ko_satispay_transaction.SatispayKoTransactionDAO;
import it.garnotix.self_db.dao.ko_stripe_transaction.StripeKoTransactionDAO;
import it.garnotix.self_db.dao.notification.NotificationDAO;
import it.garnotix.self_db.dao.satispay_transaction.SatispayPendingTransactionDAO;
import it.garnotix.self_db.dao.stripe_transaction.StripePendingTransactionDAO;
import it.garnotix.self_db.dao.transazione.TransazioneDAO;
import it.garnotix.self_db.dao.transazionetemp.TempTransactionDAO;
import it.garnotix.self_db.dao.transazionetemp.p2p.P2PBonusComplementaryRecordDAO;
import it.garnotix.self_db.dao.wallet.WalletDAO;
import it.garnotix.self_db.model.FirebaseNotification;
import it.garnotix.self_db.model.P2PBonusComplementaryRecord;
import it.garnotix.self_db.model.SatispayKoTransaction;
import it.garnotix.self_db.model.SatispayPendingTransaction;
import it.garnotix.self_db.model.StripeKoTransaction;
import it.garnotix.self_db.model.StripePendingTransaction;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.TransazioneTemp;
import it.garnotix.self_db.model.Wallet;

import java.util.List;

public class DBManager
{

    private static final String LOG_TAG = "DBManager";

    /**
     * Shared database handle; every method calls open() on it before building its DAO instead of
     * keeping a connection of its own.
     */
    private final Database database;

    /**
     * The single instance, created on the first getInstance call; nothing here resets it, so
     * closeDB closes the database but keeps this object.
     */
    private static DBManager dbManager;

    /**
     * Writes transaction packets to a per-wallet backup; it is set in the constructor, and every
     * use still checks it for null and then skips the backup step.
     */
    private BackupManager backupManager = null;

    /**
     * Becomes true once the foreground service asks for the instance and false again after any
     * closeDB that actually closes; while true, closeDB ignores every caller except that service.
     */
    private boolean foregroundServiceIsRunning = false;

    private void setForegroundServiceIsRunning(boolean b)
    {
        this.foregroundServiceIsRunning = b;
    }



    /**
     * Private so instances come only from getInstance, which passes the application context.
     */
    private DBManager(Context context)
    {
        this.database = Database.getInstance(context);
        this.backupManager = new BackupManager(context);
    }

    /**
     * Returns the shared instance, building it on the first call; synchronized on the class so two
     * threads cannot both see null and create two instances. The caller's own context is tested
     * against SelfBlueForegroundService, so only a call made by the service sets the running flag,
     * and calls from other components never clear it.
     */
    public static synchronized DBManager getInstance(Context context)
    {

        if (dbManager == null)
        {
            // Only the application context is kept, so the singleton holds no reference to
            // whichever Activity or Service happened to call first.
            dbManager = new DBManager(context.getApplicationContext());
        }

        if (context instanceof SelfBlueForegroundService)
        {
            dbManager.setForegroundServiceIsRunning(true);
        }

        return dbManager;
    }

    /**
     * Sends an init operation carrying the alias and file path to the backup manager; nothing is
     * caught or logged here, and with no backup manager the call does nothing.
     */
    public void initializeBackupManager(String alias, String filePath) throws SecurityException
    {
        if (backupManager == null)
            return;
        backupManager.performOperationForWallet(new InitOperationParameters(alias, filePath));
    }


    /**
     * Closes only when the caller is the foreground service or the service has not registered, so
     * other components cannot close the database under the service. Closing clears the flag, so
     * after the service closes it any caller may close again. This lock is the instance, not the
     * class lock taken by getInstance.
     */
    public synchronized void closeDB(Context context)
    {
        if(context instanceof SelfBlueForegroundService || !this.foregroundServiceIsRunning)
        {
            Log.i(LOG_TAG,"closeDB");
            database.close();
            setForegroundServiceIsRunning(false);
        }
    }



    /**
     * Each data method below has the same shape: open the shared database, build a DAO for this
     * call only, delegate, and return the DAO's result unchanged.
     */
    public List<Transazione> getAllTransactionsByLocationCodeAndMerchantId(Long locationCode, Long merchantId)
    {
        Log.i(LOG_TAG, "getAllTransactionsByLocationCodeAndMerchantId");
        return new TransazioneDAO(database.open()).findAllByLocationCodeAndMerchantId(locationCode, merchantId);
    }

    /**
     * Stores the row locally first, then appends its packet and timestamp to the backup of
     * walletId. A BackupManagerNotInitializedException from the backup is logged and swallowed, so
     * the database row stays and the caller sees no exception; a SecurityException from the backup
     * is not caught.
     */
    public void insertTransaction(Transazione transazione, int walletId) throws BackupManagerNotInitializedException, SecurityException
    {
        Log.i(LOG_TAG, "insertTransaction");

        new TransazioneDAO(database.open()).insert(transazione);
        if (backupManager == null)
            return;
        try
        {
            backupManager.performOperationForWallet(new BackupAccessPacketsOperationParameters(walletId, transazione.getPacket(), transazione.getTimestamp()));
        } catch (BackupManagerNotInitializedException bmne)
        {
            Log.e(LOG_TAG, "BackupManagerNotInitializedException: " + bmne.getMessage());
        }
    }

    public boolean containsTransactions() { // Restituisce true se c'è almeno una transazione
        Log.i(LOG_TAG, "containsTransactions");
        return new TransazioneDAO(database.open()).containsTransactions();
    }

    /**
     * Checks the local table only; packets that exist just in the backup are not searched.
     */
    public boolean containsTransactionWithPacket(String packet)
    {
        Log.i(LOG_TAG,"containsTransactionWithPacket");
        return new TransazioneDAO(database.open()).containsTransactionWithPacket(packet);
    }

    /**
     * Unlike the location-and-merchant delete, this touches only the database and leaves every
     * wallet backup as it is.
     */
    public void deleteAllTransactions() {
        Log.i(LOG_TAG, "deleteAllTransactions");
        new TransazioneDAO(database.open()).deleteAll();
    }

    /**
     * Reports whether any wallet has at least one packet in its backup. Wallets are read in the
     * order getAllWallets returns them, and the first non-empty array ends the loop with true; for
     * example wallets holding 0, 2 and 0 packets return true at the second. A
     * BackupManagerNotInitializedException gives false at once, without reading the remaining
     * wallets.
     */
    public boolean isThereAPendingBackupTransaction()
    {
        Log.i(LOG_TAG,"isThereAPendingBackupTransaction");
        List<Wallet> wallets = getAllWallets();
        for (Wallet wallet : wallets)
        {
            CachedTransactionDTO[] accessPackets;
            try
            {
                accessPackets = getBackupAccessPackets(wallet.getId());
            } catch (BackupManagerNotInitializedException e)
            {
               return false;
            }

            // A null array (no backup manager, or nothing read) and an empty one both count as
            // nothing pending for this wallet.
            if (accessPackets == null || accessPackets.length <= 0)
                    continue;


            return true;
        }

        return false;
    }

    /**
     * Which row counts as last is decided by the DAO query; the result is returned as is.
     */
    public Transazione findLastTransactionByLocAndMid (Long locationCode, Long merchantId)
    {
        Log.i(LOG_TAG, "findLastTransactionByLocAndMid");
        return new TransazioneDAO(database.open()).getLastTransactionByLocationCodeAndMerchantId(locationCode, merchantId);
    }

    /**
     * Deletes the local rows for the location and merchant, then clears every backed-up packet of
     * walletId. The two keys are independent parameters, so the caller must pass the wallet
     * matching that location and merchant or another wallet's backup is cleared. An uninitialised
     * backup is only logged, after the local delete has already happened.
     */
    public void deleteAllTransactionsByLocationCodeAndMerchantId(int walletId, int locationCode, int merchantId) throws BackupManagerNotInitializedException, SecurityException
    {
        Log.i(LOG_TAG, "deleteAllTransactionsByLocationCodeAndMerchantId");
        new TransazioneDAO(database.open()).deleteAllByLocationCodeAndMerchantId(locationCode, merchantId);
        if (backupManager == null)
            return;
        try
        {
            backupManager.performOperationForWallet(new DeleteAllAccessPacketsOperationParameters(walletId));
        } catch (BackupManagerNotInitializedException bmne)
        {
            Log.e(LOG_TAG, "Errore: BackupManagerNotInitializedException" + bmne.getMessage());
        }
    }

    /**
     * Reads all backed-up packets of the wallet and returns a copy of the same length in which no
     * entry and no packet is null. Returns null when there is no backup manager or the read gives
     * null; BackupManagerNotInitializedException and SecurityException reach the caller.
     */
    public CachedTransactionDTO[] getBackupAccessPackets(int walletId) throws BackupManagerNotInitializedException, SecurityException
    {
        Log.i(LOG_TAG, "getBackupAccessPackets");

        if (backupManager == null)
            return null;

        CachedTransactionDTO[] accessPackets = backupManager.performOperationForWallet(new ReadAllAccessPacketsOperationParameters(walletId));
        if (accessPackets != null)
        {
            CachedTransactionDTO[] safeAccessPackets = new CachedTransactionDTO[accessPackets.length];
            int i = 0;
            for (CachedTransactionDTO ap : accessPackets)
            {
                // A null entry becomes an empty packet with timestamp 0, and an entry with a null
                // packet keeps its timestamp with an empty packet. Example: {null, ("a", 5),
                // (null, 7)} becomes {("", 0), the same ("a", 5) object, ("", 7)}.
                if (ap == null)
                {
                    safeAccessPackets[i] = new CachedTransactionDTO("", 0L);
                } else
                {
                    if (ap.getAccessPacket() == null)
                    {
                        safeAccessPackets[i] = new CachedTransactionDTO("", ap.getTimeStamp());
                    } else
                    {
                        safeAccessPackets[i] = ap;
                    }
                }
                i++;
            }
            return safeAccessPackets;
        }
        return null;
    }

    /**
     * Returns whatever the temporary-transaction DAO's insert returns, unchecked.
     */
    public long insertTempTransaction(Transazione transazione)
    {
        Log.i(LOG_TAG, "insertTempTransaction");
        return new TempTransactionDAO(database.open()).insert(transazione);
    }

    /**
     * The trimming rule lives entirely in the DAO; insertTempTransaction does not call this, so
     * the table is trimmed only when a caller asks.
     */
    public void retainLastTwentyTempTransactions() {
        Log.i(LOG_TAG, "retainLastTwentyTempTransactions");
        new TempTransactionDAO(database.open()).retainLastTwenty();
    }

    public void deleteAllTempTransactions() {
        Log.i(LOG_TAG, "deleteAllTempTransactions");
        new TempTransactionDAO(database.open()).deleteAll();
    }

    public List<TransazioneTemp> getAllTempTransactionsByLocAndMid(long locationCode, long merchantId)
    {
        Log.i(LOG_TAG, "getAllTempTransactionsByLocAndMid");
        return new TempTransactionDAO(database.open()).findAllByLocationCodeAndMerchantId(locationCode, merchantId);
    }

    public void insertP2PBonusComplementaryRecord(P2PBonusComplementaryRecord record)
    {
        Log.i(LOG_TAG, "insertP2PBonusComplementaryRecord");
        new P2PBonusComplementaryRecordDAO(database.open()).insert(record);
    }

    /**
     * Looks up the mail paired with a transaction record id, as stored through
     * insertP2PBonusComplementaryRecord.
     */
    public String findAssociatedMailByTransactionRecordId(long id)
    {
        Log.i(LOG_TAG, "findAssociatedMailByTransactionRecordId");
        return new P2PBonusComplementaryRecordDAO(database.open()).findPairedMailByTransactionRecordId(id);
    }

    /**
     * The whole notification goes into the log message through its string form; the DAO's boolean
     * is returned unchanged.
     */
    public boolean insertUnknownNotificationOrUpdateNotificationAsUsed(FirebaseNotification notification)
    {
        Log.i(LOG_TAG, "insertUnknownNotificationOrUpdateNotificationAsUsed: " + notification);
        return new NotificationDAO(database.open()).insertOrUpdateNotificationAsUsed(notification);
    }

    public boolean insertUnknownInfoOrSocialDrinksNotificationInDb(FirebaseNotification notification)
    {
        Log.i(LOG_TAG, "insertUnknownInfoOrSocialDrinksNotificationInDb: " + notification);
        return new NotificationDAO(database.open()).insertUnknownInfoNotification(notification);
    }

    public FirebaseNotification findNotificationByRechargeId(Long rechargeId)
    {
        Log.i(LOG_TAG, "getNotificationByRechargeId: " + rechargeId);
        return new NotificationDAO(database.open()).getNotificationByRechargeId(rechargeId);
    }

    public List<FirebaseNotification> findAllNotifications()
    {
        Log.i(LOG_TAG, "findAllNotifications");
        return new NotificationDAO(database.open()).findAll();
    }

    public int countUnreadNotifications()
    {
        Log.i(LOG_TAG, "countUnreadNotifications");
        return new NotificationDAO(database.open()).countUnreadNotifications();
    }

    public void deleteAllNotifications() {
        Log.i(LOG_TAG, "deleteAllNotifications");
        new NotificationDAO(database.open()).deleteAll();
    }

    public void setNotificationReadState(Long notificationId, boolean readState)
    {
        Log.i(LOG_TAG, "setNotificationReadState");
        new NotificationDAO(database.open()).setNotificationReadState(notificationId, readState);
    }

    public void setSocialDrinksNotificationsAsUsed(int walletId)
    {
        Log.i(LOG_TAG, "setSocialDrinksNotificationsAsUsed");
        new NotificationDAO(database.open()).setAsUsedFreeDrinksNotificationsForWallet(walletId);
    }

    /**
     * Also drives isThereAPendingBackupTransaction, which reads backups only for the wallets
     * returned here.
     */
    public List<Wallet> getAllWallets() {
        Log.i(LOG_TAG, "getAllWallets");
        return new WalletDAO(database.open()).findAll();
    }

    /**
     * Removes wallet rows only; their transactions, notifications and backup packets are left in
     * place.
     */
    public void deleteAllWallets()
    {
        Log.i(LOG_TAG, "deleteAllWallets");
        new WalletDAO(database.open()).deleteAll();
    }

    public void insertWallet(Wallet toInsert)
    {
        Log.i(LOG_TAG, "insertWallet");
        new WalletDAO(database.open()).insert(toInsert);
    }

    /**
     * Overwrites the stored name, elemento, amount and maxCharge of the wallet; maxCharge is
     * written to the debug log after the update.
     */
    public void refreshWallet(int walletId, String name, String elemento, int amount, int maxCharge)
    {
        Log.i(LOG_TAG, "refreshWallet");
        new WalletDAO(database.open()).updateWallet(walletId, name, elemento, amount, maxCharge);
        Log.d(LOG_TAG, "Max charge in refresh wallet = " + maxCharge);
    }

    /**
     * Writes all fidelity card settings in one call. The three fidelity checks below compare
     * against stored values, so they give useful answers only when run before this method stores
     * the new ones.
     */
    public void refreshWalletFidelityCard(int walletId, int status, int collectionType, int rechargeRule,
                                          int collectionRule, int currencyUnit, int points, int threshold, int reward)
    {
        Log.i(LOG_TAG, "refreshWalletFidelityCard");
        new WalletDAO(database.open()).updateWalletFidelityCard(walletId, status, collectionType, rechargeRule,
                                                                collectionRule, currencyUnit, points, threshold, reward);
    }

    /**
     * Compares the incoming status with the one currently stored; true only for a change to 1 from
     * any other value. Example: stored 0 and new 1 gives true, stored 1 and new 1 gives false.
     */
    public boolean walletFidelityCardNewlyActivated(long walletId, int status)
    {
        Log.i(LOG_TAG, "walletFidelityCardWasActivated");

        WalletDAO walletDAO = new WalletDAO(database.open());
        int previousStatus = walletDAO.findStatusByWalletId(walletId);

        return (status == 1 && previousStatus != 1);
    }

    /**
     * Mirror of the check above: true only when the stored status is 1 and the new one is not.
     * Example: stored 1 and new 2 gives true, stored 0 and new 2 gives false.
     */
    public boolean walletFidelityCardJustDeactivated(long walletId, int status)
    {
        Log.i(LOG_TAG, "walletFidelityCardWasActivated");

        WalletDAO walletDAO = new WalletDAO(database.open());
        int previousStatus = walletDAO.findStatusByWalletId(walletId);

        return (status != 1 && previousStatus == 1);
    }

    /**
     * True when no wallet is stored for the id, or when any of the seven rule and reward values
     * differs from the stored one; status is not compared. Example: stored points 10 and threshold
     * 100, new points 10 and threshold 120 gives true.
     */
    public boolean walletFidelityCardJustModified(long walletId, int collectionType, int rechargeRule,
                                                  int collectionRule, int currencyUnit, int points, int threshold, int reward)
    {
        Log.i(LOG_TAG, "walletFidelityCardWasActivated");

        WalletDAO walletDAO = new WalletDAO(database.open());
        Wallet wallet = walletDAO.findWalletById(walletId);
        if ( wallet == null )
            return true;

        return !(wallet.getCollectionType() == collectionType) || !(wallet.getRechargeRule() == rechargeRule) || !(wallet.getCollectionRule() == collectionRule)
                || !(wallet.getCurrencyUnit() == currencyUnit) || !(wallet.getPoints() == points) || !(wallet.getThreshold() == threshold)
                || !(wallet.getReward() == reward);
    }

    /**
     * Returns the DAO's result as is; the fidelity check above treats that lookup as possibly
     * null.
     */
    public Wallet findWalletById(long walletId)
    {
        Log.i(LOG_TAG, "findWalletById: " + walletId);
        return new WalletDAO(database.open()).findWalletById(walletId);
    }

    public Wallet findWalletByLocAndMid(Long locationCode, Long merchantId) {
        Log.i(LOG_TAG, "findAccessPacketForWalletWithLocAndMid");
        return new WalletDAO(database.open()).findWalletByLocAndMid(locationCode, merchantId);
    }

    /**
     * Most Stripe and Satispay lookups and deletes below take a walletId; the inserts pass whole
     * objects or ids to the DAO, and deleteAllStripePendingTransactions takes no wallet at all.
     */
    public void insertStripePendingTransaction(StripePendingTransaction stripeTrans)
    {
        Log.i(LOG_TAG,"insertStripePendingTransaction()");
        new StripePendingTransactionDAO(database.open()).insert(stripeTrans);
    }

    /**
     * Which pending row counts as last is decided by the DAO; only the payment id and wallet are
     * passed.
     */
    public void updateLastStripeTransaction(String paymentId, int walletId)
    {
        Log.i(LOG_TAG,"updateLastStripeTransaction()");
        new StripePendingTransactionDAO(database.open()).updateLastStripeTransaction(paymentId, walletId);
    }

    public void updateStripeTransactionByRechargeId(String rechargeId, String paymentId, int walletId)
    {
        Log.i(LOG_TAG,"updateStripeTransactionByRechargeId()");
        new StripePendingTransactionDAO(database.open()).updateStripeTransactionByRechargeId(rechargeId, paymentId, walletId);
    }

    public List<StripePendingTransaction> findAllStripePendingTransactions(int walletId)
    {
        Log.i(LOG_TAG,"findAllStripePendingTransactions()");
        return new StripePendingTransactionDAO(database.open()).findAll(walletId);
    }

    public List<StripePendingTransaction> findAllFailedStripePendingTransactions(int walletId)
    {
        Log.i(LOG_TAG,"findAllFailedStripePendingTransactions()");
        return new StripePendingTransactionDAO(database.open()).findAllFailed(walletId);
    }

    public StripePendingTransaction findOldestSucceededStripePendingTransaction(int walletId)
    {
        Log.i(LOG_TAG,"findOldestSucceededStripePendingTransaction()");
        return new StripePendingTransactionDAO(database.open()).findOldestSucceededStripePendingTransaction(walletId);
    }

    public StripePendingTransaction findLastStripePendingTransaction(int walletId)
    {
        Log.i(LOG_TAG,"findLastStripePendingTransaction()");
        return new StripePendingTransactionDAO(database.open()).findLastStripePendingTransaction(walletId);
    }

    public void deleteStripePendingTransactionByPaymentId(String paymentId, int walletId)
    {
        Log.i(LOG_TAG,"deleteByPaymentId()");
        new StripePendingTransactionDAO(database.open()).deleteByPaymentId(paymentId, walletId);
    }

    /**
     * Which failed rows count as old is decided by the DAO; only the wallet is passed.
     */
    public void deleteOldFailedStripePendingTransactions(int walletId)
    {
        Log.i(LOG_TAG,"deleteOldFailedStripePendingTransactions()");
        new StripePendingTransactionDAO(database.open()).deleteOldFailed(walletId);
    }

    public void deleteAllStripePendingTransactions()
    {
        Log.i(LOG_TAG,"deleteAllStripePendingTransactions()");
        new StripePendingTransactionDAO(database.open()).deleteAll();
    }

    public void insertStripeKoTransaction(StripeKoTransaction stripeKoTransaction)
    {
        Log.i(LOG_TAG,"insertStripeKoTransaction()");
        new StripeKoTransactionDAO(database.open()).insert(stripeKoTransaction);
    }

    public void deleteStripeKoTransactionByPaymentId(String paymentId, int walletId)
    {
        Log.i(LOG_TAG,"deleteKoTransByPaymentId()");
        new StripeKoTransactionDAO(database.open()).deleteByPaymentId(paymentId, walletId);
    }

    public List<StripeKoTransaction> findAllStripeKoTransactions(int walletId)
    {
        Log.i(LOG_TAG,"findAllStripeKoTransactions()");
        return new StripeKoTransactionDAO(database.open()).findAll(walletId);
    }

    public StripeKoTransaction findLastStripeKoTransaction(int walletId)
    {
        Log.i(LOG_TAG,"findLastStripeKoTransaction()");
        return new StripeKoTransactionDAO(database.open()).findLastStripeKoTransaction(walletId);
    }

    /**
     * Unlike the Stripe insert, the row is built inside the DAO from separate ids; chargeId is
     * written to the info log.
     */
    public void insertSatispayPendingTransaction(long rechargeId, String chargeId, long walletId)
    {
        Log.i(LOG_TAG,"insertSatispayPendingTransaction() with chargeId: " + chargeId);
        new SatispayPendingTransactionDAO(database.open()).insert(rechargeId, chargeId, walletId);
    }

    public List<SatispayPendingTransaction> findAllSatispayPendingTransactions(int walletId)
    {
        Log.i(LOG_TAG,"findAllSatispayPendingTransactions()");
        return new SatispayPendingTransactionDAO(database.open()).findAll(walletId);
    }

    /**
     * Deletes by the charge id, the value passed as chargeId to insertSatispayPendingTransaction,
     * limited to the given wallet.
     */
    public void deleteSatispayPendingTransactionByPaymentId(String chargeId, long walletId)
    {
        Log.i(LOG_TAG,"deleteSatispayPendingTransactionByPaymentId()");
        new SatispayPendingTransactionDAO(database.open()).deleteByChargeId(chargeId, walletId);
    }

    public void insertSatispayKoTransaction(SatispayKoTransaction satispayKoTransaction)
    {
        Log.i(LOG_TAG,"insertSatispayKoTransaction()");
        new SatispayKoTransactionDAO(database.open()).insert(satispayKoTransaction);
    }

    public void deleteSatispayKoTransactionByPaymentId(String paymentId, int walletId)
    {
        Log.i(LOG_TAG,"deleteKoTransByPaymentId()");
        new SatispayKoTransactionDAO(database.open()).deleteByPaymentId(paymentId, walletId);
    }

    public List<SatispayKoTransaction> findAllSatispayKoTransactions(int walletId)
    {
        Log.i(LOG_TAG,"findAllSatispayKoTransactions()");
        return new SatispayKoTransactionDAO(database.open()).findAll(walletId);
    }

    public SatispayKoTransaction findLastSatispayKoTransaction(int walletId)
    {
        Log.i(LOG_TAG,"findLastSatispayKoTransaction()");
        return new SatispayKoTransactionDAO(database.open()).findLastSatispayKoTransaction(walletId);
    }

    /**
     * Stores the message id; existsGenericMessageById asks the same DAO whether an id is present.
     */
    public void insertGenericMessage(int messageId)
    {
        Log.i(LOG_TAG, "insertGenericMessage");
        new GenericMessageDAO(database.open()).insert(messageId);
    }

    public boolean existsGenericMessageById(int messageId)
    {
        Log.i(LOG_TAG, "existsGenericMessageById: " +  messageId);
        return new GenericMessageDAO(database.open()).existsByMessageId(messageId);
    }

    /**
     * Like the other deleteAll methods, takes no wallet and touches no backup.
     */
    public void deleteAllGenericMessages() {
        Log.i(LOG_TAG, "deleteAllGenericMessages");
        new GenericMessageDAO(database.open()).deleteAll();
    }

}
