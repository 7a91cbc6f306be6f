/*
 * Two shared flags, false until set; BridgeUtilTest expects isTicketActive to show up as
 * ticketActiveOrUnread.
 */
package net.garrimex.data.logic.cs;

public class TicketStatusTracker {
    public static boolean hasUnreadMsg;
    public static boolean isTicketActive;
}
