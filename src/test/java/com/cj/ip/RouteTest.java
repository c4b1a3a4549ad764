/*
 * Copies the web application into a fresh folder, runs it in Jetty on a loopback port and drives
 * it with raw HTTP requests sent from chosen loopback source addresses. The tests check the admin
 * page's listing, adding, deleting and saving of routes, that a client inside a route is
 * redirected or forwarded while others get the page they asked for, and the address checks of
 * ip_util. Each test starts its own server on its own copy, so routes added or saved in one test
 * never reach another.
 */
package com.cj.ip;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the application as web.xml joins it, in Jetty on a loopback port. */
public class RouteTest {

  @Rule
  public TemporaryFolder target = new TemporaryFolder(new File("target"));

  private File webapp;
  private Server server;

  @Before
  public void start() throws Exception {
    // Working on a copy keeps saves to WEB-INF/routes.txt away from the source data file.
    webapp = target.newFolder("webapp");
    Path src = Paths.get("src/main/webapp");
    try (Stream<Path> paths = Files.walk(src)) {
      Iterator<Path> it = paths.iterator();
      while (it.hasNext()) {
        Path p = it.next();
        // Files.walk visits a directory before its entries, and copying a directory makes an empty
        // one, so each file's parent exists when it is copied; the walk's root maps to the webapp
        // folder, which already exists, and the isDirectory check skips it.
        Path to = webapp.toPath().resolve(src.relativize(p).toString());
        if (!Files.isDirectory(to)) Files.copy(p, to);
      }
    }
    server = serve(new WebAppContext(webapp.getPath(), "/"));
  }

  @After
  public void stop() throws Exception {
    server.stop();
  }

  private static Server serve(ServletContextHandler context) throws Exception {
    // Port 0 lets the system pick a free port; get reads the chosen port back from the first
    // connector, so a restarted server on a new port still works.
    Server s = new Server(new InetSocketAddress("127.0.0.1", 0));
    s.setHandler(context);
    s.start();
    return s;
  }

  /** Sends a GET from the given loopback address; returns the whole response. */
  private String get(String from, String path) throws Exception {
    int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    try (Socket socket = new Socket()) {
      // Binding the local end fixes the client address the server sees, which is what the routes
      // match on.
      socket.bind(new InetSocketAddress(from, 0));
      socket.connect(new InetSocketAddress("127.0.0.1", port));
      OutputStream out = socket.getOutputStream();
      // HTTP/1.0 makes the server close the connection after one response, which ends the read
      // loop below.
      out.write(("GET " + path + " HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n").getBytes("UTF-8"));
      out.flush();
      InputStream in = socket.getInputStream();
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] b = new byte[4096];
      for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
      return buf.toString("UTF-8");
    }
  }

  private String admin(String query) throws Exception {
    return get("127.0.0.1", "/admin?" + query);
  }

  /**
   * Only the destination is encoded, since it may hold characters such as ':' and '/'; an empty
   * ip2 is sent as "ip2=".
   */
  private String add(String ip1, String ip2, String dest) throws Exception {
    return admin("act=add&ip1=" + ip1 + "&ip2=" + ip2 + "&dest=" + URLEncoder.encode(dest, "UTF-8"));
  }

  private static String listed(String first, String last) {
    return ">" + first + "&nbsp;-&nbsp;" + last + "&nbsp;";
  }

  @Test
  public void adminListsRoutesOfDataFile() throws Exception {
    String page = admin("");
    assertTrue(page, page.contains(listed("192.0.2.0", "192.0.2.255") + "&nbsp;&nbsp;&nbsp;&nbsp;http://www.example.com/<"));
    assertTrue(page, page.contains(listed("198.51.100.7", "198.51.100.7") + "&nbsp;&nbsp;&nbsp;&nbsp;/denied.html<"));
  }

  @Test
  public void addListsRouteOrSaysWhyNot() throws Exception {
    // An empty second address must give a route for the single address, listed from it to itself.
    add("10.0.0.1", "", "/a.html");
    String page = add("10.0.1.0", "10.0.2.255", "http://host/b");
    assertTrue(page, page.contains(listed("10.0.0.1", "10.0.0.1") + "&nbsp;&nbsp;&nbsp;&nbsp;/a.html<"));
    assertTrue(page, page.contains(listed("10.0.1.0", "10.0.2.255")));
    assertTrue(add("10.0.0.3", "", "").contains("<i>Please, type IP address and URL</i>"));
    assertTrue(admin("act=add&ip1=10.0.0.3").contains("<i>Please, type IP address and URL</i>"));
    assertTrue(add("10.0.0.256", "", "/a").contains("<i>Invalid IP address 10.0.0.256</i>"));
    assertTrue(add("10.0.0.1", "10.0.0", "/a").contains("<i>Invalid IP address 10.0.0</i>"));
    // A range whose first address is above its last is rejected and not listed.
    page = add("10.0.0.255", "10.0.0.9", "/a");
    assertTrue(page, page.contains("<i>Invalid interval 10.0.0.255 - 10.0.0.9</i>"));
    assertFalse(page.contains(listed("10.0.0.255", "10.0.0.9")));
  }

  @Test
  public void deleteRemovesSelectedRoutes() throws Exception {
    // Each ip value names a route as first-last; the value "none" matches no route, and the other
    // is still removed.
    String page = admin("act=del&ip=none&ip=192.0.2.0-192.0.2.255");
    assertFalse(page, page.contains(listed("192.0.2.0", "192.0.2.255")));
    assertTrue(page, page.contains(listed("198.51.100.7", "198.51.100.7")));
  }

  @Test
  public void saveWritesDataFileReadAtRestart() throws Exception {
    add("10.1.1.1", "", "/c.html");
    assertFalse(admin("act=save").contains("Could not save data"));
    File data = new File(webapp, "WEB-INF/routes.txt");
    String saved = new String(Files.readAllBytes(data.toPath()), "UTF-8");
    assertTrue(saved, saved.contains("10.1.1.1-10.1.1.1\t/c.html"));
    assertTrue(saved, saved.contains("192.0.2.0-192.0.2.255\thttp://www.example.com/"));
    // A new context on the same folder must read back the saved file, so the added route appears
    // after the restart.
    server.stop();
    server = serve(new WebAppContext(webapp.getPath(), "/"));
    assertTrue(admin("").contains(listed("10.1.1.1", "10.1.1.1") + "&nbsp;&nbsp;&nbsp;&nbsp;/c.html<"));
    // Replacing the data file by a directory makes the next save fail, which the page must report.
    assertTrue(data.delete() && data.mkdir());
    assertTrue(admin("act=save").contains("<i>Could not save data</i>"));
  }

  @Test
  public void clientInRangeOfUrlIsRedirected() throws Exception {
    add("127.0.0.2", "", "http://www.example.com/page");
    String response = get("127.0.0.2", "/denied.html");
    assertTrue(response, response.startsWith("HTTP/1.1 302"));
    assertTrue(response, response.contains("\r\nLocation: http://www.example.com/page\r\n"));
  }

  @Test
  public void clientInRangeOfPathIsForwarded() throws Exception {
    add("127.0.0.5", "127.0.0.6", "/denied.html");
    String response = get("127.0.0.6", "/admin");
    assertTrue(response, response.startsWith("HTTP/1.1 200"));
    assertTrue(response, response.contains("routed to this page"));
  }

  @Test
  public void clientOutsideRoutesGetsWhatItAsked() throws Exception {
    add("127.0.0.2", "", "http://www.example.com/page");
    add("127.0.0.5", "127.0.0.6", "/denied.html");
    for (String client : new String[] {"127.0.0.3", "127.0.0.7"}) {
      String response = get(client, "/admin");
      assertTrue(response, response.startsWith("HTTP/1.1 200"));
      assertTrue(response, response.contains("<b>IP filtering</b>"));
    }
  }

  @Test
  public void adminWithoutConfigSaysSo() throws Exception {
    server.stop();
    // A bare context with no init parameter for the servlet checks the page's message when its
    // config is missing.
    ServletContextHandler context = new ServletContextHandler();
    context.addServlet(RouteServlet.class, "/admin");
    server = serve(context);
    assertTrue(admin("").contains("Could not get an initial parameter config"));
  }

  @Test
  public void addressesAreCheckedAndOrdered() {
    assertTrue(ip_util.validIP("10.0.0.1"));
    for (String bad : new String[] {"1.2.3", "1.2.3.256", "a.b.c.d", "1.2.3.4.5", "1..2.3", "0:0:0:0:0:0:0:1"}) {
      assertFalse(bad, ip_util.validIP(bad));
    }
    assertTrue(ip_util.getLong("10.0.0.255") < ip_util.getLong("10.0.1.0"));
    // The result is a long, so the top address keeps its unsigned value 2^32 - 1 instead of going
    // negative.
    assertEquals(4294967295L, ip_util.getLong("255.255.255.255"));
    assertEquals(-1, ip_util.getLong("0:0:0:0:0:0:0:1"));
  }
}
