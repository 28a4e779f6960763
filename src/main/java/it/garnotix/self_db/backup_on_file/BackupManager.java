package it.garnotix.self_db.backup_on_file;

import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.garnotix.self_db.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BackupManager {
    private String BACKUP_FILE_URL;
    private String BACKUP_FILE_OLD_URL;
    private static final String CIPHER_TYPE = "AES/GCM/NoPadding";
    private static final String ENCRYPTION_KEY = "0123456789012345";// Sostituisci con la tua chiave segreta a 16 caratteri
    private static final int FILE_VERSION_CODE = 1;
    private boolean initializationCompleted = false;
    // Una cache contenente una copia del backupfile che permette scritture molto rapide
    // Il backup file potrà essere sincronizzato e viceversa il backup file potrà essere
    // restaurato partendo dai dati della cache
    private final HashMap<Integer/*walletId*/, ArrayList<CachedTransactionDTO>> cacheCopyOfBackupFile =
            new HashMap<>();
    private final Context context;
    private static final String LOG_TAG = "BackupManager";

    @Deprecated
    public BackupManager(Context context) {
        this.context = context;
    }

    // Synchronized necessario in quanto il backup manager ha uno stato interno e quindi
    // ogni operazione nel backup manager deve essere svolta atomicamente
    public synchronized CachedTransactionDTO[] performOperationForWallet(
            BackupManagerOperationParameters params) throws BackupManagerNotInitializedException, SecurityException {
        switch (params.getOperationType()){
            case INITIALIZE: {
                InitOperationParameters processedParams = (InitOperationParameters) params;
                initCacheCopy(processedParams.getSafeAppName(), processedParams.getBackupFileName());
                return null;
            }
            case BACKUP_ACCESS_PACKET: {
                BackupAccessPacketsOperationParameters processedParams = (BackupAccessPacketsOperationParameters) params;
                saveTransaction(processedParams.getWalletId(), processedParams.getAccessPacket(), processedParams.getTimeStamp());
                return null;
            }
            case READ_ALL_ACCESS_PACKETS: {
                ReadAllAccessPacketsOperationParameters processedParams = (ReadAllAccessPacketsOperationParameters) params;
                return readTransactionsForWallet(processedParams.getWalletId());
            }
            case DELETE_ALL_ACCESS_PACKETS: {
                DeleteAllAccessPacketsOperationParameters processedParams = (DeleteAllAccessPacketsOperationParameters) params;
                deleteAllTransactionsOfWallet(processedParams.getWalletId());
                return null;
            }
            default: break;
        }
        return null;
    }

    /**
     * Legge il backup file e carica i dati nella cache, da farlo ogni volta che si apre il manager
     * Se il file viene modificato dall'esterno durante l'utilizzo dell'applicazione,
     * questa cache potrebbe diventare inconsistente
     * @throws SecurityException Solitamente quando mancano le autorizzazioni
     */
    private void initCacheCopy(String appSubPath, String relativeBackupFileName) throws SecurityException{
        if (!initializationCompleted){
            BACKUP_FILE_OLD_URL = "/.Data" + appSubPath;
            BACKUP_FILE_URL = relativeBackupFileName;
            byte[] encryptedDataBytes = new byte[0];

            // Se l'api è minore o uguale a 29 (android 10)
            // Uso un modo generale per memorizzare il file (+ permessi)
            // Altrimenti uso il mediaStore (- permessi)
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q){
                // Priorità al file di backup nella directory corretta, se quest'ultimo è vuoto
                // leggo il file di backup nella vecchia directory
                encryptedDataBytes = readFromBackupFile(BACKUP_FILE_URL);
                if (encryptedDataBytes.length == 0)
                    encryptedDataBytes = readFromBackupFile(BACKUP_FILE_OLD_URL);
            }else{
                encryptedDataBytes = readFromMediaStore(context);
            }

            // Se il file di backup è vuoto allora non occorre fare niente
            if (encryptedDataBytes.length == 0){
                initializationCompleted = true;
                return;
            }

            // Se riesco a leggerlo non vuol dire che sia stato inizializzato nel modo corretto
            // Infatti fare decrypt di byte che non sono stati crittografati dà eccezione, nel caso
            // ciò succede, vuol dire che il file era già presente, ma non è stato correttamente
            // inizializzato: si riparte da una cache vuota e la prossima scrittura lo sostituisce
            byte[] dataBytes;
            try {
                dataBytes = decryptBytes(encryptedDataBytes);
            }catch (Exception e){
                Log.e("BackupManager", "Errore di decriptazione: " + e.getMessage());
                initializationCompleted = true;
                return;
            }

            // Conversione di byte array in file JSON
            String jsonString;
            try {
                jsonString = new String(dataBytes, StandardCharsets.UTF_8);
            }catch (Exception e){
                Log.e("BackupManager", "Errore di conversione di byte[] in String: " + e.getMessage());
                return;
            }

            // Controllo che la stringa risultante dalla conversione non sia vuota
            // Questo controllo è necessario ma non sufficiente, infatti se jsonString
            // è effettivamente vuoto si sarà verificato un caso come: OS upgrade, cambio dispositivo etc...
            // E il database è stato cancellato, quindi basta semplicemente non fare niente
            if (jsonString.isEmpty()){
                return;
            }

            BackupFileDTO backupFile;
            try {
                // Se la stringa JSON non segue lo standard del JSON:
                // (Es. non ha i doppi apici, non parte con graffa aperta, ecc...)
                // Allora il file è già presente, ma non è in uno stato valido
                Gson gson = new Gson();
                backupFile = gson.fromJson(jsonString, BackupFileDTO.class);
            }catch (Exception e){
                Log.e("BackupManager", "Errore di conversione di byte[] in String: " + e.getMessage());
                return;
            }
            // Caricamento in cache su HashMap i dati che provengono dal file
            // 1) Prendo ogni transazione presente nel file
            // 2) Controllo se il relativo id walletId ha una ArrayList di CachedTransactionDTO
            // 3) Se non esiste un ArrayList crea l'ArrayList e e vi inserisce dentro la transazione
            // 4) Se esiste un ArrayList inserisce la transazione nell'ArrayList
            for (TransactionBackupDTO transactionBackupDTO : backupFile.getAllTransactions()) {
                ArrayList<CachedTransactionDTO> transactionsDTO = cacheCopyOfBackupFile.
                        get(transactionBackupDTO.getWalletId());
                if (transactionsDTO != null) {
                    transactionsDTO.add(
                            new CachedTransactionDTO(
                                    transactionBackupDTO.getAccessPacket(),
                                    transactionBackupDTO.getTimeStamp()));
                } else {
                    ArrayList<CachedTransactionDTO> transactionsArrayList = new ArrayList<>();
                    transactionsArrayList.add(
                            new CachedTransactionDTO(
                                    transactionBackupDTO.getAccessPacket(),
                                    transactionBackupDTO.getTimeStamp()));
                    cacheCopyOfBackupFile.put(transactionBackupDTO.getWalletId(), transactionsArrayList);
                }
            }
            initializationCompleted = true;
        }
    }

    /**
     * Salva una transazione per il file di backup in una copia nella cache per una scrittura veloce
     * @param walletId L'identificativo del wallet
     * @param accessPacket L'accessPacket per l'operazione di backup
     */
    private void saveTransaction(int walletId, String accessPacket, long timeStamp) throws BackupManagerNotInitializedException, SecurityException{
        if (!initializationCompleted){
            throw new BackupManagerNotInitializedException();
        }else {
            ArrayList<CachedTransactionDTO> transactionsDTO = cacheCopyOfBackupFile.
                    get(walletId);
            if (transactionsDTO == null) {
                ArrayList<CachedTransactionDTO> arrayList = new ArrayList<>();
                arrayList.add(new CachedTransactionDTO(accessPacket, timeStamp));
                cacheCopyOfBackupFile.put(walletId, arrayList);
            }else {
                transactionsDTO.add(new CachedTransactionDTO(accessPacket, timeStamp));
            }
            updateOrDeleteEncryptedBackupFile();
        }
    }

    /**
     * Cancella tutte le transazioni di uno specifico wallet dalla copia nella cache
     * @param walletId L'identificativo del wallet
     */
    private void deleteAllTransactionsOfWallet(int walletId) throws BackupManagerNotInitializedException, SecurityException{
        if (!initializationCompleted){
            throw new BackupManagerNotInitializedException();
        }else {
            cacheCopyOfBackupFile.remove(walletId);
            updateOrDeleteEncryptedBackupFile();
        }
    }

    /**
     * Converte la HashMap cacheCopyOfBackupFile in JSON e la scrive nel file di backup
     * @throws SecurityException Solitamente quando mancano le autorizzazioni
     */
    private void updateOrDeleteEncryptedBackupFile() throws SecurityException{
        // Questo controllo accadrà dopo ogni operazione di salvataggio, elimina e aggiungi
        // Quindi è necessario separare l'operazione eseguendo tutto nel suo asyncTask
        // La conversione avviene qui, mentre il chiamante detiene il lock del manager
        final String jsonCache = convertToJSON(cacheCopyOfBackupFile);
        AsyncTask.execute(() -> {
            if (jsonCache.isEmpty()){
                // Cancello il BackupFile in quanto non ci sarà più bisogno di avere
                // un file di backup (ad esempio dopo aver cancellato tutte le transazioni)
                // Una cartella vuota significa che non ci sono più wallets
                // e quindi non occorre avere un backup file

                // Se l'api è minore o uguale a 29 (android 10)
                // Uso un modo generale per memorizzare il file (+ permessi)
                // Altrimenti uso il mediaStore (- permessi)
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q){
                    deleteBackupFile(BACKUP_FILE_URL);
                    deleteBackupFile(BACKUP_FILE_OLD_URL);
                }else{
                    try {
                        deleteFromMediaStore();
                    } catch (RecoverableSecurityException e) {
                        e.printStackTrace();
                    }
                }
            }else {
                // Conversione da stringa a byte[] con codifica UTF-8
                byte[] dataBytes;
                try {
                    dataBytes = jsonCache.getBytes(StandardCharsets.UTF_8);
                }catch (Exception e){
                    Log.e("BackupManager", "Errore: fallita conversione stringa in byte " + e.getMessage());
                    return;
                }

                byte[] encryptedDataBytes;
                // Criptazione di byte[] con AES
                try {
                    encryptedDataBytes = encryptBytes(dataBytes);
                }catch (Exception e){
                    Log.e("BackupManager", "Errore: fallita criptazione con eccezione " + e.getMessage());
                    return;
                }

                // Se l'api è minore o uguale a 29 (android 10)
                // Uso un modo generale per memorizzare il file (+ permessi)
                // Altrimenti uso il mediaStore (- permessi)
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q){
                    writeToBackupFile(encryptedDataBytes);
                    // Il file ora è presente nella directory corretta, se invece era presente
                    // nella vecchia directory, egli va cancellato
                    deleteBackupFile(BACKUP_FILE_OLD_URL);
                }else{
                    overwriteFileInMediaStore(encryptedDataBytes);
                }
            }
        });
    }

    /**
     * Legge tutte le transazioni associate ad uno specifico wallet dalla copia nella cache
     * @param walletId L'identificativo del wallet
     */
    private CachedTransactionDTO[] readTransactionsForWallet(int walletId) throws BackupManagerNotInitializedException{
        if (!initializationCompleted){
            throw new BackupManagerNotInitializedException();
        }else {
            ArrayList<CachedTransactionDTO> transactionsDTO = cacheCopyOfBackupFile.get(walletId);
            return transactionsDTO == null ? null : transactionsDTO.toArray(new CachedTransactionDTO[0]);
        }
    }

    /**
     * Converte una HashMap con a chiave un Integer e come valore un ArrayList di CachedTransactionDTO
     * in una stringa in formato JSON
     * @param map L'HashMap da convertire
     * @return La stringa JSON relativa all'HashMap da convertire
     */
    private String convertToJSON(HashMap<Integer, ArrayList<CachedTransactionDTO>> map){
        // Controllo se la HashMap è completamente vuota
        if (map.isEmpty()) return "";

        JsonObject jsonObject = new JsonObject();
        JsonArray allTransactionsJsonArray = new JsonArray();


        for (Map.Entry<Integer, ArrayList<CachedTransactionDTO>> entry : map.entrySet()) {
            int walletId = entry.getKey();
            ArrayList<CachedTransactionDTO> cachedTransactionDTOS = entry.getValue();
            // Se l'elemento è null allora non occorre aggiungerlo al file
            if (cachedTransactionDTOS == null)
                continue;
            for (CachedTransactionDTO cachedTransactionDTO: cachedTransactionDTOS) {
                JsonObject transactionJsonObject = new JsonObject();
                transactionJsonObject.addProperty("walletId", walletId);
                transactionJsonObject.addProperty("accessPacket", cachedTransactionDTO.getAccessPacket());
                transactionJsonObject.addProperty("timeStamp", cachedTransactionDTO.getTimeStamp());

                allTransactionsJsonArray.add(transactionJsonObject);
            }

        }

        // Controllo se l'array di dati totale è vuoto (es. quando si cancella un Wallet approfittare per cancellare il backup file)
        if (allTransactionsJsonArray.size() == 0){
            return "";
        }

        jsonObject.add("allTransactions", allTransactionsJsonArray);
        jsonObject.addProperty("fileVersionCode", FILE_VERSION_CODE);

        return jsonObject.toString();
    }

    /**
     * Scrive byte file nel backup file
     * @param encryptedDataBytes La lista di byte da scrivere nel backup file
     */
    private void writeToBackupFile(byte[] encryptedDataBytes) throws SecurityException{
        File newDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString());
        try {
            newDir.mkdirs();
        }catch (Exception e){
            Log.e(LOG_TAG, "Errore: newDir.mkdirs fallito - " + e.getMessage());
        }
        File backupFile;
        backupFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString() + BACKUP_FILE_URL);

        try {
            if (!backupFile.exists())
                backupFile.createNewFile();
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                    new FileOutputStream(backupFile));
            bufferedOutputStream.write(encryptedDataBytes);
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
        }catch (IOException e)  {
            Log.e(LOG_TAG, "Unable to write to the TestFile.txt file.");
        }
    }

    /**
     * Scrive bytes file nel mediaStore se la versione android
     * è almeno Q (Android 10)
     * @param encryptedDataBytes La lista di byte da scrivere nel mediaStore
     * @param context Contesto dell'activity da cui si chiama il metodo
     */
    private void writeToMediaStore(Context context, byte[] encryptedDataBytes) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                ContentValues contentValues = new ContentValues();
                // TODO: nome hashed dell'app
                contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, "_4jst_58la91tg.jpg");
                contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

                ContentResolver resolver = context.getContentResolver();
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                OutputStream outputStream = resolver.openOutputStream(uri);
                outputStream.write(encryptedDataBytes);
                outputStream.close();

                Log.d(LOG_TAG, "File created successfully");

            } catch (IOException e) {
                Log.e(LOG_TAG, "Fail to create file");
            }
        }
    }

    /**
     * Sovrascrive bytes file nel mediaStore
     * Se il file non esiste lo crea
     * @param encryptedDataBytes La lista di byte da sovrascrivere nel mediaStore
     */
    private void overwriteFileInMediaStore(byte[] encryptedDataBytes) {

        // Find the content resolver for the media files
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(collection, null, null, null, MediaStore.MediaColumns._ID);
        Uri fileUri = null;

        int nameColIndex = cursor.getColumnIndex( MediaStore.MediaColumns.DISPLAY_NAME);
        if (cursor.getCount() == 0) {
            Log.e(LOG_TAG, "No file found in \"" +
                    Environment.DIRECTORY_DCIM);
            writeToMediaStore(context, encryptedDataBytes);
        }else {
            while (cursor.moveToNext()) {
                String name = cursor.getString(nameColIndex);
                // TODO: nome hashed dell'app, magari hashato 2 volte
                if (name.substring(0,4).equals("_4js")) {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    fileUri = ContentUris.withAppendedId(collection, id);
                }
            }


            if (fileUri == null) {
                Log.d(LOG_TAG, "_4jst_58la91tg.jpg" + "not found");
                writeToMediaStore(context, encryptedDataBytes);
            }else {

                try {
                    //TODO controllare che il modo "rwt" sia efficace e se no cancellare creare

                    OutputStream outputStream = context.getContentResolver().openOutputStream(fileUri, "rwt");
                    outputStream.write(encryptedDataBytes);
                    outputStream.close();
                    Log.d(LOG_TAG, "File overwritten successfully");

                } catch (IOException e) {
                    Log.d(LOG_TAG, "Fail to overwrite file");
                } catch (RecoverableSecurityException e) {
                    // Gestire come catturare il recoverableException
                    Log.d(LOG_TAG, e.getMessage());
                    writeToMediaStore(context, encryptedDataBytes);
                }

            }
        }
    }

    /**
     * Legge dal backup file e ritorna una lista di byte
     * @return La lista di byte letta dal backup file
     * @throws SecurityException Solitamente quando mancano le autorizzazioni
     */
    private byte[] readFromBackupFile(String url) throws SecurityException{
        File backupFile;
        backupFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString() + url);

        int length = (int) backupFile.length();

        byte[] encryptedDataBytes = new byte[length];

        try {
            BufferedInputStream bufferedInputStream = new BufferedInputStream(
                    new FileInputStream(backupFile));
            bufferedInputStream.read(encryptedDataBytes,0, length);
            bufferedInputStream.close();
        }catch (Exception e)  {
            Log.e("BackupManager", "Unable to read the TestFile.txt file.");
            return new byte[0];
        }
        return encryptedDataBytes;
    }

    /**
     * Legge dal mediaStore e ritorna una lista di byte
     * @param context Contesto dell'activity da cui si chiama il metodo
     * @return La lista di byte letta dal mediaStore
     * @throws SecurityException Solitamente quando mancano le autorizzazioni
     */
    private byte[] readFromMediaStore(Context context) throws SecurityException {
        byte[] encryptedDataBytes = new byte[0];

        // Find the content resolver for the media files
        Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        Cursor cursor = context.getContentResolver().query(collection, null, null, null, MediaStore.MediaColumns._ID);
        Uri fileUri = null;

        int nameColIndex = cursor.getColumnIndex( MediaStore.MediaColumns.DISPLAY_NAME);
        if (cursor.getCount() == 0) {
            Log.e("BackupManager", "No file found in \"" +
                    Environment.DIRECTORY_PICTURES);
        }else {
            while (cursor.moveToNext()) {
                String name = cursor.getString(nameColIndex);
                // TODO: cambiare con nome random hashato
                if (name.substring(0,4).equals("_4js")) {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    fileUri = ContentUris.withAppendedId(collection, id);
                }
            }

            if (fileUri == null){
                // TODO: cambiare con nome random hashato
                Log.e("BackupManager", "_4jst_58la91tg.jpg" + " not found\"" +
                        Environment.DIRECTORY_PICTURES);
            } else {

                try {
                    // Istanzio il content resolver per leggere i bytes del file
                    ContentResolver contentResolver = context.getContentResolver();
                    // Istanzio uno stream d'input di byte relativi al contenuto del file
                    InputStream inputStream = contentResolver.openInputStream(fileUri);
                    // Istanzio l'array di byte ottenuti dallo stream d'input
                    encryptedDataBytes = new byte[inputStream.available()];
                    // Inserisco nell'array di byte le informazioni ottenute nell'inputstream
                    inputStream.read(encryptedDataBytes);
                    // Chiudo l'inputStream
                    inputStream.close();

                } catch (IOException e) {
                    Log.e("BackupManager", "Fail to read file");
                }
            }
        }
        return encryptedDataBytes;
    }

    /**
     * Cancella backup file
     * @throws SecurityException Solitamente quando mancano le autorizzazioni
     */
    private void deleteBackupFile(String url) throws SecurityException{
        File backupFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString() + url);

        if (backupFile.exists())
            backupFile.delete();
    }

    /**
     * Svuota il file di backup nel mediaStore
     * @throws RecoverableSecurityException Gestire l'eccezione
     */
    private void deleteFromMediaStore() throws RecoverableSecurityException{
        context.getContentResolver();
        // Find the content resolver for the media files
        Uri imageCollection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = context.getContentResolver().query(imageCollection, null, null, null, MediaStore.MediaColumns._ID);

        Uri fileUri = null;
        String name = "";

        int nameColIndex = cursor.getColumnIndex( MediaStore.MediaColumns.DISPLAY_NAME);
        if (cursor.getCount() == 0) {
            Log.e(LOG_TAG, "No file found in \"" +
                    Environment.DIRECTORY_DCIM);
        }else {
            while (cursor.moveToNext()) {
                String n = cursor.getString(nameColIndex);
                // TODO: nome random hashato di app
                if (n.substring(0,4).equals("_4js")) {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    fileUri = ContentUris.withAppendedId(imageCollection, id);
                    name = n;
                }
            }

            if (fileUri == null) {
                Log.d(LOG_TAG, "_4jst_58la91tg.jpg" + "not found");
            } else {

                try {
                    // Create empty File instance by passing file name
                    File emptyFile = new File(Environment
                            .getExternalStoragePublicDirectory(Environment
                                    .DIRECTORY_PICTURES), name);

                    // Create FileOutStream object
                    FileOutputStream fileOutputStream = new FileOutputStream(emptyFile);

                    // Close FileOutputStream object
                    fileOutputStream.close();   // This will close the file as it is entirely empty

                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                Log.d(LOG_TAG, "File deleted successfully");

            }
        }
    }

    /**
     * Critta un array di bytes con AES-GCM
     * @param dataBytes Lista di byte da criptare
     * @return La lista di byte criptata
     * @throws Exception Se ENCRYPTION_KEY non è una chiave a 16 caratteri
     */
    private byte[] encryptBytes(byte[] dataBytes) throws Exception {
        // Genera un vettore di inizializzazione (IV) a 12 byte come raccomandato per AES/GCM
        byte[] initializationVectorBytes = new byte[12];
        SecureRandom secureRandom = new SecureRandom();
        // Riempie l'array generato con numeri random
        secureRandom.nextBytes(initializationVectorBytes);
        // Creo l'istanza di cifratura per la criptazione
        Cipher cipher = Cipher.getInstance(CIPHER_TYPE);

        // Specifico parametri aggiuntivi
        GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, initializationVectorBytes);
        // Creo l'istanza di chiave di cifratura con la stringa fissata ENCRYPTION_KEY
        SecretKeySpec secretKey = new SecretKeySpec(
                Util.stringToByteArray(ENCRYPTION_KEY), "AES");

        // Inizializza il cipher nell'ENCRYPT_MODE
        // E gli fornisco la chiave e i parametri aggiuntivi di cui sopra
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmParameterSpec);

        // Cripta i dati
        byte[] encryptedDataBytes = cipher.doFinal(dataBytes);

        // Combina il vettore di inizializzazione e i dati cirptati
        ByteBuffer byteBuffer = ByteBuffer.allocate(4 + initializationVectorBytes.length + encryptedDataBytes.length);
        byteBuffer.putInt(initializationVectorBytes.length);
        byteBuffer.put(initializationVectorBytes);
        byteBuffer.put(encryptedDataBytes);
        // Ritorna i bytes criptati con iv in testa
        return byteBuffer.array();
    }

    /**
     * Decritta un array di bytes con AES-GCM
     * @param encryptedDataBytes Lista di byte criptata
     * @return La lista di byte decriptata
     * @throws Exception Se ENCRYPTION_KEY non è una chiave a 16 caratteri
     */
    private byte[] decryptBytes(byte[] encryptedDataBytes) throws Exception {
        // Estrai il vettore di inizializzazione e i dati cifrati
        ByteBuffer byteBuffer = ByteBuffer.wrap(encryptedDataBytes);
        int ivLength = byteBuffer.getInt();
        if (ivLength < 12 || ivLength >= 16) { // controlla la validità del vettore di inizializzazione
            throw new Exception("Lunghezza del vettore di inizializzazione non valida");
        }
        byte[] ivBytes = new byte[ivLength];
        byteBuffer.get(ivBytes);
        byte[] cipherText = new byte[byteBuffer.remaining()];
        byteBuffer.get(cipherText);

        // Inizializza il cipher con la chiave segreta e il vettore di inizializzazione
        Cipher cipher = Cipher.getInstance(CIPHER_TYPE);
        SecretKeySpec secretKey = new SecretKeySpec(Util.stringToByteArray(ENCRYPTION_KEY), "AES");
        GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, ivBytes);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmParameterSpec);

        // Decifra i dati
        return cipher.doFinal(cipherText);
    }
}
