/*
 * Declares the public class EM, which has no fields or methods.
 */
package com.zalvotec.analytics;

public class EM {
}
