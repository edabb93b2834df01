/*
 * Checked exception with no fields or message of its own.
 */
package com.pelvabex.net;

public class InvalidChannelIdException extends Exception {
}
