/*
 * Declares an empty abstract class that carries no members whatsoever.
 */
package com.talmezo.renta;

public abstract class SubscriptionTexts$$ExternalSyntheticApiModelOutline9 {}
