/*
 * Empty abstract base type with no fields or methods of its own.
 */
package com.talmezo.renta;

public abstract class ApiModelOutline {
}
