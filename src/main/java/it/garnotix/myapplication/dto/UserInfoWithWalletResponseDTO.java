/*
 * Read-only tree mirroring the user info response: the profile sits two levels down, under
 * userInfo and then userProfile, beside the list of wallets.
 */
package it.garnotix.myapplication.dto;

import java.util.List;

/**
 * The logged-in user's profile and wallets.
 */
public class UserInfoWithWalletResponseDTO {

    private UserInfo userInfo;

    private List<WalletDTO> wallets;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public List<WalletDTO> getWallets() {
        return wallets;
    }

    /**
     * Wrapper level only; reach the profile through getUserInfo().getUserProfile(), and either
     * step is null if the response lacks it.
     */
    public static class UserInfo {
        private UserProfile userProfile;

        public UserProfile getUserProfile() {
            return userProfile;
        }
    }

    public static class UserProfile {
        /**
         * Boxed, so a missing id stays null.
         */
        private Long userId;
        private String userName;
        private String email;
        private String firstName;
        private String lastName;
        private String gender;
        /**
         * Primitive flags, so values the response omits read as false.
         */
        private boolean isPwdSystemGenerated;
        private boolean forceResetPassword;

        public Long getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        public String getEmail() {
            return email;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public String getGender() {
            return gender;
        }

        public boolean isPwdSystemGenerated() {
            return isPwdSystemGenerated;
        }

        public boolean isForceResetPassword() {
            return forceResetPassword;
        }
    }
}
