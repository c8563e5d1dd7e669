/*
 * Base for the ad tests: before each test it makes a temp directory and serves it with
 * AdConfigServer, pointing HOST_PROPERTY at that server so the ad code fetches from it, and after
 * the test it stops the server and restores the property. put() writes files into the served
 * directory; networks() and waitFor() read back which networks a controller is built with.
 */
package com.bridanex.ads.advertising;

import static org.junit.Assert.assertEquals;

import com.bridanex.adconfig.AdConfigServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;

/** The ad configuration server stand-in on 127.0.0.1 with the files a test puts in it. */
abstract class AdsTestBase {
  protected File root;
  protected AdConfigServer server;
  private final String hostBefore = System.getProperty(AdConfigServer.HOST_PROPERTY);

  @Before
  public void startServer() throws Exception {
    root = Files.createTempDirectory("adconfig").toFile();
    serve();
  }

  protected void serve() throws Exception {
    // Port 0 takes any free port, which getHost then reports.
    server = new AdConfigServer(root, 0);
    server.start();
    System.setProperty(AdConfigServer.HOST_PROPERTY, server.getHost());
  }

  @After
  public void stopServer() {
    server.stop();
    System.setProperty(AdConfigServer.HOST_PROPERTY, hostBefore);
  }

  protected void put(String path, String text) throws Exception {
    File f = new File(root, path);
    // Creates the parent directories, so a nested path needs no other setup.
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), text);
  }

  /** The networks a controller of this ad type is built with now. */
  protected static String networks(String adType) {
    List<String> names = new ArrayList<String>();
    // A new controller on each call, so the result follows the config as it is now.
    for (AdNetworkBase n : new AdControllerFullscreen(adType)._adNetworks)
      names.add(n.getClass().getSimpleName());
    return names.toString();
  }

  protected static void waitFor(String adType, String networks) throws InterruptedException {
    // Polls every 20 ms for up to 10 seconds; the final assertEquals reports expected and actual
    // when time runs out.
    for (long end = System.currentTimeMillis() + 10000; !networks(adType).equals(networks)
        && System.currentTimeMillis() < end; )
      Thread.sleep(20);
    assertEquals(networks, networks(adType));
  }
}
