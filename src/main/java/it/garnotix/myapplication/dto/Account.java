/*
 * Plain data holder for an account and its nested user profile. Nothing in the class assigns a
 * field, so values come from outside it, and unset ones read as null, 0 or false. toString joins
 * the fields with ", ".
 */
package it.garnotix.myapplication.dto;

public class Account{
    /**
     * The boxed Long fields are null when absent, while the int fields id, accountNumber and
     * balance read 0 instead.
     */
    private Long discount;
    private String merchantCharges;
    private String activationCode;
    private Long machineId;
    private boolean enabled;
    private String createdAt;
    private String lastModified;
    private int id;
    private int accountNumber;
    private Long merchantId;
    private Long locationCode;
    private String defaultAccount;
    private int balance;
    private String transactions;
    private UserProfile userProfile;

    public Long getDiscount() {
        return discount;
    }

    public String getMerchantCharges() {
        return merchantCharges;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public Long getMachineId() {
        return machineId;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    /**
     * isEnabled and getEnabled return the same field.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    /**
     * Private, so only toString reads lastModified.
     */
    private String getLastModified() {
        return lastModified;
    }

    public int getId() {
        return id;
    }

    public int getAccountNumber() {
        return accountNumber;
    }

    public Long getMerchantId() {
        return merchantId;
    }

    public Long getLocationCode() {
        return locationCode;
    }

    public String getDefaultAccount() {
        return defaultAccount;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public int getBalance() {
        return balance;
    }

    public String getTransactions() {
        return transactions;
    }

    /**
     * Requires a non-null userProfile, since its first name is read directly. Null String or Long
     * fields print as "null"; for example, an unset merchantId shows as null in its slot.
     */
    @Override
    public String toString() {
        return getCreatedAt() + ", " +
                getDefaultAccount() + ", " +
                getLastModified() + ", " +
                getId() + ", " +
                getUserProfile().getFirstName() + ", " +
                getAccountNumber() + ", " +
                getMerchantId() + ", " +
                getLocationCode() + ", " +
                getDefaultAccount() + ", " +
                getEnabled() + ", " +
                getBalance() + ", " +
                getTransactions();
    }

    /**
     * Profile of the account holder, reached through Account.getUserProfile. As in Account, unset
     * strings are null and ints read 0.
     */
    public static class UserProfile {
        private String  merchantCompanyName;

        private int id;
        private String  birthDate;
        private String  email;
        /**
         * Read through isPwdSystemGenerated(); the field name keeps the is prefix.
         */
        private boolean isPwdSystemGenerated;
        private String  gender;
        private String  createdAt;
        private String  lastModified;
        private int     userId;
        private String  userName;
        private String  firstName;
        private String  lastName;

        public String getMerchantCompanyName() {
            return merchantCompanyName;
        }

        public int getId() {
            return id;
        }

        public String getBirthDate() {
            return birthDate;
        }

        public String getEmail() {
            return email;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public String getLastModified() {
            return lastModified;
        }

        public int getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public boolean isPwdSystemGenerated() {
            return isPwdSystemGenerated;
        }
    }
}
