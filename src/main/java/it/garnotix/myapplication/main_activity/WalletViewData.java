/*
 * Holds the values a wallet screen shows. The user and merchant names, the currency and the
 * number-formatting values are fixed at construction. The balance, the maximum charge and the
 * free-drink count can be changed later through setters. The getters only read fields, and no
 * value is converted or checked here.
 */
package it.garnotix.myapplication.main_activity;

public class WalletViewData {
	private final String userNameAndSurname;
	private final String merchantName;
	private final String currency;
	private final int scaleFactor;
	private final int decimalPlaces;
	private int maxCharge;
	/**
	 * Stays 0 until setBalance is called, because the constructor does not take a balance.
	 */
	private int balance;
	/**
	 * Starts at 0, so a wallet with no free-drink update reports none.
	 */
	private int freeDrinks = 0;


	public WalletViewData(String userNameAndSurname, String merchantName, String currency, int scaleFactor, int decimalPlaces, int maxCharge) {
		this.userNameAndSurname = userNameAndSurname;
		this.merchantName = merchantName;
		this.currency = currency;
		this.scaleFactor = scaleFactor;
		this.decimalPlaces = decimalPlaces;
		this.maxCharge = maxCharge;
	}

	public void setBalance(int balance) {
		this.balance = balance;
	}

	public void setMaxCharge(int maxCharge) { this.maxCharge = maxCharge; }

	public void setFreeDrinks(int freeDrinks) { this.freeDrinks = freeDrinks; }

	public String getMerchantName() {
		return merchantName;
	}

	public int getBalance() {
		return balance;
	}

	public int getScaleFactor() {
		return scaleFactor;
	}

	public int getDecimalPlaces() {
		return decimalPlaces;
	}

	public String getCurrency() {
		return currency;
	}

	public int getFreeDrinks() {
		return freeDrinks;
	}

	public String getUserNameAndSurname() {
		return userNameAndSurname;
	}

	public int getMaxCharge() { return maxCharge; }

}
