/*
 * Value object carrying one version number, exposed read-only through getNumber.
 */
package com.cytaza.updater;

public class Version {
    private String number;

    public String getNumber() {
        return number;
    }
}
