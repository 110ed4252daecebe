/*
 * Holds the single constant SINGLE_CLICK, whose ordinal is zero.
 */
package com.prilevik.tobservice.enums;

public enum PBS_HomeEventEnum {
    SINGLE_CLICK
}
