/*
 * Declares a public class with no fields, methods or constructors.
 */
package com.galsanor.tasks.db;

public class DBServerUtils {

    
}
