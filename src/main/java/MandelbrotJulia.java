import java.applet.Applet;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.util.StringTokenizer;

/**
 Applet showing the Mandelbrot set on the left and the Julia set for the selected point on the right.
 A click on the Mandelbrot set moves the Julia parameter there.
 Ctrl-click zooms out, Alt-click zooms in, with Shift the zoom factor is squared.
 
	MaxColor: size of the color palette
	MaxIt : max number of iterations
	Delay, numSteps, maxDemo, Demo0..DemoN ("re im steps"): demo animation
 */

public class MandelbrotJulia extends Applet implements MouseListener, ItemListener, KeyListener, Runnable {
	private static final long serialVersionUID = 1L;
	Thread JuliaTrace;
	Image 	imgMandl,
		 	imgJulia; // Mandelbrot and Julia images

	IndexColorModel RainbowColor;

    double  maxIZI2 = 4, // предельно возможный квадрат модуля Z, обычно = 4
    Zoom = 4.66920160910299; // zoom factor, its square root is taken in init()
	double
	Imid = 0, Rmid = -0.75,
	 DelR = 3,
	 // Mandelbrot set center
	 stMandl,  // Mandelbrot mesh size
    trCr = 0, trCi = 0, // постоянное поле - центр картины Жюлиа 
    Xmid = 0, Ymid = 0; // центр картины Жюлиа

    double  stJulia;  // Julia mesh size
    
	double xDemo[], yDemo[]; // Demo points

	double PeriodPrecision2 = 1e-16;
    int MaxIt = 128,
               maxColor = 96; /* default color palette size */
    int ColorWhite;

	int delay = 100;  // Demo delay
	int numSteps = 1; // Demo steps

	int wJulia, wMandl;	// widths of the Julia and Mandelbrot images

	int [] pArr; /* Used for pixel buffer */
	int maxDemo;
	int nDemo[]; // number of steps to every demo point

	int lbSize = 70; // label field's height

    boolean animate = false, bDrawGrid;
	Checkbox animateChkBox;

	final int delaySteps = 50; // demo steps when animation is on

	/** Called when the applet is first loaded. */
	public void init() {
		// The Julia image is a square as tall as the area below the label strip, and the
		// Mandelbrot square gets the rest of the width, e.g. 770x500 gives wJulia 430 and wMandl
		// 340. The two extra rows are the border rows BTracing needs; pArr fits the wider image.
		wJulia = getSize().height - lbSize; wMandl = getSize().width - wJulia; pArr = new int[Math.max(wJulia, wMandl)*(Math.max(wJulia, wMandl)+2)];

	    String s;
	    int i;
        if (null != (s=getParameter("MaxIt"))) MaxIt = Integer.parseInt(s);
        if (null != (s=getParameter("MaxColor"))) maxColor = Integer.parseInt(s);
        if (null != (s=getParameter("Delay"))) delay = Integer.parseInt(s);
        if (null != (s=getParameter("numSteps"))) numSteps = Integer.parseInt(s);
    	if (null != (s=getParameter("maxDemo"))) maxDemo = Integer.parseInt(s);
    	else maxDemo = 1;
    	nDemo = new int[maxDemo]; xDemo = new double[maxDemo]; yDemo = new double[maxDemo];
    	// s still holds the maxDemo parameter, so demo points are read only when it was given;
    	// each DemoN needs three tokens.
    	if (null != s) {
    		for (i=0; i<maxDemo; i++) {
    			s = getParameter("Demo" + i);
    			StringTokenizer st = new StringTokenizer(s);
    			xDemo[i] = Double.valueOf(st.nextToken()).doubleValue();
    			yDemo[i] = Double.valueOf(st.nextToken()).doubleValue();
    			nDemo[i] = Integer.parseInt(st.nextToken());	
    		}
            // The Julia parameter starts at the last demo point, so a repeated demo continues
            // smoothly from there.
            trCr = xDemo[maxDemo-1];
            trCi = yDemo[maxDemo-1];
    	}
    	
		byte [] rColor, gColor, bColor;
		
	    // palette of three shifted color ramps
	    int M = maxColor/3;
	    int M2 = M*2;
	    // Formulas built after this line use the rounded size, e.g. 100 becomes 99.
	    maxColor = 3*M; // palette size is a multiple of 3
	    
	    // These are long because 255*(M-1)^4 leaves int range for modest M. With M=32, i=1 gives
	    // dum=923521 and level 255-224=31, while i=32 gives 255.
	    long M4 = (long)M*M*M*M;
	    long dum;
	    int i1, i2;
	    
	    rColor = new byte[maxColor+ 2];
	    gColor = new byte[maxColor+ 2];
	    bColor = new byte[maxColor+ 2];

		// Each channel gets the same ramp, peaking at i=M, shifted by M: green at i, blue at i+M
		// and red at i+2M modulo maxColor. Index maxColor is never written, so non-escaping points
		// stay black.
		for (i=1; i < M2; i++) {
			dum = (M - i);
			dum *= dum; dum *= dum;
			i1 = (i + M) % maxColor;
			i2 = (i + M2) % maxColor;
		    rColor[i2] = bColor[i1] = gColor[i] = (byte) (255 - (255*dum)/M4);
	    }

	    // This extra index, with all channels 0xFF, is the white used for the grid and the orbits.
	    ColorWhite = maxColor+ 1;
	  	rColor[ColorWhite] = -1;
	  	gColor[ColorWhite] = -1;
	  	bColor[ColorWhite] = -1; // white pixels
		RainbowColor = new IndexColorModel(8, maxColor+ 2, rColor, gColor, bColor); // create a new IndexColorModel for colored 8 -bit Pixels

		stMandl = DelR / wMandl;
		// draw mandelbrot set (each formula has its own class: MandlZ2, JuliaZ2)
		int pArrTmp[] = new int[wMandl*(wMandl+2)];
		// This uses a separate buffer since pArr is overwritten by the Julia images.
		BTracing(Rmid, Imid, stMandl, wMandl, wMandl, pArrTmp, new MandlZ2(MaxIt, maxColor, maxIZI2));
		// The offset of w skips border row 0 that BTracing leaves in the buffer.
		imgMandl = createImage(new MemoryImageSource(wMandl, wMandl, RainbowColor, pArrTmp, wMandl, wMandl));
		// zoom step is the square root of the factor
		Zoom = Math.sqrt(Zoom);
	    addMouseListener(this);
	    addKeyListener(this);
	    
	    animateChkBox = new Checkbox("Animate?"); // Create checkbox for animate
		animateChkBox.setState(numSteps > 1); // shows whether picks animate
		add(animateChkBox);
		animateChkBox.addItemListener(this);
	    // With no demo parameters the single entry has zero steps, so this thread ends at once.
	    JuliaTrace = new Thread(this); // start the demo animation
		JuliaTrace.start();

	} 

    public void mouseClicked(MouseEvent e) {} // Not used

    public void mousePressed(MouseEvent e) {} // Not used

    public void mouseEntered(MouseEvent e) {} // Not used

    public void mouseExited(MouseEvent e) {} // Not used
    
    public void keyTyped(KeyEvent e) {} // Not used

	public void keyPressed(KeyEvent e) {} // Not used

    public void itemStateChanged(ItemEvent e) { // handle the check boxes
    	// This changes only the step count used by later clicks on the Mandelbrot image.
    	if(animateChkBox.getState()) numSteps = delaySteps;
    	else numSteps = 1;    	
    }

    public void destroy()  {
    	removeMouseListener(this);
    	// run() returns at its next check because the running thread no longer matches this field.
    	JuliaTrace = null;  // kill the old thread
    }

    public void keyReleased(KeyEvent e) {
		if(e.getKeyCode() == KeyEvent.VK_ENTER) {
			try {
	       // Enter squares the escape bound, e.g. 4, 16, 256. This takes effect in formulas built
	       // afterwards.
	       maxIZI2 *= maxIZI2;
			} catch (NumberFormatException nfe){ };
		};
		e.consume();
    }

	/* Handles clicks on the Mandelbrot and the Julia image. */
	public void   mouseReleased(MouseEvent e) {     		
		/* remember - trCr, trCi - Julia seed */
		int mX = e.getX();
    	if(mX > wMandl) { /* здесь рисуем Julia Set  */ 
    		// A click here without Alt or Ctrl, or any click during animation, only stops the
    		// animation.
    		if(JuliaTrace != null || !(e.isAltDown() || e.isControlDown())) { 
    			JuliaTrace = null; /* killing the old thread if started */
    			return;
    		}
    		// The view is recentred on the clicked pixel. The y offset is subtracted since screen
    		// y grows downward, and lbSize removes the label strip.
    		Xmid += (mX - wMandl - wJulia/2)*stJulia; // curent Julia Field is shifted
    		Ymid -= (e.getY() - lbSize - wJulia/2)*stJulia;    		  			
    		
    		if(e.isControlDown()) {
    			if(e.isShiftDown()) stJulia *= Zoom*Zoom; // zoom out more
    			else stJulia *= Zoom; // zoom out
    		}
    		else if(e.isShiftDown()) stJulia /= Zoom*Zoom; // zoom in more
    		else stJulia /= Zoom; // zoom in
    		
			BTracing(Xmid, Ymid, stJulia, wJulia, wJulia, pArr, new JuliaZ2(trCr, trCi, MaxIt, maxColor, maxIZI2));
			// flush releases the resources of the replaced image.
			if(imgJulia != null) imgJulia.flush();
			imgJulia = createImage(new MemoryImageSource(wJulia, wJulia, RainbowColor, pArr, wJulia, wJulia)); // create Julia image
			repaint() ;
    		return;
    	}

    	if(!(e.isAltDown() || e.isControlDown())) { /* move the Julia parameter to the selected point */ 
    		xDemo[0] = Rmid + (e.getX() - wMandl/2)*stMandl;
            yDemo[0] = Imid - (e.getY() - lbSize - wMandl/2)*stMandl;
    		// The clicked point becomes a one-point demo. Assigning a new thread makes any older
    		// one stop at its next check.
    		nDemo[0] = numSteps;
    		maxDemo = 1;
    		JuliaTrace = new Thread(this); // run demo
    		JuliaTrace.start();
    		return;
    	}
    	
		if(JuliaTrace != null) {
			JuliaTrace = null; /* killing the old thread if started */  
			return;
		}

 		// new center of the Mandelbrot image
		Rmid += (mX - wMandl/2)*stMandl;
		Imid -= (e.getY() - lbSize - wMandl/2)*stMandl;

		if(e.isControlDown()) {
			if(e.isShiftDown()) stMandl *= Zoom*Zoom; // zoom out more
			else stMandl *= Zoom; // zoom out
		}
		else if(e.isShiftDown()) stMandl /= Zoom*Zoom; // zoom in more
		else stMandl /= Zoom; // zoom in

        // This reuses pArr, whose size covers both images.
        BTracing(Rmid, Imid, stMandl, wMandl, wMandl, pArr, new MandlZ2(MaxIt, maxColor, maxIZI2));
		// draw grid
		if(bDrawGrid) {
	        // Three lines each way at quarter widths, e.g. 85, 170, 255 for 340. The +1 skips the
	        // top border row.
	        int stGrid = wMandl/4, N, N1, i;
	        for(N=stGrid,N1=stGrid, i = 0; i < 3; i++ ) {
	        	int I2;
	        	for(I2 = 0; I2 < wMandl; I2++) {
	        		pArr[I2+(N1+1)*wMandl] = pArr[N+(I2+1)*wMandl] = ColorWhite; // horiz&vert white grid lines
	        	}
	       		N += stGrid;
	       		N1 += stGrid;
	        }
    	}

		imgMandl = createImage(new MemoryImageSource(wMandl, wMandl, RainbowColor, pArr, wMandl, wMandl));// update screen buffer		
		repaint() ; // Redraw sreen
	}


	public void run() {
		int nSteps, cntDemo, count;
	    double stepCr, stepCi;
	    for(;;){
	    for(cntDemo = 0; cntDemo < maxDemo; cntDemo++) {
	    	nSteps = nDemo[cntDemo];
		    // This is the per-frame step, so the point is reached after nSteps frames. With zero
		    // steps the loop below is skipped, so the NaN is never used.
		    stepCr = (xDemo[cntDemo] - trCr)/nSteps;
		    stepCi = (yDemo[cntDemo] - trCi)/nSteps;
		    for(count = nSteps; count > 0; count--) {
				if ( Thread.currentThread () !=  JuliaTrace ) return;

				trCr += stepCr; // move towards the demo point
				trCi += stepCi;
				// The mesh widens with trCr, e.g. trCr=-0.75 gives 3.375/wJulia.
				stJulia = (4 - (2 + trCr)*0.5)/wJulia; // mesh size fitting the Julia set

				// Rendering happens in paint; this flag asks for a new Julia image.
				animate = true;
				repaint() ; // Redraw sreen
			    try { Thread.sleep(delay); } // pause between frames
			    catch ( InterruptedException e ) {}
		    }
	    }
	    // A single point runs once. Longer demos loop from the last point until its step count is
	    // zero.
	    if(maxDemo == 1) {
				if(Thread.currentThread() == JuliaTrace) JuliaTrace = null; /* unless a click started a newer thread */
				return;	    	
	    }
	    // the demo repeats until the last point has zero steps
	    if(nDemo[maxDemo - 1] == 0) {
				if(Thread.currentThread() == JuliaTrace) JuliaTrace = null; /* unless a click started a newer thread */
				return;	    	
	    }
	    }
	}

	/* Orbit Trace calculation. */
	public void Orbits() {
	    double Zr, Zi2, Zr2, Zi;
	    double PreZr, PreZi; // orbit point after the first pass
	    double PosZr, PosZi; // current orbit point

	    PosZr = 0.0;
	    PosZi = 0.0;
	    // The orbit of zero is marked in white. The +1 row skips the top border row.
	    for(int n=0 ; n < MaxIt * 3; n++){
	        Zr = PosZr;
	        Zr2 = Zr*Zr;
	        Zi = PosZi;
	        Zi2 = Zi*Zi;
	        Zi = 2*Zr*PosZi+trCi;
	        Zr = Zr2- Zi2+trCr;

	        try{
	        pArr[(int)(Zr/stJulia) + wJulia/2 + ( -(int)(Zi/stJulia) + wJulia/2 + 1)*wJulia] = ColorWhite;
	        }
	        catch(IndexOutOfBoundsException e) {
	        	// The exception ends marking once a point maps outside the buffer.
	        	return; // не показывать орбиты вне поля Жюлиа
	        }

	        PosZr = Zr;
	        PosZi = Zi;
	    }
 	    PreZr = PosZr;
 	    PreZi = PosZi;
	    // period check
	    for(int n=1 ; n < MaxIt; n++){
	        Zr = PosZr;
	        Zr2 = Zr*Zr;
	        Zi = PosZi;
	        Zi2 = Zi*Zi;
	        Zi = 2*Zr*PosZi+trCi;
	        Zr = Zr2-Zi2+trCr;
 	        PosZr = Zr;
	        PosZi = Zi;
	        // Zr2 is reused as the real difference. The orbit counts as periodic within 1e-8 of
	        // the point saved after the first pass.
	        Zr2 = PosZr - PreZr;
	        if(Zr2*Zr2 + (PosZi - PreZi) * (PosZi - PreZi) < PeriodPrecision2) break; // orbit is periodic
	    }
	}

	/* Lets stop program. */
	public void stop() {
	        JuliaTrace = null;
	}

    
    /* Draws both images and marks the Julia parameter on the Mandelbrot image. */
    public void paint(Graphics g) {
       	if(animate) {
     		// Only the rows down to the origin's row wJulia/2+1 are computed, in the frame of a Julia
     		// zoom centred on the origin, which becomes the centre that Julia zooms start from.
     		Xmid = Ymid = 0;
     		BTracing( 0, stJulia*(wJulia/2 - 1)/2, stJulia, wJulia, wJulia/2 + 1, pArr, new JuliaZ2(trCr, trCi, MaxIt, maxColor, maxIZI2));
            // the Julia set is symmetric: mirror the upper half
            for(int i = 2*wJulia; i <= wJulia*(wJulia/2+1); i++) {
            	// Index i maps to wJulia*(wJulia+3)-i, which flips row and column about the origin's
            	// pixel, column wJulia/2 of row wJulia/2+1. This matches the set's symmetry under z to -z.
            	pArr[wJulia*(wJulia+3) - i] = pArr[i];
            }
            Orbits();
            if(imgJulia != null) imgJulia.flush();
    		imgJulia = createImage(new MemoryImageSource(wJulia, wJulia, RainbowColor, pArr, wJulia, wJulia)); // create Julia image
            animate = false;
    	}
   	
        g.drawImage(imgMandl, 0, lbSize, this);
        if(imgJulia != null) g.drawImage(imgJulia, wMandl, lbSize, this);
        g.setColor(Color.white);
        int x, y;
    	// The cross marks the Julia parameter on the Mandelbrot image.
    	x = (int)((trCr - Rmid)/stMandl) + wMandl/2;
        y = -(int)((trCi - Imid)/stMandl) + wMandl/2 + lbSize;
        g.drawLine(x - 3, y, x + 3, y);
        g.drawLine(x, y - 3, x, y + 3);
    }

    /* Fills pixArr by tracing the boundaries of areas of one color and filling them. */
    public void BTracing(double Xmid, double Ymid, double Step, int w, int h, int pixArr[], Formula form) {
        // The buffer has w columns and h+2 rows. Border rows are 0 and h+1, border columns 0 and
        // w-1.
        int Dir, dir, curDir, Pix, Pix0, nextPix, floodPix, startColor, DirRight=0, DirUP=3;
        int BarriersVal = -1;
        // Formulas never return negatives, so this value stops both walks and the fill.
        int BorderColor = -2;
        // Dir&3 wraps the direction. Starting at curDir+3 tries a left turn first, then straight,
        // right and back.
        int MaskDir = 3; 	// 4 directions: right, down, left, up
        int culcColor = -1;
        int i;
        double curX, curY, nextX, nextY;
        double Y, X;
        double delX[] = { Step, 0, -Step, 0};
        double delY[] = { 0, -Step, 0, Step};
        int delPix[] = { 1, w, -1, -w}; // Pixel offset for every direction

        
        /* Inner pixels are marked as not calculated, the frame as border. */
    	i = w; 
        for(;i < w*(h + 1); i++ ) pixArr[i] = culcColor;
    	i = 0; 
        for(;i < w; i++ ) { pixArr[(h+1)*w +i] = BorderColor;
        				   pixArr[0 +i] = BorderColor;} 
    	i = w; 

        for(;i<w*(h+2);i += w){
        	pixArr[i -1] = BorderColor;
        	pixArr[i] = BorderColor;
        }

        Y = Ymid + Step * h/2;

        for(int iy = 0; iy < h; iy++, Y -= Step) { // Field edges are not processed.
            // Column w/2 maps to Xmid.
            X = Xmid - Step * (w/2 - 1);
        	for(int ix = 1; ix < w -1; ix++, X += Step) {
            if(
            (pixArr[Pix = ix + w*iy + w] == BarriersVal)){
      	    curX = X; curY = Y;
            pixArr[Pix] =  startColor = form.iterate(X,Y);
            curDir = DirRight;
      	    
              /* going up while the color is the same */
            while(pixArr[Pix-w] == startColor) { Pix -= w; curY += Step; }
            Pix0 = Pix;

          	/* walk along the boundary of the area until back at the start pixel */
            for(;;){
          	  for(Dir = curDir + DirUP; Dir < curDir + DirUP + 4; Dir++) {
                	dir = Dir & MaskDir;
                	nextPix = Pix + delPix[dir];
                	nextX = curX + delX[dir]; nextY = curY + delY[dir];	
                	if(pixArr[nextPix] == culcColor) pixArr[nextPix] = form.iterate(nextX,nextY);
                	if(startColor == pixArr[nextPix]) { // next boundary point found
                		curDir = dir;
                		Pix = nextPix;
                		curX = nextX; curY = nextY;
	                    break;
        		  }
        	  }
          	  // An isolated pixel finds no neighbour, so Pix stays Pix0 and the walk ends at once.
          	  if (Pix == Pix0) {
          		  break; // boundary is closed
          	  }
            };

          	/* walk the boundary once more and fill the area to the right of every upward step */
            curDir = DirRight;

          	// Each upward step runs rightward over unknown or same-coloured pixels up to a known pixel
          	// of another colour. Unknown pixels are iterated, as the area may hold holes of other colours.
          	do {
          		for(Dir = curDir + DirUP; Dir < curDir + DirUP + 4; Dir++) {
          			dir = Dir & MaskDir;
          			nextPix = Pix + delPix[dir];
    	              if( startColor != pixArr[nextPix] ) continue;
    	              curDir = dir;
    	              if(dir == DirUP) {
    	            	  floodPix = Pix + 1;
    	            	  while(pixArr[floodPix] == culcColor || pixArr[floodPix] == startColor) {
    	            		  if(pixArr[floodPix] == culcColor) pixArr[floodPix] = form.iterate(Xmid + (floodPix%w - w/2)*Step, Ymid + Step*h/2 - (floodPix/w - 1)*Step);
    	            		  floodPix++;
    	            	  }
    	              }
    	              Pix = nextPix;
    	              break;
          		}
          	} while(Pix != Pix0);
        }
      }
    }

    /* copy the neighbour columns into the left and right border */
	i = w; 
    // The border columns take their neighbours' colours so image edges don't show -2.
    for(;i<w*(h+1);i += w) {
    	pixArr[i] = pixArr[i+1]; // first border column = second
    	pixArr[i+w -1] = pixArr[i+w -2]; // last border column = last but one
	}
  }
  
  /**
   * Painting directly skips AWT's default background clear.
   */
  public void update(Graphics g) {
          paint(g);	
  }
}
