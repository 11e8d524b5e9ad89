/*
 * Declares an empty public class in the adapter package, with no fields or methods.
 */
package com.zendavel.qmail.adapter;

public class EmailListMultiSelectAdapter {
}
