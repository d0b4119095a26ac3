/*
 * Holds an amount as a currency code and a text value, read from or written back as "CODE:VALUE",
 * and formats it for display. getFormattedValue and getISOFormattedValue share getFormattedNumber
 * and differ only in putting a symbol or the code in front, while getShortFormattedValue cuts the
 * amount to whole thousands or millions. When parsing or formatting throws, each formatter falls
 * back to "CODE value".
 */
package com.mitetro.Beans;

import com.mitetro.Utils.Utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class Money {
    //value of the form CURRENCY:VALUE (example USD:12.99)
    private String currency;
    private String value;

    /**
     * Only the first two ":"-separated parts are used, so "USD:12.99" gives USD and "12.99", and a
     * bare "12.99" is taken as USD; a null argument throws inside the try and leaves both fields
     * null.
     */
    public Money(String stringValue) {
        try {
            String svalue[] = stringValue.split(":");
            if (svalue.length > 1) {
                currency = svalue[0];
                value = svalue[1];
            } else {
                currency = "USD";
                value = stringValue;
            }
        } catch (Exception e) {

        }
    }

    public Money(String currency, String value) {
        this.currency = currency;
        this.value = value;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getStringValue() {
        return currency + ":" + value;
    }

    /**
     * Starts from the default locale's currency pattern with its symbol blanked, so only the
     * grouped digits remain; Currency.getInstance throws for an unknown code, and that exception
     * reaches the calling method's catch.
     */
    private String getFormattedNumber() {
        DecimalFormat dF = (DecimalFormat) DecimalFormat.getCurrencyInstance();
        String formattedValue;
        dF.setCurrency(Currency.getInstance(currency));
        DecimalFormatSymbols sym = dF.getDecimalFormatSymbols();
        sym.setCurrencySymbol("");
        // PYG gets dot grouping and no decimals, so "PYG:150000" prints as 150.000; every other
        // code uses comma grouping and a dot, giving 1,234.50 for "USD:1234.5" under a US default
        // locale.
        switch (currency) {
            case "PYG":
                sym.setDecimalSeparator(',');
                sym.setGroupingSeparator('.');
                dF.setMaximumFractionDigits(0);
                break;

            default:
                sym.setDecimalSeparator('.');
                sym.setGroupingSeparator(',');
                break;
        }
        // getDecimalFormatSymbols hands back a copy, so the separator changes take effect only
        // once the copy is set back here.
        dF.setDecimalFormatSymbols(sym);
        try {
            // value is written with a dot for decimals, whatever the device's locale. If parsing
            // fails, the raw value is returned.
            final Number numberValue = NumberFormat.getInstance(Locale.US).parse(value);
            formattedValue = dF.format(numberValue);
        } catch (Exception e) {
            e.printStackTrace();
            formattedValue = value;
        }
        return formattedValue;
    }

    public String getShortFormattedValue() {

        String formattedValue;
        try {

            // intValue drops the fraction and the integer divisions truncate, so 1,500,000 shows
            // as "$1M" and 25,999 as "$25K", while 999 and below stay whole.
            int price = NumberFormat.getInstance(Locale.US).parse(value).intValue();
            String sufix = "";
            if (price > 999999) {
                price = price / 1000000;
                sufix = "M";
            } else if (price > 999) {
                price = price / 1000;
                sufix = "K";
            }
            formattedValue = (currency.equals("USD") ? "$" : Utils.getCurrencySymbol(currency)) + String.valueOf(price) + sufix;
        } catch (Exception e) {
            e.printStackTrace();
            formattedValue = currency + " " + value;
        }
        return formattedValue;
    }

    public String getFormattedValue() {
        String formattedValue;

        try {
            formattedValue = Utils.getCurrencySymbol(currency) + " " + getFormattedNumber();
        } catch (Exception e) {
            e.printStackTrace();
            formattedValue = currency + " " + value;
        }

        return formattedValue;
    }

    /**
     * Same digits as getFormattedValue, but led by the currency code instead of its symbol.
     */
    public String getISOFormattedValue() {
        String formattedValue;

        try {
            formattedValue = currency + " " + getFormattedNumber();
        } catch (Exception e) {
            e.printStackTrace();
            formattedValue = currency + " " + value;
        }

        return formattedValue;
    }
}
