/*
 * Tests the slipper applet by building a page from base parameters plus each test's overrides,
 * then plugging in a Browser stub that records the documents shown and the clips played. Each test
 * drives the applet's animation thread with start() and stop(). To check a paint, it halts that
 * thread, sets offset and i_count by hand, and paints through update() on the event thread, so
 * pixel checks see a still strip. The usual order is open(), then start() or loaded(), then shot()
 * with check() or shows(). After each test, close() halts any thread still held and disposes every
 * frame.
 */
import static org.junit.Assert.*;

import java.applet.*;
import java.awt.*;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.*;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class slipperTest {

  /**
   * Colours as 24-bit RGB, matching the page's parameters: GRAY is the background, GREEN the
   * frame, YELLOW the border and MAGENTA the link colour. RED and BLUE fill the test images.
   */
  static final int RED=0xff0000, BLUE=0x0000ff, GRAY=0x808080, GREEN=0x00ff00, YELLOW=0xffff00, MAGENTA=0xff00ff;

  /**
   * A class rule, so the images written once in images() serve every test, and the folder is also
   * the code base.
   */
  @ClassRule public static TemporaryFolder dir=new TemporaryFolder();

  // The browser's part: it serves the page's parameters and bases, hands out images and
  // clips, and records the documents it is asked to show and the clips played.
  static class Browser implements AppletStub, AppletContext {
    HashMap<String,String> param=new HashMap<String,String>();
    URL doc;
    List<String> shown=new ArrayList<String>();
    List<URL> played=new ArrayList<URL>();

    public boolean isActive() { return true; }
    public URL getDocumentBase() { return doc; }
    /**
     * Relative names such as a.png or page.html resolve inside the temporary folder, so none.png
     * names a file that is never written.
     */
    public URL getCodeBase() { try { return dir.getRoot().toURI().toURL(); } catch (Exception E) { throw new RuntimeException(E); } }
    public String getParameter(String name) { return param.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int w,int h) { }
    public AudioClip getAudioClip(final URL u) {
      return new AudioClip() {
        // The clip only records its URL, which mouseDownPlaysTheSoundFile compares.
        public void play() { played.add(u); }
        public void loop() { }
        public void stop() { }
      };
    }
    public Image getImage(URL u) { return Toolkit.getDefaultToolkit().createImage(u); }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return null; }
    public void showDocument(URL u) { shown.add(u+""); }
    /**
     * The target follows the URL after one space, so a one-argument call can be told apart in
     * B.shown.
     */
    public void showDocument(URL u,String target) { shown.add(u+" "+target); }
    public void showStatus(String status) { }
    public void setStream(String key,InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return null; }
  }

  Browser B;
  List<slipper> applets=new ArrayList<slipper>();

  /**
   * The sizes matter: a is 30x40 and b is 20x30 for the paint checks, while c is 3 high and d is 2
   * high, so the scroll test sees few offsets per image.
   */
  @BeforeClass public static void images() throws Exception {
    image("a.png",30,40,RED);
    image("b.png",20,30,BLUE);
    image("c.png",10,3,RED);
    image("d.png",10,2,BLUE);
  }

  static void image(String name,int w,int h,int rgb) throws Exception {
    BufferedImage img=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
    Graphics g=img.getGraphics();
    g.setColor(new Color(rgb));
    g.fillRect(0,0,w,h);
    ImageIO.write(img,"png",new File(dir.getRoot(),name));
  }

  // A page 40x60 with images a and b, one-pixel frames and borders, opened from disk unless
  // the parameters name another document; the applet gets a peer before init(), as in a page.
  slipper open(String... page) throws Exception {
    B=new Browser();
    String[] base={"width","40","height","60","Notice","Applet by www.slideworks.example","Image1","a.png","Image2","b.png",
      "BackgroundColor","128,128,128","FrameThickness","1","FrameColor","0,255,0",
      "BorderThickness","1","BorderColor","255,255,0","LinkColor","255,0,255","Document","page.html"};
    for (int i=0;i<base.length;i+=2) { B.param.put(base[i],base[i+1]); }
    // Overrides are put after the base, so they replace it, and a null value leaves the name
    // mapped to null, which getParameter returns as if it were absent.
    for (int i=0;i<page.length;i+=2) { B.param.put(page[i],page[i+1]); }
    B.doc=new URL(B.getCodeBase(),B.param.get("Document"));
    slipper a=new slipper();
    a.setStub(B);
    Frame f=new Frame();
    f.add(a);
    f.pack();
    // The applet is listed before init(), so close() still disposes its frame if init() throws.
    applets.add(a);
    a.init();
    return a;
  }

  @After public void close() throws InterruptedException {
    for (slipper a : applets) {
      // Only applets whose thread field is set are halted, because halt() joins on T.
      if (a.T!=null) { halt(a); }
      ((Frame) a.getParent()).dispose();
    }
  }

  static void until(BooleanSupplier c) throws InterruptedException {
    // Polls every 10 ms and fails after 500 tries, about five seconds.
    for (int i=0;!c.getAsBoolean();i++) {
      assertTrue("timed out",i<500);
      Thread.sleep(10);
    }
  }

  // Stops the animation thread and waits for its end, so that the strip holds still.
  static void halt(slipper a) throws InterruptedException {
    // The thread is read before stop(), so the join still has it whatever stop() does to T.
    Thread t=a.T;
    a.stop();
    t.join(5000);
  }

  // Runs the applet until its images are loaded, then stops it at offset 5 so a paint is exact.
  static slipper loaded(slipper a) throws InterruptedException {
    a.start();
    until(() -> a.waiting==0);
    halt(a);
    // These writes come only after the join, so the animation thread can no longer overwrite them.
    a.i_count=0;
    a.offset=5;
    return a;
  }

  // What update() puts on the screen, painted on the event thread as the repaints are.
  static BufferedImage shot(slipper a) throws Exception {
    BufferedImage img=new BufferedImage(a.aWide,a.aHigh,BufferedImage.TYPE_INT_RGB);
    // update() is used rather than paint(), as repaints are, and invokeAndWait returns only once
    // the image is drawn.
    EventQueue.invokeAndWait(() -> a.update(img.getGraphics()));
    return img;
  }

  // Pairs of x,y and the colour expected there.
  static void check(BufferedImage img,int... xyc) {
    for (int i=0;i<xyc.length;i+=3) {
      // The alpha byte is masked off and both sides are shown in hex, so a failure reads as two
      // colours.
      assertEquals("at "+xyc[i]+","+xyc[i+1],Integer.toHexString(xyc[i+2]),Integer.toHexString(img.getRGB(xyc[i],xyc[i+1])&0xffffff));
    }
  }

  // True when the text is drawn there already: drawing it again changes no pixel.
  static boolean shows(BufferedImage img,String text,int x,int y,Font font,Color c) {
    int w=img.getWidth(),h=img.getHeight();
    BufferedImage again=new BufferedImage(w,h,BufferedImage.TYPE_INT_RGB);
    Graphics g=again.getGraphics();
    g.drawImage(img,0,0,null);
    g.setFont(font);
    g.setColor(c);
    g.drawString(text,x,y);
    // Any pixel the second drawString changes means the text was not already there in that font
    // and colour.
    return Arrays.equals(img.getRGB(0,0,w,h,null,0,w),again.getRGB(0,0,w,h,null,0,w));
  }

  static void mouse(slipper a,int id,int x,int y) {
    // The event goes straight to the applet with button 1, one click and no modifiers, so no real
    // mouse is needed.
    a.dispatchEvent(new MouseEvent(a,id,System.currentTimeMillis(),0,x,y,1,false,MouseEvent.BUTTON1));
  }

  @Test(timeout=10000) public void loadsThenScrollsOnePixelATickAndHandsOnTheHead() throws Exception {
    // Image2 fails to load and is left out.
    slipper a=open("Image1","c.png","Image2","none.png","Image3","d.png","Speed","100");
    a.start();
    // One count still waiting is the moment the Loading text is on screen.
    until(() -> a.waiting==1);
    assertTrue(shows(shot(a),"Loading...",20,20,a.g_Buff.getFont(),Color.red));
    List<String> seen=new ArrayList<String>();
    seen.add("0:0");
    // A state is kept only when it reads the same twice 2 ms apart and differs from the last one
    // kept, so a read taken between the writes of i_count and offset is dropped.
    while (seen.size()<6) {
      String now=a.i_count+":"+a.offset;
      Thread.sleep(2);
      if (now.equals(a.i_count+":"+a.offset) && !now.equals(seen.get(seen.size()-1))) { seen.add(now); }
    }
    // The trace: c is 3 high and gives offsets 0, 1 and 2, then d becomes the head with 0 and 1,
    // and the list wraps back to c at 0:0.
    assertEquals(Arrays.asList("0:0","0:1","0:2","1:0","1:1","0:0"),seen);
    assertFalse(shows(shot(a),"Loading...",20,20,a.g_Buff.getFont(),Color.red));
  }

  @Test public void paintsTheStripWithFramesBordersAndBackground() throws Exception {
    // At offset 5 the head a (30x40, red) stands 5 pixels past its edge and b (20x30, blue) follows.
    check(shot(loaded(open())),0,10,GREEN, 1,10,YELLOW, 5,10,RED, 35,10,GRAY, 5,35,GREEN, 5,36,YELLOW, 5,45,BLUE, 25,45,GRAY);
    // Direction 1 with HorizontalMode 1 puts frame and border on the left of a, at x 5 and 6, with
    // b above it.
    check(shot(loaded(open("Direction","1","HorizontalMode","1"))),
      5,40,GREEN, 6,40,YELLOW, 10,40,RED, 4,40,GRAY, 5,25,GREEN, 12,24,GREEN, 12,23,YELLOW, 15,10,BLUE, 9,10,GRAY);
    check(shot(loaded(open("HorizontalMode","2"))),10,10,GREEN, 11,10,YELLOW, 15,10,RED, 5,10,GRAY, 25,35,GREEN, 25,45,BLUE, 15,45,GRAY);
  }

  @Test public void hoverLightsTheLinkedImageAsLinkModeSays() throws Exception {
    // Per LinkMode, the frame and border colours of the hovered image: both magenta, then magenta
    // with yellow, then green with magenta. The unhovered a keeps green and yellow.
    int[][] frameBorder={{MAGENTA,MAGENTA},{MAGENTA,YELLOW},{GREEN,MAGENTA}};
    for (int mode=0;mode<3;mode++) {
      slipper a=open("Link2","http://b.test/","LinkMode",""+mode,"Speed","100");
      a.start();
      // At y 50 the mouse is over b, the image with Link2.
      mouse(a,MouseEvent.MOUSE_MOVED,5,50);
      until(() -> a.i_Focus==1);
      if (mode==0) {
        mouse(a,MouseEvent.MOUSE_EXITED,5,50);
        until(() -> a.i_Focus==-1);
        mouse(a,MouseEvent.MOUSE_ENTERED,5,50);
        until(() -> a.i_Focus==1);
      }
      halt(a);
      // With offset and head reset, b stands where the pixels at 5,40 and 6,41 are read.
      a.offset=0;
      a.i_count=0;
      check(shot(a),5,40,frameBorder[mode][0], 6,41,frameBorder[mode][1], 0,10,GREEN, 1,10,YELLOW);
    }
    // Direction 1 stacks the strip upward from the bottom: b stands above a.
    slipper a=open("Direction","1","Speed","100");
    a.start();
    mouse(a,MouseEvent.MOUSE_MOVED,5,10);
    until(() -> a.i_Focus==1);
    // i_Focus counts from the start of the image list, so here it is 1 while i_count is still 0.
    assertEquals(0,a.i_count);
  }

  @Test public void clickOpensTheLinkUnderTheMouse() throws Exception {
    slipper a=open("Link1","http://a.test/","Link2","http://b.test/","Target2","_blank",
      "Image3","a.png","Image4","b.png","Link4","htp://a.test/","Speed","100");
    a.start();
    mouse(a,MouseEvent.MOUSE_MOVED,5,50);
    until(() -> a.i_Focus==1);
    // A release with b focused opens Link2 with Target2, which is the first recorded entry.
    mouse(a,MouseEvent.MOUSE_RELEASED,5,50);
    mouse(a,MouseEvent.MOUSE_EXITED,5,50);
    until(() -> a.i_Focus==-1);
    // With focus cleared by the exit, this release adds nothing to B.shown.
    mouse(a,MouseEvent.MOUSE_RELEASED,5,50);
    halt(a);
    // Focus 0 opens Link1 through the one-argument call, 2 has no Link3, and 3's Link4 with its
    // htp scheme adds nothing, as the two-entry list shows.
    for (int i : new int[] {0,2,3}) {
      a.i_Focus=i;
      mouse(a,MouseEvent.MOUSE_RELEASED,5,50);
    }
    assertEquals(Arrays.asList("http://b.test/ _blank","http://a.test/"),B.shown);
  }

  @Test public void mouseDownPlaysTheSoundFile() throws Exception {
    slipper a=open("SoundFile","click.wav");
    // A press alone plays the clip, with no start() needed, and its name resolves against the code
    // base.
    mouse(a,MouseEvent.MOUSE_PRESSED,5,5);
    assertEquals(Arrays.asList(new URL(B.getCodeBase(),"click.wav")),B.played);
  }

  @Test public void noticeAndKeyDecideTheBanner() throws Exception {
    Font font=new Font("Dialog",Font.PLAIN,10);
    // The width of 150 leaves room for the banner text, and the null Notice removes the parameter.
    BufferedImage img=shot(loaded(open("width","150","Notice",null)));
    assertTrue(shows(img,"Notice wrong",4,13,font,Color.white) && shows(img,"or missing...",4,24,font,Color.white));
    // A page opened from disk passes the key check, whatever the key, but not the notice one.
    img=shot(loaded(open("width","150","Notice","Applet by someone else","KeyCode","NOT-A-KEY-FOR-THIS-PAGE")));
    assertTrue(shows(img,"Notice wrong",4,13,font,Color.white));
    // With the base notice on a disk page no banner covers a, so its red shows at 2,10.
    check(shot(loaded(open("KeyCode","NOT-A-KEY-FOR-THIS-PAGE"))),2,10,RED);
    img=shot(loaded(open("width","150","Document","http://pages.test/show.html","KeyCode","NOT-A-KEY-FOR-THIS-PAGE")));
    assertTrue(shows(img,"Need key for:",4,13,font,Color.white) && shows(img,"pages.test",4,24,font,Color.white));
    // An empty Notice together with a bad key on a served page reports both errors.
    img=shot(loaded(open("width","150","Document","http://pages.test/show.html","KeyCode","NOT-A-KEY-FOR-THIS-PAGE","Notice","")));
    assertTrue(shows(img,"Errors:",4,13,font,Color.white) && shows(img,"Key & Notice",4,24,font,Color.white));
  }

  @Test public void noKeyOnAServedPageIsTheFreeVersion() throws Exception {
    for (String key : new String[] {null,"FREE-FOR-SCHOOLS"}) {
      // No thread runs, so no repaint comes before this first paint.
      slipper a=open("width","150","Document","http://pages.test/show.html","KeyCode",key);
      BufferedImage img=new BufferedImage(a.aWide,a.aHigh,BufferedImage.TYPE_INT_RGB);
      // The host's first paint of the window, as on screen.
      Thread painter=new Thread(() -> a.paint(img.getGraphics()));
      // Daemon, so a paint still blocked in the splash cannot keep the JVM alive after the test.
      painter.setDaemon(true);
      painter.start();
      // The splash holds the first paint for 20 s: it is read while it stands.
      until(() -> shows(img,"Free Version 3.0.2",5,40,new Font("Dialog",Font.PLAIN,12),Color.green));
      // The bottom-right corner of the splash is black.
      check(img,149,59,0);
      assertTrue(painter.isAlive());
    }
  }

  @Test public void speedUnderOneTicksAndTheImageListEndsAtItsFirstGap() throws Exception {
    // With Image2 null the list stops at Image1, so Image3 is never shown, and FrameThickness 0
    // removes the frame.
    slipper a=open("Speed","-5","Image2",null,"Image3","b.png","FrameThickness","0");
    a.start();
    // An offset past 20 shows that a Speed below one still moves the strip.
    until(() -> a.offset>20);
    halt(a);
    a.offset=5;
    // a alone repeats, and with no frame its border stands at its edge.
    check(shot(a),0,10,YELLOW, 1,10,RED, 5,35,YELLOW, 5,45,RED);
  }

  @Test public void stopEndsTheThreadAndStartRunsOne() throws Exception {
    slipper a=open();
    a.start();
    Thread first=a.T;
    a.start();
    // A second start() while running keeps the same thread.
    assertSame(first,a.T);
    halt(a);
    assertFalse(first.isAlive());
    a.start();
    // After stop(), start() makes a new live thread.
    assertTrue(a.T.isAlive() && a.T!=first);
  }
}
