/*
 * Groups a recharge list, wallet info, device packets, a promotion end value, loyalty data and a
 * max charge, all read through plain getters. It also carries app-upgrade, user-condition, privacy
 * and generic message blocks, which are the nested static classes below.
 */
package it.garnotix.myapplication.dto;

import java.util.List;

public class TransactionsResponseWithRechargeListDTO {

    private List<RechargeResponse> rechargeResponseList;

    private WalletInfo walletInfo;

    private String devicePacketV1;

    private String devicePacketV2;

    /**
     * endPromotion is a boxed Long, so it is null when absent rather than 0.
     */
    private Long endPromotion;

    private AppUpgradeDTO appUpgrade;

    private UserConditionDTO userCondition;

    private PrivacyDTO privacy;

    private GenericDTO generic;

    /**
     * Uses the same LoyaltyPointsResponseDTO type as ActivationResponseWithRechargeListDTO.
     */
    private LoyaltyPointsResponseDTO fidelityCard;

    /**
     * maxCharge is the only primitive top-level field, so it reads 0 when unset.
     */
    private int maxCharge;

    public List<RechargeResponse> getRechargeResponseList() {
        return rechargeResponseList;
    }

    public WalletInfo getWalletInfo() {
        return walletInfo;
    }

    public String getDevicePacketV1() {
        return devicePacketV1;
    }

    public String getDevicePacketV2() {
        return devicePacketV2;
    }

    public Long getEndPromotion() {
        return endPromotion;
    }

    public AppUpgradeDTO getAppUpgrade() {
        return appUpgrade;
    }

    public UserConditionDTO getUserCondition() {
        return userCondition;
    }

    public PrivacyDTO getPrivacy() {
        return privacy;
    }

    public GenericDTO getGeneric() {
        return generic;
    }

    public LoyaltyPointsResponseDTO getFidelityCard() {
        return fidelityCard;
    }

    public int getMaxCharge() {
        return maxCharge;
    }

    /**
     * Carries one available flag, false when unset.
     */
    public static class AppUpgradeDTO {
        private boolean available;

        public boolean isAvailable() {
            return available;
        }
    }

    /**
     * UserConditionDTO and PrivacyDTO have the same shape: an id, an accepted flag and a url.
     */
    public static class UserConditionDTO {
        private int id;
        private boolean accepted;
        private String url;

        public int getId() {
            return id;
        }

        public boolean isAccepted() {
            return accepted;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class PrivacyDTO {
        private int id;
        private boolean accepted;
        private String url;

        public int getId() {
            return id;
        }

        public boolean isAccepted() {
            return accepted;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * An id paired with a message string.
     */
    public static class GenericDTO {
        private int id;
        private String message;

        public int getId() {
            return id;
        }

        public String getMessage() {
            return message;
        }
    }

}
