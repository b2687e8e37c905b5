/*
 * Plain holder for a named price in a currency, with no parsing of its own.
 */
package com.welbelor.model;

public class PriceTier {

    public String currency;
    public String name;
    public Double price;

}
