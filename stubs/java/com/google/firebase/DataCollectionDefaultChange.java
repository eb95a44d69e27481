package com.google.firebase;

/**
 * Stand-in for the Firebase runtime's event that the data-collection default changed; enabled is
 * the new value.
 */
public class DataCollectionDefaultChange {
    public final boolean enabled;

    public DataCollectionDefaultChange(boolean enabled) {
        this.enabled = enabled;
    }
}
