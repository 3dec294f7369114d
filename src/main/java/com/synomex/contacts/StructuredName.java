/*
 * Given and family name of a contact, both null until assigned.
 */
package com.synomex.contacts;

public class StructuredName {

    public String givenName;

    public String familyName;

    public StructuredName() {
    }
}
