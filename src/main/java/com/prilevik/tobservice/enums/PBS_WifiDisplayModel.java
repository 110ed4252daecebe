/*
 * Declares no constants, so values() is empty and only null fits.
 */
package com.prilevik.tobservice.enums;

public enum PBS_WifiDisplayModel {
}
