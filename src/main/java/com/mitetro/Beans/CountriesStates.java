package com.mitetro.Beans;

/**
 * A country or state choice for the bank-account form. Only declared as a list type there; no
 * screen fills or reads one yet.
 */
public class CountriesStates {
}
