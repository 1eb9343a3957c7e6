/*
 * Tags that API handlers pass when constructed; ALTDATA is the only one.
 */
package brs.http;

public enum APITag {
    ALTDATA
}
