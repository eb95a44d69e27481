package com.google.firebase;

/**
 * Stand-in for the Firebase runtime's app: a name and its data-collection default; isDefaultApp()
 * tells whether it is the default app.
 */
public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";

    private final String name;
    private final boolean dataCollectionDefaultEnabled;

    /**
     * Public here, while Firebase makes apps only through initializeApp.
     */
    public FirebaseApp(String name, boolean dataCollectionDefaultEnabled) {
        this.name = name;
        this.dataCollectionDefaultEnabled = dataCollectionDefaultEnabled;
    }

    public boolean isDefaultApp() {
        return DEFAULT_APP_NAME.equals(name);
    }

    public boolean isDataCollectionDefaultEnabled() {
        return dataCollectionDefaultEnabled;
    }
}
