/*
 * Declares an empty class with no fields or methods.
 */
package com.zendavel.qmail.main;

public class TestEmailListFragment {
}
