package com.teldero.tellspecnirscansdk.containers;

import java.io.Serializable;

/**
 * A scan configuration stored on the device, as the spectrum library reads it from its serialized
 * form.
 */
public class ScanConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
}
