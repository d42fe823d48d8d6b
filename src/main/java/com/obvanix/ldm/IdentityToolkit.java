/*
 * Declares an empty class with no fields or methods.
 */
package com.obvanix.ldm;

public class IdentityToolkit {
}
