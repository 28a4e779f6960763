/*
 * Outcomes of the agreement and privacy prompts; renaming a constant breaks reading values stored
 * under its old name.
 */
package it.garnotix.myapplication.user_agreement_privacy;

/**
 * Stored under PRIVACY_ACCEPTANCE_STATUS by name.
 */
public enum PrivacyAcceptanceStatus {
    ACCEPTED_ALL,
    DECLINED_ALL,
    ASK_LATER_ALL,
    DECLINED_PRIVACY,
    DECLINED_USER_AGREEMENT,
    ASK_LATER_USER_AGREEMENT,
    ASK_LATER_PRIVACY
}
