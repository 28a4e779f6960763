/*
 * Tests DBManager against Robolectric's SQLite and a MediaStore provider registered for the backup
 * file. setUp takes the DBManager singleton and initializes its BackupManager with fixed paths.
 * Each test inserts rows through DBManager and reads them back: transactions by location 21 and
 * merchant 4, the pruned temporary list, Stripe and Satispay pending rows, and the per-wallet
 * backup. The backup is written on AsyncTask's serial executor, so tests call waitForBackupFile
 * before reading it, and read the file through a new BackupManager as after a restart.
 */
package it.garnotix.self_db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import devices.MediaStoreImages;
import it.garnotix.ble.core.access_packet.SelfBlueTransactionType;
import it.garnotix.self_db.backup_on_file.BackupAccessPacketsOperationParameters;
import it.garnotix.self_db.backup_on_file.BackupManager;
import it.garnotix.self_db.backup_on_file.CachedTransactionDTO;
import it.garnotix.self_db.backup_on_file.InitOperationParameters;
import it.garnotix.self_db.backup_on_file.ReadAllAccessPacketsOperationParameters;
import it.garnotix.self_db.model.P2PBonusComplementaryRecord;
import it.garnotix.self_db.model.SatispayPendingTransaction;
import it.garnotix.self_db.model.StripePendingTransaction;
import it.garnotix.self_db.model.Transazione;
import it.garnotix.self_db.model.TransazioneTemp;

/** The rules of the local store that saving transactions, P2P, recharges and the backup rest on. */
@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    /**
     * The location code and merchant id every transaction built by transaction() carries, and the
     * pair the queries filter on.
     */
    private static final long LOCATION = 21, MERCHANT = 4;

    private Context context;
    private DBManager dbManager;

    @Before
    public void setUp() {
        // The backup file goes through MediaStore; without a provider under its authority, writes
        // and reads find nothing.
        Robolectric.setupContentProvider(MediaStoreImages.class, MediaStore.AUTHORITY);
        context = RuntimeEnvironment.getApplication();
        // A singleton, so rows can stay from earlier tests in the same process; the counts checked
        // rely on Robolectric giving each test a fresh database.
        dbManager = DBManager.getInstance(context);
        // Must run before any insert that feeds the backup.
        dbManager.initializeBackupManager("/app", "/backup");
    }


    @Test
    public void bleTransactionLandsInBothTablesAndInTheBackup() throws Exception {
        Transazione purchase = transaction(SelfBlueTransactionType.ACQUISTO_SU_VENDING_MACHINE, 1000L, "AB01");

        // The second argument is the wallet the packet is backed up for, read below with
        // getBackupAccessPackets(7).
        dbManager.insertTransaction(purchase, 7);
        dbManager.insertTempTransaction(purchase);
        waitForBackupFile();

        List<Transazione> stored = dbManager.getAllTransactionsByLocationCodeAndMerchantId(LOCATION, MERCHANT);
        assertEquals(1, stored.size());
        assertEquals("AB01", stored.get(0).getPacket());
        assertEquals(150L, stored.get(0).getItemPrice());
        List<TransazioneTemp> listed = dbManager.getAllTempTransactionsByLocAndMid(LOCATION, MERCHANT);
        assertEquals(1, listed.size());
        assertEquals(SelfBlueTransactionType.ACQUISTO_SU_VENDING_MACHINE.getValue(), listed.get(0).getTransaction_type());
        // The in-memory copy of the backup; its timestamp comes from the transaction, 1000.
        CachedTransactionDTO[] backup = dbManager.getBackupAccessPackets(7);
        assertEquals(1, backup.length);
        assertEquals("AB01", backup[0].getAccessPacket());
        assertEquals(1000L, backup[0].getTimeStamp());
    }

    @Test
    public void tempTransactionsKeepTheLastTwentyAndP2PRecordsFollowTheirRow() {
        long oldest = 0, newest = 0;
        // Timestamps 1 to 22, so pruning to twenty keeps 3 to 22.
        for (long timestamp = 1; timestamp <= 22; timestamp++) {
            long id = dbManager.insertTempTransaction(transaction(SelfBlueTransactionType.RICEZIONE_CREDITO_P2P, timestamp, ""));
            if (timestamp == 1) oldest = id;
            if (timestamp == 22) newest = id;
        }
        // Records tied to the oldest and newest rows show which ones the pruning deletes along
        // with their row.
        dbManager.insertP2PBonusComplementaryRecord(new P2PBonusComplementaryRecord(5L, oldest, "old@example.com"));
        dbManager.insertP2PBonusComplementaryRecord(new P2PBonusComplementaryRecord(6L, newest, "new@example.com"));

        dbManager.retainLastTwentyTempTransactions();

        List<TransazioneTemp> listed = dbManager.getAllTempTransactionsByLocAndMid(LOCATION, MERCHANT);
        assertEquals(20, listed.size());
        // The list is newest first: index 0 is timestamp 22 and index 19 is timestamp 3; 1 and 2
        // were deleted.
        assertEquals(22L, listed.get(0).getTimestamp());
        assertEquals(3L, listed.get(19).getTimestamp());
        // The record of the pruned row is gone, while the kept row's record stays.
        assertNull(dbManager.findAssociatedMailByTransactionRecordId(oldest));
        assertEquals("new@example.com", dbManager.findAssociatedMailByTransactionRecordId(newest));

        dbManager.deleteAllTempTransactions();
        // Deleting all temporary transactions also deletes the records of their rows.
        assertNull(dbManager.findAssociatedMailByTransactionRecordId(newest));
    }

    @Test
    public void pendingStripeAndSatispayRowsAreFoundAndDeletedByTheirIds() {
        dbManager.insertStripePendingTransaction(new StripePendingTransaction(0, 3, 7, "pi_1", "processing", 10, 100L));
        dbManager.insertStripePendingTransaction(new StripePendingTransaction(0, 3, 7, "pi_2", "succeeded", 20, 200L));
        // Same payment id as the first row but for wallet 8, so the delete below must match both
        // id and wallet.
        dbManager.insertStripePendingTransaction(new StripePendingTransaction(0, 3, 8, "pi_1", "processing", 30, 300L));
        // SatispayActivity passes the wallet id, the charge id and the amount.
        dbManager.insertSatispayPendingTransaction(7, "ch_1", 500);
        dbManager.insertSatispayPendingTransaction(8, "ch_2", 600);

        dbManager.deleteStripePendingTransactionByPaymentId("pi_1", 7);
        dbManager.deleteSatispayPendingTransactionByPaymentId("ch_1", 7);

        List<StripePendingTransaction> stripe = dbManager.findAllStripePendingTransactions(7);
        assertEquals(1, stripe.size());
        assertEquals("pi_2", stripe.get(0).getPaymentId());
        // "pi_2" is wallet 7's only row left and it is succeeded, so its amount, 20, is returned.
        assertEquals(20, dbManager.findOldestSucceededStripePendingTransaction(7).getRechargeAmount());
        assertEquals("pi_1", dbManager.findAllStripePendingTransactions(8).get(0).getPaymentId());
        assertTrue(dbManager.findAllSatispayPendingTransactions(7).isEmpty());
        SatispayPendingTransaction satispay = dbManager.findAllSatispayPendingTransactions(8).get(0);
        assertEquals("ch_2", satispay.getChargeId());
        assertEquals(600L, satispay.getRechargeAmount());
    }

    @Test
    public void backupFileOfAWalletIsReadBackAndClearedForThatWallet() throws Exception {
        dbManager.insertTransaction(transaction(SelfBlueTransactionType.ACQUISTO_SU_VENDING_MACHINE, 1000L, "AB01"), 7);
        // A second wallet, so the read and the delete below must keep to one wallet's file.
        dbManager.insertTransaction(transaction(SelfBlueTransactionType.RICARICA_CONTANTI, 2000L, "CD02"), 8);
        waitForBackupFile();

        // Reads wallet 7's packets from the file and sees only its own entry.
        CachedTransactionDTO[] readBack = backupReadFromFile(7);
        assertEquals(1, readBack.length);
        assertEquals("AB01", readBack[0].getAccessPacket());
        assertEquals(1000L, readBack[0].getTimeStamp());

        // Deletes wallet 7's rows for the location and merchant and clears its backup.
        dbManager.deleteAllTransactionsByLocationCodeAndMerchantId(7, (int) LOCATION, (int) MERCHANT);
        waitForBackupFile();

        // A cleared wallet gives null, not an empty array, both in memory and from the file.
        assertNull(dbManager.getBackupAccessPackets(7));
        assertNull(backupReadFromFile(7));
        assertEquals("CD02", backupReadFromFile(8)[0].getAccessPacket());
    }

    @Test
    public void anUnreadableBackupFileIsReplacedByTheNextBackup() throws Exception {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // Puts seven bytes under that display name in the images collection before the
        // BackupManager starts, so its init meets content that isn't a valid backup.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "_4jst_58la91tg.jpg");
        try (OutputStream out = resolver.openOutputStream(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values))) {
            out.write(new byte[]{0, 0, 0, 12, 1, 2, 3});
        }
        BackupManager backupManager = new BackupManager(context);
        // Init must not fail on the unreadable content, or the backup below could not be written.
        backupManager.performOperationForWallet(new InitOperationParameters("/app", "/backup"));

        backupManager.performOperationForWallet(new BackupAccessPacketsOperationParameters(7, "AB01", 1000L));
        waitForBackupFile();

        // The next backup replaced the bad content, so a new reader sees the packet.
        assertEquals("AB01", backupReadFromFile(7)[0].getAccessPacket());
    }

    private static Transazione transaction(SelfBlueTransactionType type, long timestamp, String packet) {
        // Every row is wallet 7, item price 150 and the shared location and merchant; only the
        // type, the timestamp and the packet vary.
        return new Transazione(-1, 7, type.getValue(), 12, timestamp, MERCHANT, 3, 150L, 99L, LOCATION,
                0, 850, "", packet, 0L);
    }

    /** A new BackupManager, as after a restart, reads the packets from the encrypted file. */
    private CachedTransactionDTO[] backupReadFromFile(int walletId) {
        // A new instance holds nothing in memory, so Init plus Read must come from the file alone.
        BackupManager backupManager = new BackupManager(context);
        backupManager.performOperationForWallet(new InitOperationParameters("/app", "/backup"));
        return backupManager.performOperationForWallet(new ReadAllAccessPacketsOperationParameters(walletId));
    }

    /** BackupManager writes the file on AsyncTask's serial executor: wait for what is queued. */
    private static void waitForBackupFile() throws Exception {
        // The serial executor runs tasks in order, so once this empty task finishes, every backup
        // write queued before it has finished; after 10 s get throws TimeoutException.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(10, TimeUnit.SECONDS);
    }
}
