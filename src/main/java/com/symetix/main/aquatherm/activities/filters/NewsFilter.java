/*
 * Declares an empty class with no fields, methods or base type.
 */
package com.symetix.main.aquatherm.activities.filters;

public class NewsFilter {
}
