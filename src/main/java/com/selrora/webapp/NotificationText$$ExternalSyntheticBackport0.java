/*
 * Declares an empty public final class with no members.
 */
package com.selrora.webapp;

public final class NotificationText$$ExternalSyntheticBackport0 {}
