package it.garnotix.myapplication.dto;

/**
 * One pending recharge in a server response; type 3 is a P2P recharge.
 */
public class RechargeResponse {

    /**
     * Only type 3 has a meaning stated here.
     */
    private int type;

    /**
     * rechargeId and creationDate are boxed and may be null; amount reads 0 when absent.
     */
    private Long rechargeId;

    private long amount;

    private String message;

    private Long creationDate;

    public int getType() {
        return type;
    }

    public Long getRechargeId() {
        return rechargeId;
    }

    public long getAmount() {
        return amount;
    }

    public String getMessage() {
        return message;
    }

    public Long getCreationDate() {
        return creationDate;
    }
}
