package it.garnotix.self_db.backup_on_file;

/**
 * One backed-up access packet of a wallet, as kept in BackupManager's cache and handed to callers.
 */
public class CachedTransactionDTO {

    private final String accessPacket;

    private final long timeStamp;

    /**
     * Both fields are final and there are no setters, so an instance never changes once it is
     * built.
     */
    public CachedTransactionDTO(String accessPacket, long timeStamp) {
        this.accessPacket = accessPacket;
        this.timeStamp = timeStamp;
    }

    public String getAccessPacket() {
        return accessPacket;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
