package com.google.firebase.analytics.connector;

/**
 * Stand-in for the analytics connector interface that b_2 implements; the app calls none of its
 * members.
 */
public interface a_2 {
}
