/*
 * Request subtype that adds no fields or behaviour of its own.
 */
package com.synomex.network;

public class PlainRequest extends Request {
}
