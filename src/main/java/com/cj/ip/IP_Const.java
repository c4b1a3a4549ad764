package com.cj.ip;

/** Constants interface for route. */
public interface IP_Const {

  /** Version. */
  public static final String VERSION = "ver. 1.7";

  /** Copyright. */
  public static final String CPR = "&copy; "
    +"<a href=\"mailto:info@vendor.example\">Vendor</a>&nbsp;&nbsp;";

  /** Init parameter name for data file. */
  public static final String CONFIG = "config";

  /** Option value that stands for no selection. */
  public static final String NONE = "none";

  /** Servlet context attribute name of the route table. */
  public static final String IPFILTER = "cjipfltr2005";
}
