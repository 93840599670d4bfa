package com.talvetix.util;

/**
 * Converts an enum constant to the value it stands for, so ReverseEnumMap can map that value back.
 */
public interface EnumConverter<V extends Enum<V>, T> {
    /**
     * The value this constant stands for, which ReverseEnumMap maps back to the constant.
     */
    T convert();
}
