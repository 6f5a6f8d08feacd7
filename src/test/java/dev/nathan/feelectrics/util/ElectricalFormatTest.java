/*
 * Table-driven checks of ElectricalFormat. si scales a value by powers of 1000 to an SI prefix and
 * prints at most four significant digits with trailing zeros dropped. plain prints without a
 * prefix and shows values as small as 1e-16 as 0. NaN and infinity print as an em dash.
 */
package dev.nathan.feelectrics.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** SI formatting used by the readouts and tooltips. A unit of NONE calls the unit-less si(value). */
class ElectricalFormatTest {

    /**
     * Values from 0.01 up to below 1000 keep no prefix, so 0.01 A stays as it is but 0.0099 A
     * becomes 9.9 mA. Nano is the smallest prefix, giving 2e-12 as 0.002 n, and an empty unit adds
     * no trailing space.
     */
    @ParameterizedTest
    @CsvSource(nullValues = "NONE", emptyValue = "", value = {
        "1000,      J,    1 kJ",
        "0.25,      W,    0.25 W",
        "12000,     FE,   12 kFE",
        "1234,      NONE, 1.234 k",
        "2.5e9,     J,    2.5 GJ",
        "3.2e6,     FE,   3.2 MFE",
        "5e-6,      A,    5 \u00b5A",
        "0.005,     NONE, 5 m",
        "0.0099,    A,    9.9 mA",
        "0.01,      A,    0.01 A",
        "2e-12,     NONE, 0.002 n",
        "123.456,   V,    123.5 V",
        "12.3456,   V,    12.35 V",
        "1.23456,   V,    1.235 V",
        "100,       A,    100 A",
        "100.04,    A,    100 A",
        "-1500,     W,    -1.5 kW",
        "0,         V,    0 V",
        "0,         NONE, 0",
        "NaN,       NONE, \u2014",
        "Infinity,  '',   \u2014",
        "-Infinity, V,    \u2014 V",
    })
    void si(double value, String unit, String expected) {
        assertEquals(expected, unit == null ? ElectricalFormat.si(value) : ElectricalFormat.si(value, unit));
    }

    @ParameterizedTest
    @CsvSource({
        "0.5,      0.5",
        "2.0,      2",
        "-3.0,     -3",
        "0.123456, 0.1235",
        "1e-16,    0",
        "NaN,      \u2014",
    })
    void plain(double value, String expected) {
        assertEquals(expected, ElectricalFormat.plain(value));
    }
}
