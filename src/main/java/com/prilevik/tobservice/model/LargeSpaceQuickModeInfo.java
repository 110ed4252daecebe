package com.prilevik.tobservice.model;

/**
 * The state of the large-space quick mode; the boundary is set only while status is true.
 */
public class LargeSpaceQuickModeInfo {

    public boolean status;
    public int length;
    public int width;
    public int originType;
}
