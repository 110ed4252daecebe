package com.prilevik.tobservice.enums;

/**
 * Sleep delays. The service reads getIndex(), the delay in seconds, not the ordinal.
 */
public enum PBS_SleepDelayTimeEnum {
    FIFTEEN(15);

    private final int index;

    PBS_SleepDelayTimeEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
