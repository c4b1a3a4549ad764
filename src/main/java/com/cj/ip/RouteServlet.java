package com.cj.ip;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

/** Assists with data entry. */
public class RouteServlet extends HttpServlet implements IP_Const {

  // Request parameter name 

  /** Request parameter name for action. */
  private static final String ACTION="act";
  /** Request parameter name for destination. */
  private static final String DESTINATION="dest";
  /** Request parameter name for ip list. */
  private static final String IP="ip";
  /** Request parameter name for first ip address. */
  private static final String IP1="ip1";
  /** Request parameter name for last ip address. */
  private static final String IP2="ip2";

  // Actions

  /** Parameter value when you add routing. */
  private static final String ADD="add";
  /** Parameter value when you delete routing. */
  private static final String DEL="del";
  /** Parameter value when you save data. */
  private static final String SAVE="save";

  // Constants 

  /** Background color. */
  private static final String BGCOLOR="#FFFFF0";

  // Class variables 

  ServletContext context;
  /** Specifies the path to the data file - absolute or relative to
        the root directory of your Web application. */
  private String data_file=null;

  /** Called by the servlet container to indicate to a servlet that the servlet is being placed into service.
      @param config config that the servlet uses to pass info
      @throws ServletException */
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    context=config.getServletContext();
    data_file=getInitParameter(CONFIG);
    Route route = (Route) context.getAttribute(IPFILTER);
    if(route==null) {
      route=new Route();
      context.setAttribute(IPFILTER,route);
      if(data_file!=null)
        route.readFile(context, data_file);
    }
    System.out.println("RouteServlet "+CPR+VERSION);
  }

  /** Handle post request.
     @param request servlet request
     @ response servlet response
      @throws ServletException
      @throws IOException */
  public void doPost(HttpServletRequest request,
    HttpServletResponse response)
    throws ServletException, IOException {
    doGet(request, response);
  }  

  /** Handle get request.
     @param request servlet request
     @ response servlet response
      @throws ServletException
      @throws IOException */
  public void doGet(HttpServletRequest request,
    HttpServletResponse response)
      throws ServletException, IOException {

    String action = request.getParameter(ACTION);
    String reqURL = HttpUtils.getRequestURL(request).toString();
    int u=reqURL.indexOf("?");
    if(u>0) {
      reqURL=reqURL.substring(0,u);
    }
    
    if(data_file==null) {
      response.setContentType("text/html");
      PrintWriter out = response.getWriter();
      out.println("<html>");
      out.println("<head>");
      out.println(getTitle());
      out.println("</head>");
      out.println("<body>");
      out.println("<p><font face=\"Arial\" size=+2>Could not get an initial parameter "+CONFIG+"</font>");
      out.println("<p><p>"+CPR+VERSION);
      out.println("</body>");
      out.println("</html>");
      out.flush();
      out.close();
    } else {
      if(action==null)
        mainPage(reqURL,request,response,null);
      else {
        if(action.equals(DEL))
          delPage(reqURL,request,response);
         else 
           if(action.equals(ADD))
            addPage(reqURL,request,response);
         else 
           if(action.equals(SAVE))
            savePage(reqURL,request,response);
         else
           mainPage(reqURL,request,response,null);
      }
    }
  }

  /** Information about this servlet.
      @return string, information about this servlet */
  public String getServletInfo() {
    return "An IP filtering management "+VERSION;
  }

  /** It displays main page.
    @param url full URL (without query)
    @param request servlet request
    @ response servlet response
    @param mess addition message, may be null
      @throws ServletException
      @throws IOException */
  private void mainPage(String url,
    HttpServletRequest request,
    HttpServletResponse response,
    String mess) throws ServletException, IOException {
    StringBuffer html = new StringBuffer("");
    Route route =
      (Route) getServletConfig().getServletContext().getAttribute(IPFILTER);
    html.append("<html>\n");
    html.append("<head>\n");
    html.append(getTitle());
    html.append("</head>\n");
    html.append("<body bgcolor=\""+BGCOLOR+"\">\n");

    html.append("<script language=\"JavaScript\">\n");
    html.append("function f(n) {\n");
    html.append("document.forms[0].act.value=n; document.forms[0].submit(); }\n");
    html.append("</script>\n");
    
    html.append("<center><font face=\"Arial\" size=+2><b>IP filtering</b></font></center>\n");
    html.append("<p><b>Data file:</b> <i>"+data_file+"</i>\n");
    html.append("<p><table>\n");
    html.append("<form method=\"post\" action=\""+url+"\">\n");
    html.append("<input type=\"hidden\" name=\""+ACTION+"\">\n");
    html.append("<tr>");
    html.append("<td align=\"center\"><select size=\"10\" name=\""+IP+"\" multiple>\n");
        html.append("<option value=\"");
        html.append(NONE);
        html.append("\" selected>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;-------------------- IP filtering info --------------------     </option>\n");
    Enumeration keyz = route.getKeys();
    while (keyz.hasMoreElements()) {
      String key = (String) keyz.nextElement();
      route_record rec = route.getRecord(key);
      if (rec != null) {
        html.append("<option value=\"");
        html.append(key);
        html.append("\">");
        html.append(rec.getFirst());
        String last=rec.getLast();
        if(last==null) last=rec.getFirst();
        html.append("&nbsp;-&nbsp;");
        html.append(last);
        html.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        html.append(escapeHtml(rec.getDestination()));
        html.append("</option>");
      }
    }
    html.append("</select></td>\n");
    html.append(
      "<td align=\"left\" valign=\"top\"><input type=\"button\""+
      " value=\"Delete\" onClick=\"javascript:f('"+DEL+"')\">");
    html.append(
      "<p><input type=\"button\""+
      " value=\"Save   \" onClick=\"javascript:f('"+SAVE+"')\"></td>");
    html.append("</tr>\n");
    html.append("<tr><td colspan=\"2\">&nbsp;</td></tr>\n");
    html.append("<tr><td align=\"center\">");
    html.append(
      "<b>IP:</b> <i>from</i> <input"+
      " type=\"text\" size=\"15\" maxlength=\"15\" name=\""+IP1+"\">&nbsp;"+
      "<i>to</i> <input"+
      " type=\"text\" size=\"15\" maxlength=\"15\" name=\""+IP2+"\">&nbsp;&nbsp;");
    html.append(
      "<b>URL:</b> <input"+
      " type=\"text\" size=\"20\" name=\""+DESTINATION+
      "\">");
    html.append("</td>\n");
    html.append(
      "<td align=\"left\"><input type=\"button\" value=\"Add    \""+
      " onClick=\"javascript:f('"+ADD+"')\">");
    html.append("</td></tr>\n");
    html.append("</form>\n");
    html.append("</table>\n");
    if(mess!=null) {
      html.append("<p><i>");
      html.append(escapeHtml(mess));
      html.append("</i></p>\n");
    }
    html.append("<p>&nbsp;<p>&nbsp;<p>"+CPR+VERSION);
    html.append("</body>\n");
    html.append("</html>\n");
    response.setContentType("text/html");
    PrintWriter out = response.getWriter();
    out.println(html.toString());
    out.flush();
    out.close();
  }

  /** Escapes HTML special characters; null stays null. */
  private static String escapeHtml(String s) {
    if(s==null) return null;
    StringBuffer sb=new StringBuffer(s.length());
    for(int i=0; i<s.length(); i++) {
      char c=s.charAt(i);
      switch(c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /** It displays delete page.
    @param url full URL (without query)
    @param request servlet request
    @ response servlet response
      @throws ServletException
      @throws IOException */
  private void delPage(String url,
    HttpServletRequest request,
    HttpServletResponse response) throws ServletException, IOException {
    Route route =
      (Route) getServletConfig().getServletContext().getAttribute(IPFILTER);
    String[] itmz = request.getParameterValues(IP);
    if (itmz != null) {
      for (int i=0; i<itmz.length; i++) {
        String str = itmz[i].trim();
        if(str.equals(NONE)) continue;
        int pos=str.indexOf("-");
        if(pos>0) {
          String first = str.substring(0,pos);
          String last = str.substring(pos+1);
          route.delRoute(first.trim(),last.trim());
        }
      }
    }
    mainPage(url, request, response, null);
  }

  /** It displays add page.
    @param url full URL (without query)
    @param request servlet request
    @ response servlet response
      @throws ServletException
      @throws IOException */
  private void addPage(String url,
    HttpServletRequest request,
    HttpServletResponse response) throws ServletException, IOException {
    String ip1 = request.getParameter(IP1);
    String ip2 = request.getParameter(IP2);
    String dest=request.getParameter(DESTINATION);
    String mess=null;

    if(ip1!=null && dest!=null) {
      ip1=ip1.trim();
      if(ip2!=null) {
        if(ip2.trim().equals("")) ip2=null;
        else ip2=ip2.trim();
      }
      dest=dest.trim();

      if(ip1.length()==0||dest.length()==0) {
        mess="Please, type IP address and URL";
      } else {
        if (!ip_util.validIP(ip1)) {
          mess="Invalid IP address "+ip1;
        } else {
          if(ip2!=null && !ip2.equals("")) {
            if (!ip_util.validIP(ip2)) {
              mess="Invalid IP address "+ip2;
              mainPage(url, request, response, mess);
              return;
            }
          }
          long lip1 = ip_util.getLong(ip1);
          long lip2;
          if(ip2==null) lip2=lip1;
          else {
            if(ip2.equals(""))
              lip2=lip1;
            else
              lip2 = ip_util.getLong(ip2);
          }
          if(lip1>lip2)
            mess="Invalid interval "+ip1+" - "+ip2;
          else {
            Route route =
              (Route)
              getServletConfig().getServletContext().getAttribute(IPFILTER);
            route.addRoute(ip1,ip2,dest);
          }
        }
      }
    } else {
        mess="Please, type IP address and URL";
    }
    mainPage(url, request, response, mess);
  }

  /** It displays save page.
    @param url full URL (without query)
    @param request servlet request
    @ response servlet response
      @throws ServletException
      @throws IOException */
  private void savePage(String url,
    HttpServletRequest request,
    HttpServletResponse response) throws ServletException, IOException {
    String mess=null;
    Route route =
      (Route) getServletConfig().getServletContext().getAttribute(IPFILTER);
    if(data_file==null) {
      mess="Could not save data";
    } else {
      if(route.saveFile(context,data_file)==false)
        mess="Could not save data";
    }
    mainPage(url, request, response, mess);
  }

  /** Title for HTML head section. */
  private String getTitle() {
    return
      "<title>IP filtering</title>";
  }
}
