package com.prilevik.tobservice.model;

/**
 * The ToB service's version, as get_service_version answers it.
 */
public class ServiceVersion {

    public String version;
}
