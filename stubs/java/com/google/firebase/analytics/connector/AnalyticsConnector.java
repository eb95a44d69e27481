package com.google.firebase.analytics.connector;

/**
 * Stand-in for the analytics connector interface that AnalyticsConnectorImpl implements; the app
 * calls none of its members.
 */
public interface AnalyticsConnector {
}
