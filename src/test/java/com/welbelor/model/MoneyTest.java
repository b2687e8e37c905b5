package com.welbelor.model;

import static org.junit.Assert.assertEquals;

import com.welbelor.util.Strings;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MoneyTest {
	private Locale saved;

	@Before
	public void setUp() {
		saved = Locale.getDefault();
		// Symbols and digit grouping depend on the default locale, so it is fixed to US and
		// restored after each test.
		Locale.setDefault(Locale.US);
	}

	@After
	public void tearDown() {
		Locale.setDefault(saved);
	}

	@Test
	public void showsSymbolAndTheCurrencysFractionDigits() {
		assertEquals("$2.50", new Money(2.5, "USD").toString());
		assertEquals("$1,500.00", new Money(1500.0, "USD").toString());
		assertEquals("\u20ac0.99", new Money(0.99, "EUR").toString());
		assertEquals("\u00a5300", new Money(300.0, "JPY").toString());
		assertEquals("$5.00", Strings.formatMoney(5.0, "USD"));
	}

	@Test
	public void withoutSymbolIsThePlainAmountUsedInProductIds() {
		assertEquals("2.00", new Money(2.0, "USD").toStringWithoutSymbol());
		assertEquals("1500.50", new Money(1500.5, "USD").toStringWithoutSymbol());
		// JPY has no fraction digits, so the amount has no decimal point.
		assertEquals("300", new Money(300.0, "JPY").toStringWithoutSymbol());
	}
}
