/*
 * Starts a servlet engine that serves a TrendServlet at the root path, taking the server and
 * servlet property file names from command-line flags. Arguments are parsed first; then a context
 * built from the server properties and a "docroot" directory is handed to the engine, the servlet
 * is registered with its own config, and serve is called. ServletException and IOException are
 * printed to stderr.
 */
import jakarta.servlet.ServletException;

import java.io.IOException;

import weldemex.se.ServletConfig;
import weldemex.se.ServletContext;
import weldemex.se.ServletEngine;

public class TrendServer {
  /**
   * Exits with status 1 after printing, so no call to it in main returns.
   */
  public static void usage() {
    System.out.println("usage: TrendServer [flags]");
    System.out.println("flags: -propsServlet fn  servlet properties (default: TrendServlet.props)");
    System.out.println("       -propsServer fn   server properties (default: TrendServer.props)");
    System.exit(1);
  }
  public static void main(String[] args) {
    // parse args
    String propsFnServer = "TrendServer.props";
    String propsFnServlet = "TrendServlet.props";
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-propsServer")) {
        // Pre-increment moves i onto the flag's value; if the flag is the last argument, usage
        // exits before args[i] would run past the array.
        if (++i == args.length) {
          usage();
        }
        propsFnServer = args[i];
      } else if (args[i].equals("-propsServlet")) {
          if (++i == args.length) {
            usage();
          }
          propsFnServlet = args[i];
        } else
          usage();
    }
    // go
    try {
      ServletContext sctx = new ServletContext(propsFnServer, "docroot");
      ServletEngine seng = new ServletEngine(sctx);
      ServletConfig scfg = new ServletConfig(propsFnServlet);
      seng.registerServlet("/", new TrendServlet(), scfg);
      seng.serve();
    } catch (ServletException e) {
      System.err.println("TrendServer: " + e.toString());
    } catch (IOException e) {
      System.err.println("TrendServer: " + e.toString());
    }
  }
}
