package com.cj.ip;

/** IP address utilities. */
public class ip_util {

  /** Checks an IP address.
      @return true for a dotted IPv4 address of four parts 0 to 255 */
  public static boolean validIP(String ip) {
    if(ip==null) return false;
    String[] parts=ip.split("\\.",-1);
    if(parts.length!=4) return false;
    for(int i=0; i<4; i++) {
      String p=parts[i];
      if(p.length()==0||p.length()>3) return false;
      for(int j=0; j<p.length(); j++) {
        if(!Character.isDigit(p.charAt(j))) return false;
      }
      if(Integer.parseInt(p)>255) return false;
    }
    return true;
  }

  /** Converts an IP address to a number.
      @return unsigned 32-bit value of the address, -1 if it is not a valid IPv4 address */
  public static long getLong(String ip) {
    if(!validIP(ip)) return -1;
    String[] parts=ip.split("\\.");
    long l=0;
    for(int i=0; i<4; i++) {
      l=(l<<8)+Integer.parseInt(parts[i]);
    }
    return l;
  }
}
