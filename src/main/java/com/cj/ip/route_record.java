package com.cj.ip;

/** Route from an IP address range to a destination. */
public class route_record {

  /** First IP address. */
  private String first;
  /** Last IP address. */
  private String last;
  /** URL to redirect to, or path of this application to forward to. */
  private String destination;

  /** Route for one IP address: the range from it to itself. */
  public route_record(String first, String dest) {
    this(first,first,dest);
  }

  /** Route for an IP address range. */
  public route_record(String first, String last, String dest) {
    this.first=first;
    this.last=last;
    destination=dest;
  }

  /** @return first IP address */
  public String getFirst() {
    return first;
  }

  /** @return last IP address */
  public String getLast() {
    return last;
  }

  /** @return destination */
  public String getDestination() {
    return destination;
  }

  /** @return first IP address as a number */
  public long getLongFirst() {
    return ip_util.getLong(first);
  }

  /** @return last IP address as a number */
  public long getLongLast() {
    return ip_util.getLong(last);
  }

  /** @return true to redirect, false to forward to a path of this application (starts with /) */
  public boolean getRedirect() {
    return !destination.startsWith("/");
  }
}
