/*
 * Parses a coded reading into a BigDecimal and a display text with an SI prefix. The constructor
 * and setValue both go through splitValue, which sets scaledValue, baseValue, exponent and
 * positive as side effects and returns the text and prefix that setValue keeps in label and
 * prefix. getValue and getValueText read scaledValue afterwards, so they reflect the last value
 * that parsed.
 */
package app.graph;

import kotlin.jvm.internal.Intrinsics;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public final class ValueFormatter extends DecimalFormat {
    public static final Companion companion = new Companion(null);
    /**
     * A "+" exponent picks from upperPrefixes and a "-" one from lowerPrefixes; index 0 in both is
     * a blank, so an unscaled value shows no prefix.
     */
    public static final String[] upperPrefixes = new String[]{" ", "k", "M", "G", "T"};
    public static final String[] lowerPrefixes = new String[]{" ", "m", "μ", "n", "p", "f"};
    private BigDecimal scaledValue;
    private BigDecimal baseValue;
    /**
     * Set from the exponent sign, not the mantissa: "-123+02" still counts as positive.
     */
    private boolean positive;
    private int exponent;
    private String label;
    private String prefix;

    public ValueFormatter(String value) {
        super();
        Intrinsics.checkNotNullParameter(value, "value");
        this.setValue(value);
    }

    /**
     * 0.0 here and "0" below stand in until a seven-character value has parsed; Double.toString
     * may switch to exponent notation for small values, such as 1.234E-6.
     */
    public final double getValue() {
        return this.scaledValue != null ? this.scaledValue.doubleValue() : 0.0;
    }

    public final boolean isPositive() {
        return this.positive;
    }

    public final String getValueText() {
        if (this.scaledValue != null) {
            return Double.toString(this.scaledValue.doubleValue());
        } else {
            return "0";
        }
    }

    public final void setValue(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        String[] parts = this.splitValue(value);
        this.label = parts[0];
        this.prefix = parts[1];
    }

    public final String[] splitValue(String value) {
        String[] result = null;

        try {
            String unitPrefix;
            if (value == null) {
                return new String[]{"----", "--"};
            }

            unitPrefix = " ";
            // Text starts as the current scaledValue, so a value of another length that carries no
            // marker comes back as the previous number's text, or "null" if none has parsed yet.
            String text = String.valueOf(this.scaledValue);
            StringBuffer buffer;
            // Readings containing "--", "OL" or "9999" are returned as the text with a blank
            // prefix and change no field.
            if (!value.contains("--") && !value.contains("OL") && !value.contains("9999")) {
                try {
                    buffer = new StringBuffer(value);
                    // Seven characters: four-digit mantissa in thousandths, exponent sign, two-digit exponent
                    if (buffer.length() == 7) {
                        String sign = buffer.substring(4, 5);
                        this.positive = sign.startsWith("+");
                        String mantissa = buffer.substring(0, 4);
                        // "1234+03" gives mantissa 1.234; moving the point right 3 places gives
                        // 1234, then the loop divides once and picks "k" for the text "1.234".
                        double mantissaValue = Double.parseDouble(mantissa) / 1000.0;
                        // valueOf goes through Double.toString, so 1.234 stays exactly 1.234
                        // rather than its binary expansion.
                        this.baseValue = BigDecimal.valueOf(mantissaValue);
                        String exponentText = buffer.substring(5, 7);
                        this.exponent = Integer.parseInt(exponentText);
                        int index = 0;
                        String[] prefixes;
                        if (this.positive) {
                            prefixes = upperPrefixes;
                        } else {
                            prefixes = lowerPrefixes;
                        }

                        if (this.positive) {
                            BigDecimal baseValue = this.baseValue;
                            Intrinsics.checkNotNull(baseValue);
                            this.scaledValue = baseValue.movePointRight(this.exponent);
                            Intrinsics.checkNotNull(this.scaledValue);
                            double magnitude = this.scaledValue.abs().doubleValue();

                            for (; index < prefixes.length && !(magnitude < 1000.0); ++index) {
                                magnitude /= 1000.0;
                            }

                            unitPrefix = prefixes[index];
                            // stripTrailingZeros and toPlainString turn 1.0 into "1" and keep the
                            // result out of exponent notation.
                            text = this.scaledValue.movePointLeft(3 * index).stripTrailingZeros().toPlainString();
                        } else {
                            BigDecimal baseValue = this.baseValue;
                            Intrinsics.checkNotNull(baseValue);
                            this.scaledValue = baseValue.movePointLeft(this.exponent);
                            Intrinsics.checkNotNull(this.scaledValue);
                            // A magnitude of exactly 1.0 still scales: "1000-00" gives 1.0, and
                            // one multiplication reaches 1000, so the text is "1000" with prefix
                            // "m".
                            double magnitude = this.scaledValue.abs().doubleValue();

                            // "1234-06" gives 0.000001234; multiplying twice passes 1.0, so the
                            // prefix is "μ". Zero keeps the blank prefix.
                            for (; index < prefixes.length && magnitude > 0.0 && !(magnitude > 1.0); ++index) {
                                magnitude *= 1000.0;
                            }

                            unitPrefix = prefixes[index];
                            text = this.scaledValue.movePointRight(3 * index).stripTrailingZeros().toPlainString();
                        }
                    }
                } catch (NumberFormatException e) {
                    // A malformed number gives placeholders, leaving scaledValue as before.
                    return new String[]{"----", "--"};
                }
            } else {
                text = value;
            }

            result = new String[]{text, unitPrefix};
        } catch (Exception e) {
            // Any other exception, such as an index past the end of a prefix table, also gives the
            // placeholders.
            result = new String[]{"----", "--"};
        }

        return result;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }
}
