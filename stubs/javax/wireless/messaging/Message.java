/*
 * Stand-in for the JSR-120 Wireless Messaging API, which no registry serves.
 * Only the members that Billing.java calls; the host's connection does the sending.
 */
package javax.wireless.messaging;

public interface Message {
}
