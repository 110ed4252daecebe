/*
 * Holds the single constant VALUE_HOME_DISABLE, whose ordinal is zero.
 */
package com.prilevik.tobservice.enums;

public enum PBS_HomeFunctionEnum {
    VALUE_HOME_DISABLE
}
