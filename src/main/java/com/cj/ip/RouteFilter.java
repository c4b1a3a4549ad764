package com.cj.ip;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/** Filter for intranet routing. */
public class RouteFilter implements Filter, IP_Const {

  /** Filter configuration. */
  private FilterConfig config;
  /** Flag to start only once for multiple instances. */
  private static boolean no_init = true;

  // methods 

  /** Called by the web container to indicate to a filter that it is being placed into service. */
  public void init(FilterConfig filterConfig) throws ServletException {
    config=filterConfig;
    no_init=false;
    initRoute();
    System.out.println("Route filter "+CPR+" "+VERSION);
  }

  /** Called by the web container to indicate to a filter that it is being taken out of service. */
  public void destroy() {
    config=null;
  }

  /** Returns this filter's FilterConfig object. */
  public FilterConfig getFilterConfig() {
    return config;
  }

  /** Sets the filter configuration and initializes routes if that was not done yet. */
  public void setFilterConfig(FilterConfig filterConfig) {
    if(no_init) {
      no_init=false;
      this.config=filterConfig;
      initRoute();
      System.out.println("Route filter "+CPR+" "+VERSION);
    }
  }

  /**
   * The doFilter method of the Filter is called by the container each time a 
   * request/response pair is passed through the chain due to a client request 
   * for a resource at the end of the chain. The FilterChain passed in to this 
   * method allows the Filter to pass on the request and response 
   * to the next entity in the chain.
   */
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    String client_ip = request.getRemoteAddr();
    if (client_ip == null) {
      chain.doFilter(request, response);
    } else {
      ServletContext servletContext = config.getServletContext();
      Route route = 
        (Route) servletContext.getAttribute(IPFILTER);
      long l_ip = ip_util.getLong(client_ip);
      Enumeration keyz = route.getKeys();
      while (keyz.hasMoreElements()) {
        String key = (String) keyz.nextElement();
      	route_record rec = route.getRecord(key);
        if (rec != null) {
          if (l_ip >= rec.getLongFirst()) {
            if(rec.getLast()==null && l_ip==rec.getLongFirst()) {
              HttpServletResponse httpResponse=(HttpServletResponse) response;
              if(rec.getRedirect()) {
                httpResponse.sendRedirect(
                  httpResponse.encodeRedirectURL(rec.getDestination()));
              } else {
                RequestDispatcher rd=servletContext.getRequestDispatcher(
                  httpResponse.encodeURL(rec.getDestination()));
                  rd.forward(request, response);
                  
              }
              return;
            } else if(l_ip <= rec.getLongLast()) {
              HttpServletResponse httpResponse=(HttpServletResponse) response;
              if(rec.getRedirect()) {
                httpResponse.sendRedirect(
                  httpResponse.encodeRedirectURL(rec.getDestination()));
              } else {
                RequestDispatcher rd=servletContext.getRequestDispatcher(
                  httpResponse.encodeURL(rec.getDestination()));
                  rd.forward(request, response);
              }
              return;
            }
          }
        }	
      }
      chain.doFilter(request,response);
      return;
    }
  }

  /** Initialization of Route object. */
  public void initRoute() {
    ServletContext context=config.getServletContext();
    String data_file =config.getInitParameter(CONFIG);
    Route route=
      (Route) context.getAttribute(IPFILTER);
    if(route==null) {
      route=new Route();
      context.setAttribute(IPFILTER,route);
      if(data_file!=null) {
        route.readFile(context, data_file);
      }
    }
  }
}
