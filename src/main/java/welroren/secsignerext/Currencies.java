package welroren.secsignerext;

import java.util.Currency;

/**
 * Currency names.
 */
public class Currencies {

	/**
	 * @param key "cur" and an ISO 4217 code, letters (EUR) or number (978)
	 * @param fallback
	 * @return the currency's letter code, or fallback if the key names none
	 */
	public static String lookup(String key, String fallback) {
		if (key.startsWith("cur")) {
			String code = key.substring(3);
			for (Currency currency : Currency.getAvailableCurrencies()) {
				if (currency.getCurrencyCode().equals(code) || currency.getNumericCodeAsString().equals(code)) {
					return currency.getCurrencyCode();
				}
			}
		}
		return fallback;
	}
}
