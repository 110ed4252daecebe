/*
 * Three constants whose ordinals are 0, 1 and 2, in declared order.
 */
package com.prilevik.tobservice.enums;

public enum PBS_SystemInfoEnum {
    ELECTRIC_QUANTITY,
    CHARGING_STATUS,
    PUI_VERSION
}
