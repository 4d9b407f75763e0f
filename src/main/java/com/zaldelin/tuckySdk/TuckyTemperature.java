/*
 * Decodes a temperature indication of at least 13 bytes into a Celsius value, a timestamp and a
 * color code. The constructor runs the value, date and color parsers, then checkRange, which needs
 * both the value and the color. Byte 0 holds flags, bytes 1 to 4 a 24-bit signed mantissa with a
 * signed decimal exponent, bytes 5 to 11 the date fields, and byte 12 the color.
 */
package com.zaldelin.tuckySdk;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings("unused")
public
class TuckyTemperature {

    private Color color;
    private Date date;
    private float value;

    public enum Color {
        /**
         * Value below the accepted range
         */
        TOO_LOW,

        UNSTABLE,

        GREEN,

        ORANGE,

        RED,

        /**
         * Value above the accepted range
         */
        TOO_HIGH
    }

    // Util functions
    private int toSigned24(int val) {
        // Two's complement over 24 bits: 0xFFFFFF becomes (0 + 1) * -1 = -1, and 0x000E6C stays
        // 3692.
        int mask = 0x00800000;
        if ((val & mask) != 0) {
            // the sign bit is set, the number is negative
            val = (~val & 0x00FFFFFF) + 1;
            val = val * -1;
        }
        return val;
    }

    /**
     * Maps negative bytes to 128 through 255: (byte) 0xFE gives 254.
     */
    private short toUnsignedByte(byte b) {
        return b < 0 ? (short) (b & 0xFF) : b;
    }


    TuckyTemperature(byte[] data) {
        parseValue(data);
        parseDate(data);
        parseColor(data);
        checkRange();
    }


    /**
     * Applies only when a known color was decoded: a GREEN reading of 22.5 becomes TOO_LOW with
     * value 0. With a null color, the raw value is kept.
     */
    private void checkRange() {
        if (color != null && this.value < 24) {
            color = Color.TOO_LOW;
            this.value = 0;
        }else if (color != null && this.value > 44) {
            color = Color.TOO_HIGH;
            this.value = 0;
        }
    }


    private void parseValue(byte[] data) {
        byte flags = data[0];

        short byte1 = toUnsignedByte(data[1]);
        short byte2 = toUnsignedByte(data[2]);
        short byte3 = toUnsignedByte(data[3]);
        byte exponent = data[4];

        // Little-endian mantissa: bytes {0x6C, 0x0E, 0x00} with exponent (byte) 0xFE = -2 give
        // 3692 * 10^-2 = 36.92.
        int mantissa = byte1 | byte2 << 8 | byte3 << 16;
        mantissa = toSigned24(mantissa & 0xFFFFFF);
        this.value = (float) (mantissa * Math.pow(10, exponent));

        // Fahrenheit
        if ((flags & 0x01) != 0) {
            this.value = (float) ((this.value - 32) / 1.8);
        }
    }


    private void parseDate(byte[] data) {
        short byte1 = toUnsignedByte(data[5]);
        short byte2 = toUnsignedByte(data[6]);
        int year = byte1 | byte2 << 8;
        // The device sends months from 1, and GregorianCalendar expects them from 0.
        int month = toUnsignedByte(data[7]) - 1;
        int day = toUnsignedByte(data[8]);
        int hour = toUnsignedByte(data[9]);
        int minute = toUnsignedByte(data[10]);
        int second = toUnsignedByte(data[11]);
        GregorianCalendar calendar = new GregorianCalendar(year, month, day, hour, minute, second);
        // Milliseconds are not sent, so they are fixed at 500 rather than left at 0.
        calendar.set(Calendar.MILLISECOND, 500);
        calendar.setTimeZone(TimeZone.getTimeZone("+0000"));
        this.date = calendar.getTime();
    }


    private void parseColor(byte[] data) {
        // Codes outside 1 to 6 leave color null, which also makes checkRange skip its range check.
        switch (data[12]) {
            case 1:
                this.color = Color.GREEN;
                break;

            case 2:
                this.color = Color.ORANGE;
                break;

            case 3:
                this.color = Color.RED;
                break;

            case 4:
                this.color = Color.UNSTABLE;
                break;

            case 5:
                this.color = Color.TOO_LOW;
                break;

            case 6:
                this.color = Color.TOO_HIGH;
                break;

            default:
                this.color = null;
                break;
        }
    }


    public Color getColor() { return color; }


    public Date getDate() { return date; }


    public float getValue() { return value; }


    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "Temperature: %s - %.2f\u00B0C (%s)", BleUtils.formatDate(date), value, color);
    }
}
