/*
 * Declares an empty public class with no fields or methods.
 */
package cn.solralio.commujar;

public class HttpConnection {
}
