/*
 * Groups a recharge list, merchant info, an account, two device packets, loyalty card data and a
 * max charge, each read through a plain getter with no logic.
 */
package it.garnotix.myapplication.dto;

import java.util.List;

public class ActivationResponseWithRechargeListDTO {

    private List<RechargeResponse> rechargeResponseList;

    private MerchantInfo merchantInfo;

    private Account account;

    private String devicePacketV1;

    private String devicePacketV2;

    private LoyaltyPointsResponseDTO fidelityCard;

    /**
     * fidelityCardActive and maxCharge are primitives, so when unset they read false and 0, not
     * null like the object fields.
     */
    private boolean fidelityCardActive;

    private int maxCharge;

    public List<RechargeResponse> getRechargeResponseList() {
        return rechargeResponseList;
    }

    public MerchantInfo getMerchantInfo() {
        return merchantInfo;
    }

    public Account getAccount() {
        return account;
    }

    public String getDevicePacketV1() {
        return devicePacketV1;
    }

    public String getDevicePacketV2() {
        return devicePacketV2;
    }

    public boolean isFidelityCardActive() {
        return fidelityCardActive;
    }

    public LoyaltyPointsResponseDTO getFidelityCard() {
        return fidelityCard;
    }

    public int getMaxCharge() {
        return maxCharge;
    }
}
