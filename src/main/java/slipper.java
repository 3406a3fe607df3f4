/*
 * Runs a vertically scrolling slideshow applet: images from numbered parameters move up or down
 * one pixel per tick, each drawn with frame and border rings, and the image under the mouse gets a
 * link colour and opens its link on click. init reads the parameters and runs the DoK
 * notice-and-key check, and start launches run on its own thread. run loads the images with a
 * MediaTracker, then advances offset and i_count and recomputes i_Focus from the mouse fields that
 * the event handlers write. update paints each frame into the off-screen i_Buff and copies it to
 * the screen. paint shows "Loading...", a one-time free-version splash, or an error banner
 * depending on the flags the check set.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

public class slipper extends Applet implements Runnable {

	/**
	 * Animation thread: start creates it only while null, and stop interrupts it and clears it, so
	 * one more start begins a fresh thread.
	 */
	Thread T;
	
  /**
   * pf ends true only when both pfN (notice matched) and pfK (key matched) are true; otherwise
   * paint overlays an error banner.
   */
  boolean pf=false;
  boolean pfK=false;
  boolean pfN=false;
  
  /**
   * Set when KeyCode is missing or starts with "FREE"; the key check then passes, but paint shows
   * a splash once unless the page came from disk.
   */
  boolean FreeVersion=false;
  
  String hostName="This URL";
  boolean fromDisk=false;
  boolean FirstPass=true;
  
  int aWide,aHigh;
  int howFast=19;
  AudioClip A;
    
  /**
   * Fixed at 100 slots to match init's parameter loop; i_total counts how many are in use.
   */
  Image[] i_Array = new Image[100];
  String[] i_File = new String[100];	
  String[] Link = new String[100];
  String[] Targ = new String[100];
	
	int i_total;
	/**
	 * -1 before run starts (paint only fills the background), 1 while images load, 0 while
	 * scrolling.
	 */
	int waiting = -1;
	
	Image i_Buff;
	Graphics g_Buff;
	
	boolean m_Good=false;
	int m_x,m_y;
	/**
	 * Index into i_Array of the image under the mouse, or -1 when the mouse is outside the applet.
	 */
	int i_Focus=-1;
	
	/**
	 * i_count is the first image drawn (top for direction 0, bottom for direction 1), and offset
	 * is how many pixels of it have scrolled past that edge.
	 */
	int i_count;
  int offset;
  
  /**
   * Thickness values are decremented in init, so the 0..thick loops in paint draw exactly the
   * requested number of rings: FrameThickness 5 gives f_Thick 4 and five rectangles.
   */
  int b_Thick=5;
  Color b_Color=Color.orange;
  int f_Thick=5;
  Color f_Color=Color.darkGray;
  Color l_Color=Color.red;
  int l_Mode=0; // link highlight: 0=frame and border, 1=frame only, 2=border only
  Color bgColor=Color.white;
  int h_Mode=0; // horizontal: 0=left, 1=center, 2=right	
  int theDirection;
  
  //*****************
  
	public void init() {
		// parseInt throws if the width or height parameter is missing or not a number.
		aWide=Integer.parseInt(getParameter("width"));
		aHigh=Integer.parseInt(getParameter("height"));
		
	  // key and notice verification
    DoK();
		
    // read the applet parameters
    String astring;
    astring=getParameter("SoundFile");
    if (astring!=null) {
      A=getAudioClip(getCodeBase(),astring);
    }  
    astring=getParameter("Speed");
    if (astring!=null) {
      howFast=Integer.parseInt(astring);
    }
    // Keeps the per-tick sleep at least 1 ms.
    if (howFast<1) { howFast=1; }
  
    astring=getParameter("BackgroundColor"); 
    if (astring!=null) {
      StringTokenizer rgb=new StringTokenizer(astring,",");
      // Expects "r,g,b"; fewer than three tokens throws NoSuchElementException, and a component
      // outside 0-255 makes the Color constructor throw.
      bgColor=new Color(Integer.parseInt(rgb.nextToken()),Integer.parseInt(rgb.nextToken()),Integer.parseInt(rgb.nextToken()));
    }
    
    astring=getParameter("Direction"); 
    if (astring!=null) {
      theDirection=Integer.parseInt(astring);
    }    
    // The paint and hit-test loops know only 0 and 1; any other value scrolls as 0.
    if (theDirection!=1) { theDirection=0; }
    
    astring=getParameter("HorizontalMode"); 
    if (astring!=null) {
      h_Mode=Integer.parseInt(astring);
    }    
    
    astring=getParameter("FrameThickness"); 
    if (astring!=null) {
      f_Thick=Integer.parseInt(astring);
    }  
    f_Thick--;  
    
    astring=getParameter("FrameColor"); 
    if (astring!=null) {
      StringTokenizer rgb=new StringTokenizer(astring,",");
      f_Color=new Color(Integer.parseInt(rgb.nextToken()),Integer.parseInt(rgb.nextToken()),Integer.parseInt(rgb.nextToken()));
    }
    
    astring=getParameter("BorderThickness"); 
    if (astring!=null) {
      b_Thick=Integer.parseInt(astring);
    }  
    b_Thick--;  
    
    astring=getParameter("BorderColor"); 
    if (astring!=null) {
      StringTokenizer rgb=new StringTokenizer(astring,",");
      b_Color=new Color(Integer.parseInt(rgb.nextToken()),Integer.parseInt(rgb.nextToken()),Integer.parseInt(rgb.nextToken()));
    }
    
    astring=getParameter("LinkMode"); 
    if (astring!=null) {
      l_Mode=Integer.parseInt(astring);
    }   
    
    astring=getParameter("LinkColor"); 
    if (astring!=null) {
      StringTokenizer rgb=new StringTokenizer(astring,",");
      l_Color=new Color(Integer.parseInt(rgb.nextToken()),Integer.parseInt(rgb.nextToken()),Integer.parseInt(rgb.nextToken()));
    }     
    
	  // Parameters are numbered from 1, and reading stops at the first missing ImageN, so images
	  // after a gap are ignored.
	  for (int i=0;i<100;i++) {
	    i_File[i]=getParameter("Image"+(i+1));
	    Link[i]=getParameter("Link"+(i+1));
	    Targ[i]=getParameter("Target"+(i+1));
	    if (i_File[i]==null) { break; }
	    i_total++;
	  } 
	
		// update draws every frame here and then copies it to the screen in one step.
		i_Buff=createImage(aWide+1,aHigh);
		g_Buff=i_Buff.getGraphics();
	}

	public void run() {
		MediaTracker M_Track=new MediaTracker(this);
		
		for (int i=0;i<i_total;i++) {
			i_Array[i]=getImage(getCodeBase(),i_File[i]);
			M_Track.addImage(i_Array[i],0);
		}
		
		waiting=1;
		while(true) {
			if (waiting==1) { // Waiting for Images to load...
				// checkAll(true) starts loading and returns true once every image has finished,
				// whether it loaded or failed.
				if (M_Track.checkAll(true)) {
				  // An image that failed to load has height -1 and would never scroll away, so it
				  // is left out, its link and target with it. With none loaded, "Loading..." stays.
				  int n=0;
				  for (int i=0;i<i_total;i++) {
				    if (i_Array[i].getHeight(this)>0) {
				      i_Array[n]=i_Array[i]; Link[n]=Link[i]; Targ[n]=Targ[i]; n++;
				    }
				  }
				  i_total=n;
				  if (i_total>0) { waiting=0; }
				}
			}else if (waiting==0) {
			  // One pixel per tick; when offset reaches the current image's height the next image
			  // becomes current, wrapping round. Example: heights 50 and 30 give i_count 1 and
			  // offset 0 after 50 ticks; with one image it simply repeats.
			  offset++;
		    if (offset==i_Array[i_count].getHeight(this)) { 
		      if (i_total>1) {
		        i_count++;
		        i_count%=i_total;
		      }
		      offset=0;
        }

			  // Hit test walks the images in paint order from i_count, with b at each image's top
			  // (direction 0) or bottom (direction 1). Example, direction 0, offset 10, heights 50
			  // and 30, m_y 45: the first image spans -10..40, so b becomes 50; the second spans
			  // 40..70, the break fires and count is 1.
			  if (m_Good==true) {
			    int b=0; 
			    if (theDirection==0) { b=0; }
			    if (theDirection==1) { b=aHigh; }
			    boolean more;
			    more=true;
			    int count=i_count;
			    while (more) {
			      if (theDirection==0) {
			        more=false;
		          if (b-offset<aHigh) { more=true; }
		          if (m_y<b-offset+i_Array[count].getHeight(this)) { break; }			        
			      }
			      if (theDirection==1) {
			        more=false;
		          if (b+offset>0) { more=true; }
		          if (m_y>b+offset-i_Array[count].getHeight(this)) { break; }			        
			      }
			      if (theDirection==0) { b+=i_Array[count].getHeight(this); }
			      if (theDirection==1) { b-=i_Array[count].getHeight(this); }
			      			      		      			        
            if (i_total>1) {
  			      count++;
	  		      count%=i_total;
	  		    }		        			      
			    }
          i_Focus=count;
			  }else {
			    i_Focus=-1;
			  }
			}
		  // Repaints during loading too, so "Loading..." appears.
		  repaint();
			// The interrupt sent by stop ends the thread here.
			try { Thread.sleep(howFast); } catch (InterruptedException E) { return; }
		}		
	}

	public void paint(Graphics g) {
    if (FreeVersion) {
      if (!fromDisk) {
        if (FirstPass) {
          g.setColor(Color.black);
          g.fillRect(0,0,aWide,aHigh);
          g.setColor(Color.green);
          g.setFont(new Font("Dialog",Font.PLAIN,12));
          g.drawString("Slipper Slideshow Applet",5,14);
          g.drawString("By www.slideworks.example",5,27);
          g.drawString("Free Version 3.0.2",5,40);
          g.drawString("Private / Non-Profit Use Only",5,53);
          g.setColor(bgColor);
          FirstPass=false;
          // wait 20 seconds on first repaint
          try { Thread.sleep(20000); } catch (InterruptedException E) { }          
        }
      }      
    }
		// The condition is always true, so this block runs on every paint.
		if (pf || !pf) {
		  g.setColor(bgColor);
		  g.fillRect(0,0,aWide,aHigh);
		
			if (waiting==0) {
			  // Draws images from i_count until the next one would start past the far edge; with
			  // direction 1, b starts at the bottom and images stack upward.
			  int b=0;
			  if (theDirection==0) { b=0; }
			  if (theDirection==1) { b=aHigh; }
          
			  // Stays 0 for h_Mode 0 (left). Centring, for example, gives (200-120)/2 = 40 for a
			  // 120-pixel image in a 200-pixel applet; a wider image gets a negative x.
			  int a=0;
			  int count=i_count;
			  boolean more=true;
			  while (more) {
	        if (theDirection==0) {
	          more=false;
	          if (b-offset<aHigh) { more=true; }
          }
	        if (theDirection==1) {
	          more=false;
	          if (b+offset>0) { more=true; }
          }
			    if (h_Mode==1) {
			      a=(aWide-i_Array[count].getWidth(this))/2;
			    }
			    if (h_Mode==2) {
			      a=aWide-i_Array[count].getWidth(this);
			    }			    
			    // Moves b to the image's top before drawing, so the drawRect calls below can use
			    // it as they do for direction 0.
			    if (theDirection==1) { b-=i_Array[count].getHeight(this); }
		      if (theDirection==0) {   			    
			      g.drawImage(i_Array[count],a,b-offset,null);
			    }
		      if (theDirection==1) {   			    
			      g.drawImage(i_Array[count],a,b+offset,null);
			    }
			    
			    // draw borders
			    int Xs=0;
			    int Ys=0;
			    int Xe=0;
			    int Ye=0;
			    
			    // Ys stays unscrolled; each drawRect adds or subtracts offset itself.
			    Xs=a;
			    Ys=b;
			    Xe=i_Array[count].getWidth(this);
			    Ye=i_Array[count].getHeight(this);
			    
			    g.setColor(f_Color);
			    if ((l_Mode==0)||(l_Mode==1)) {
			      // Highlights only images that have a link; l_Mode chooses whether the frame, the
			      // border or both take l_Color.
			      if ((i_Focus==count)&&(Link[i_Focus]!=null)) { g.setColor(l_Color); }
          }
          // Each pass draws one rectangle a pixel inside the previous one, and the border loop
          // continues inward from where the frame stopped. Example: width 100 and f_Thick 4 give
          // five frame rings, leaving Xe 90 at inset 5 for the border.
          for (int i=0;i<=f_Thick;i++) {
            if (theDirection==0) {
              g.drawRect(Xs,Ys-offset,Xe-1,Ye-1);
            }
            if (theDirection==1) {
              g.drawRect(Xs,Ys+offset,Xe-1,Ye-1);
            }
    			  Xs++;
    			  Ys++;
    			  Xe-=2;
    			  Ye-=2;
          }              
        			    
			    g.setColor(b_Color);
			    if ((l_Mode==0)||(l_Mode==2)) {
			      if ((i_Focus==count)&&(Link[i_Focus]!=null)) { g.setColor(l_Color); }
          }			    
          for (int i=0;i<=b_Thick;i++) {
            if (theDirection==0) {
              g.drawRect(Xs,Ys-offset,Xe-1,Ye-1);
            }
            if (theDirection==1) {
              g.drawRect(Xs,Ys+offset,Xe-1,Ye-1);
            }
    			  Xs++;
    			  Ys++;
    			  Xe-=2;
    			  Ye-=2;
          }                                 			    
          // end draw borders
			    
			    if (theDirection==0) { b+=i_Array[count].getHeight(this); }
		      
		      if (i_total>1) {
  			      count++;
	  		      count%=i_total;
	  		  }
			    // end draw image
			  }
			  
        // The banner text says which check failed: the notice, the key (naming the host), or both.
        if (pf==false) {
          g.setColor(Color.black);
				  g.fill3DRect(1,1,aWide-4,28,true);
				  g.setColor(Color.white);
				  g.setFont(new Font("Dialog",Font.PLAIN,10));
				  if ((!pfN) && (pfK)){ 
				    g.drawString("Notice wrong",4,13);
				    g.drawString("or missing...",4,24);
				  }
				  if ((!pfK) && (pfN)) {
				    g.drawString("Need key for:",4,13);
				    g.drawString(hostName,4,24);				    
				  }
				  if ((!pfK) && (!pfN)) {
				    g.drawString("Errors:",4,13);
				    g.drawString("Key & Notice",4,24);
				  }
				  g.setColor(Color.red);
				  g.draw3DRect(1,1,aWide-4,28,true);
				  g.setColor(bgColor);				  
			  }		  
			}else if (waiting==1) { // Waiting for Images to load...
			  g.setColor(Color.red);
			  g.drawString("Loading...",20,20);
			}
		}
	}
	
	/**
	 * Overriding update skips the default background clear, and drawing a complete buffered frame
	 * avoids flicker.
	 */
	public void update(Graphics g) {
		paint(g_Buff);
		g.drawImage(i_Buff,0,0,null);
	}
	
	public void start() {
		if (T==null) {
			T= new Thread(this);
			T.start();
		}
	}
	
	public void stop() {
		if (T!=null) {
			// The thread ends at its next sleep. Thread.stop() could end it inside repaint() and
			// leave the event queue's lock held, hanging the event thread.
			T.interrupt();
			T=null;
		}
	}
	
	/**
	 * Link is resolved against the document base; a malformed URL is ignored and the click is
	 * reported as unhandled.
	 */
	public boolean mouseUp(Event E,int x,int y) {
		if (i_Focus>=0 && Link[i_Focus]!=null) {
			try {
				URL u=new URL(getDocumentBase(),Link[i_Focus]);
				String Target=Targ[i_Focus];
				AppletContext Browser=getAppletContext();
				if (Target==null) { Browser.showDocument(u); }
				else { Browser.showDocument(u, Target); }
				return (true);
			}catch (MalformedURLException me) { /*okay*/ }
		}
		return (false);
	}
	
	/**
	 * Plays the clip on every press; returning false leaves the event unhandled.
	 */
	public boolean mouseDown(Event E,int x,int y) {
	  if (A!=null) {
	    A.play();
    }
    return false;
  }
	
	/**
	 * Records the position that run uses for the hit test.
	 */
	public boolean mouseMove(Event E,int x,int y) {
		m_Good=true; m_x=x; m_y=y;
		return (true);
	}
	
	public boolean mouseEnter(Event E,int x,int y) {
		m_Good=true; m_x=x; m_y=y;
		return (true);
	}
	
	public boolean mouseExit(Event E,int x,int y) {
		m_Good=false;
		return (true);
	}
	
  private void DoK() {
    String MyVersion="265724"; // digits used as offsets when decoding keys

    pf=false; // flag passed
    pfN=false; //flag notice passed
    pfK=false; //flag key passed
    
    String ID = null;
    String v="none";
    String cyt = null;    
    String Key1="SlideWorksRocks"; // default key
    int cmus=0;
    
    // Each of the six digits becomes an offset, applied to key characters in a repeating cycle.
    int Xuit=Integer.parseInt(MyVersion.substring(0,1));
    int Tweg=Integer.parseInt(MyVersion.substring(1,2));
    int Dries=Integer.parseInt(MyVersion.substring(2,3));
    int Vyf=Integer.parseInt(MyVersion.substring(3,4));
    int Ses=Integer.parseInt(MyVersion.substring(4,5));
    int Seven=Integer.parseInt(MyVersion.substring(5,6));
    
    URL thisURL=getDocumentBase();
    hostName=thisURL.getHost();
    String thisProtocol=thisURL.getProtocol();
    // Pages loaded through the file protocol pass the key check and skip the splash; the notice is
    // still required.
    if (thisProtocol.toUpperCase().indexOf("FILE")>-1) { pf=true; pfK=true; fromDisk=true; }
    
    cyt=getParameter("Notice");
    
    if (cyt==null) { pf=false; }
    
    if (cyt!=null) {    
      // The notice is compared case-insensitively with fixed text; a missing or different notice
      // clears pfN and pf.
      if (cyt.equalsIgnoreCase("Applet by www.slideworks.example")) {
        pfN=true;
      }else {
        pfN=false;
        pf=false;
      }
    }
    
    ID=getParameter("KeyCode");
    if (ID==null) { FreeVersion=true; }
    if (ID!=null) {
      if (ID.startsWith("FREE")) { FreeVersion=true; }
    }
    if (ID!=null) {
      // KeyCode replaces the default key only when it is longer than 10 characters.
      if (ID.length()>10) { Key1=ID; }
    }
    
    // see if more than one Key
    int poep=0;
    String gogga="";
    for (int i=0;i<Key1.length();i++) {
      gogga=Key1.substring(i,i+1);
      if (gogga.indexOf("|")>-1) { poep++; }
    }    
    
    if (poep==0) {
      Key1+="|SlideWorksRocks";
      poep=1;
    }
    
    String[] Keys = new String[13];
    StringTokenizer st=new StringTokenizer(Key1,"|");
    poep++;
    for (int i=0;i<poep;i++) { Keys[i]=st.nextToken(); }
    
    String NW=""; String W="";
    String ZN="";
    int K=0;
    int N=0;
    
    // Each key loses its first and last three characters; the rest is shifted by the repeating
    // digit offsets, then by -3, with 118 mapped to 126.
    for (int i=0;i<poep;i++) {
      NW=Keys[i];
      NW=NW.substring(3);
      NW=NW.substring(0,NW.length()-3);
      W="";
      N=0;
      
      for (int j=0;j<NW.length();j++) {
        K=NW.charAt(j);      
        if (N==0) { K=K+Xuit; }
        if (N==1) { K=K+Tweg; }
        if (N==2) { K=K+Dries; }
        if (N==3) { K=K+Vyf; }
        if (N==4) { K=K+Ses; }
        if (N==5) { K=K+Seven; }     
        W=W+(char)K;     
        N++;
        if (N>5) { N=0; } 
      }     
    
      ZN="";
      N=0;
      
      for (int j=0;j<W.length();j++) {
        K=W.charAt(j); 
        K=K-3;
        if (K==118) { K=126; }
        ZN=ZN+(char)K;
        N++;
        if (N>5) { N=0; }
      }
      Keys[i]=ZN;
    }
    
 	  cyt="";
	  URL loc=getDocumentBase();
	  
    // Decoded keys are matched as substrings of the upper-cased document URL; any one match
    // passes.
    cyt=loc+"";    
    cyt=cyt.toUpperCase();
    for (int i=0;i<poep;i++) {
      if (cyt.indexOf(Keys[i])>-1) {
        pfK=true;          
      }
    }
    
    if (FreeVersion) { pfK=true; }
    
    if ((pfN) && (pfK)) { pf=true; }
    
    
  }
}
