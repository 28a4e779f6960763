package it.garnotix.myapplication.dto;

/**
 * One pending recharge in a server response; type 3 is a P2P recharge.
 */
public class RechargeResponse {

    private int type;

    private Long rechargeId;

    public int getType() {
        return type;
    }

    public Long getRechargeId() {
        return rechargeId;
    }
}
