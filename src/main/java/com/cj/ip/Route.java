/*
 * Keeps an in-memory table of IP ranges mapped to destination strings, keyed as "first-last", with
 * a single address stored under "a-a". readFile fills the table from lines of the form
 * "range<TAB>destination" through addRoute, and saveFile writes it back in that same format. Both
 * file methods synchronize on one static lock shared by every Route instance. Relative file names
 * resolve against the web application root.
 */
package com.cj.ip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;

/** Routing. */
public class Route {

  /** Internet IP addresses. */
  private Hashtable  ip_set;
  /** Object for synchronization. */
  private static Object lock = new Object();

  /** New line. */
  private String NEWLINE="\n";

  /** Constructor. */
  public Route() {
    ip_set = new Hashtable();
    // Saved lines end with the platform line separator, which readLine accepts on reading.
    NEWLINE=System.getProperty("line.separator");
  }

  /** Save data to data file. */
  public boolean saveFile(ServletContext context, String file_name) {
    synchronized (lock) {
      try (FileOutputStream fos=
          new FileOutputStream(lookupFile(context, file_name))) {
        Enumeration iter = ip_set.elements();
        while (iter.hasMoreElements()) {
          route_record rec = (route_record) iter.nextElement();
          String first=rec.getFirst();
          String last=rec.getLast();
          String line;
          if(last==null) {
            line = first+"-"+first;
          } else {
            line = first+"-"+last;
          }
          line += "\t";
          line += rec.getDestination();
          fos.write((line+NEWLINE).getBytes());  
        }
        return true;
      } catch(Exception ex) {
        return false;
      }
    }
  }

  /** Read data from data file. */
  public boolean readFile(ServletContext context, String file_name) {
    synchronized (lock) {
      // The table is emptied first, so a read that fails partway keeps only the lines read before
      // the failure.
      ip_set.clear();
      try (BufferedReader br = new BufferedReader(
          new InputStreamReader(new FileInputStream(
            lookupFile(context, file_name))))) {
        String line;

        while ((line = br.readLine()) != null) {
          line = line.trim();
          if(line.length()>0) {
            int x=-1;
            // The tab must be neither the first nor the last character; lines without such a tab
            // are skipped.
            if((x=line.indexOf("\t"))>0 && x<line.length()-1) {
              if(line.charAt(0)=='#'||line.startsWith("//")) continue;
                String ip = line.substring(0,x);
                ip=ip.trim();
                String dest = line.substring(x+"\t".length());
                dest=dest.trim();
                String first,last;
                last=null;
                if((x=ip.indexOf("-"))>0) {
                  first = ip.substring(0,x);
                  last = ip.substring(x+1);
                } else {
                  first=ip;
                }
                if(!ip_util.validIP(first)) continue;
                if(last!=null && !ip_util.validIP(last)) continue;
                addRoute(first,last,dest);
            }
          }
        }
        return true;
      } catch(Exception ex) {
        return false;
      }
    }
  }

  /** Get all IPs.
      @return keys from Hashtable. */
  public Enumeration getKeys() {
    return ip_set.keys();  
  }

  /** Adds a route. */
  public void addRoute(String first, String last, String dest) {
    route_record rec;
    String key;
    if(last==null) {
      rec = new route_record(first,dest);
      key=first+"-"+first;
    } else {
      rec = new route_record(first,last,dest);
      key=first+"-"+last;
    }
    // The put replaces any record under the same key, so a duplicate range keeps the later
    // destination.
    ip_set.put(key,rec);
  }

  /** Delete a route. */
  public void delRoute(String first, String last) {
    String key;
    if(last==null) {
      key=first+"-"+first;
    } else {
      key=first+"-"+last;
    }
    // Removing a key that is absent leaves the table unchanged.
    ip_set.remove(key);
  }

  /** Get route record.
      @return route record, null if there is no such route,
      also return null if key=="none"
  */
  public route_record getRecord(String key) {
    // Unknown keys such as "none" give null.
    return (route_record) ip_set.get(key);
  }

  /** Get file.
      @return file by name, also look in the Web application directory. */
  private File lookupFile(ServletContext context, String fileName) {
    File file = new File(fileName);
    if (file.isAbsolute())
      return file;
    else
      return new File(context.getRealPath("/"), fileName);
  }

}
