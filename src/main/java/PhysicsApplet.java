/*
 * Provides the shared frame for grid-based physics applets: a title canvas on top, a picture panel
 * in the centre and a controls panel below, with drawing, editing, resetting and solving left to
 * abstract hooks. init builds the panels and calls buildPicture and buildControls. Buttons route
 * back either by setting mouseMode or by calling doAction with a code, and the display canvases
 * call findColor, setArrays and writeFieldValue. One solver thread runs solve, coordinated through
 * the solver reference and the timetostop flag. ArrayDisplay shows and edits 2-D arrays,
 * CurveDisplay 1-D curves, and PhysicsScrollbar turns slider positions into doubles.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public abstract class PhysicsApplet extends Applet implements Runnable {

    /**
     * Nx and Ny count cells; xsize and ysize add a 100-pixel margin, so 100 cells at 4 pixels give
     * 500.
     */
    int Nx, Ny, pixelsize, xsize, ysize;                     // array size, pixel size
    String title;                                            // header
    TitleCanvas Title;                                       // area for title
    Panel Picture, Controls;                                 // picture & controls

    /**
     * Holds the last ModeButton code until another mode button is pressed; ArrayDisplay passes it
     * to setArrays and writeFieldValue.
     */
    int mouseMode;                                           // state of mouse

    /**
     * Non-null while a solve is running; run clears it when solve returns, which is what lets
     * startThread launch another.
     */
    Thread solver;                                           // thread for solver
    /**
     * Only stopThread sets it and only startThread clears it; solve has to poll it for Stop to
     * take effect.
     */
    boolean timetostop;                                      // signals solver to stop

    PhysicsApplet( String header, int width, int height, int ps ) {
        Nx = width;                                              // size of array
        Ny = height;
        pixelsize = ps;                                          // for displaying array
        xsize = Nx * pixelsize + 100;                            // default window size
        ysize = Ny * pixelsize + 100;
        title = header;                                          // for title
        mouseMode = 0;                                           // default state for mouse
        timetostop = false;
    }

    /**
     * Each panel exists before its subclass hook runs, so buildPicture can add to Picture and
     * buildControls to Controls.
     */
    public void init() {
        setLayout( new BorderLayout( 0, 0 ) );                   // whole area
        Title = new TitleCanvas( this, title, 24 );              // add title
        add( Title, "North" );
        Picture = new Panel();                                   // middle of applet
        Picture.setBackground( Color.white );
        Picture.setLayout( new BorderLayout( 0, 10 ) );
        buildPicture();                                          // subclass defines
        add( Picture, "Center" );
        Controls = new Panel();                                  // controls & readings area
        buildControls();                                         // subclass adds controls
        add( Controls, "South" );
    }

    public void startThread() {                                  // start thread to solve
        // Pressing Start again during a solve does not launch a second thread.
        if ( solver == null ) {
            // Cleared before the thread starts so a Stop from the previous run does not end the
            // new solve at once.
            timetostop = false;
            solver = new Thread( this );
            solver.start();
        }
    }

    public void stopThread() {                                   // signals break of loops & thread
        // Does not interrupt or join the thread; the running solve decides when to return.
        timetostop = true;
    }

    public void run() {
        solve();
        solver = null;                                           // cleared only after solve done
    }

    abstract void buildPicture();

    abstract void resetArrays();

    abstract void resetAll();

    abstract void refreshPicture();

    abstract void buildControls();

    abstract Color findColor( double f, double g, int s );

    abstract void writeFieldValue( double f, int mode );

    abstract void setArrays( int x, int y, int mode );

    abstract void doAction( int code );

    abstract void solve();


    /**
     * A fixed-height line of centred text, used both for the applet title and as a message line.
     */
    public static class TitleCanvas extends Canvas {             // for drawing the title

        PhysicsApplet applet;
        String mytitle;
        Font TitleFont;
        FontMetrics fm;
        int Fontsize;

        TitleCanvas( PhysicsApplet parent, String header, int fs ) {
            applet = parent;
            mytitle = header;                                    // title
            Fontsize = fs;                                       // font size
            TitleFont = new Font( "SansSerif", Font.PLAIN, fs );
            setBackground( Color.white );
            setFont( TitleFont );                                // set up fonts
            // Height leaves 20 pixels beyond the font size; width matches the applet's default
            // width.
            setSize( applet.xsize, Fontsize + 20);
            fm = getFontMetrics( TitleFont );                    // font metrics
        }

        public void paint( Graphics g ) {
            int width = fm.stringWidth( mytitle );
		// Centred against applet.xsize rather than the canvas's own width; the baseline sits
		// Fontsize + 5 pixels from the top.
		int offset = (applet.xsize - width)/2;
            g.drawString( mytitle, offset, Fontsize + 5 );
        }

        public void write( String title ) {
            mytitle = title;
            repaint();
        }

    }

    /**
     * Draws the grid as squares of pixelsize pixels and turns clicks and drags into cell edits
     * through the applet's hooks. Cell (x, y) is drawn at leftmargin + (x + 1) * pixelsize, (y +
     * 1) * pixelsize.
     */
    static class ArrayDisplay extends Canvas implements MouseListener, MouseMotionListener {

        PhysicsApplet applet;
        int leftmargin;
        double[][] phi, e;                                      // potential & field
        int[][] ID;                                             // state of cell
        /**
         * findColor paints GroundState cells with Color1 and CathodeState cells with Color2; the
         * two ramps are built from c3 and c4.
         */
        Color Color1, Color2;                                   // for fixed states
        Color[] DisplayColors;                                  // for potential or field
        Color[] altDisplayColors;

        public ArrayDisplay( PhysicsApplet parent, double[][] pot, double[][] ef, int[][] id,
					Color c1, Color c2, Color c3, Color c4 ) {
            
            applet = parent;
            leftmargin = 40;
            phi = pot; e = ef; ID = id;                         // arrays
            Color1 = c1;                                        // color for state 2
            Color2 = c2;                                        // color for state 1
            DisplayColors = new Color[11];                      // others for plotting
            altDisplayColors = new Color[11];
            // Each channel steps from white toward the given colour in ten steps; for red, green
            // and blue each drop by 255/10 = 25 per step, so step 10 is (255,5,5), not pure red.
            int redfrom = 255 - c3.getRed();                    // colors to plot in colormap
            int greenfrom = 255 - c3.getGreen();
            int bluefrom = 255 - c3.getBlue();
            int altredfrom = 255 - c4.getRed();                 // others
            int altgreenfrom = 255 - c4.getGreen();
            int altbluefrom = 255 - c4.getBlue();

            for ( int y = 0; y <= 10; y ++) {                   // fill display colors
                DisplayColors[y] =
			new Color( 255 - y * (redfrom/10), 255 - y * (greenfrom/10),
						255 - y * (bluefrom/10) );
                altDisplayColors[y] =
			new Color( 255 - y * (altredfrom/10), 255 - y * (altgreenfrom/10),
						255 - y * (altbluefrom/10) );
            }

            addMouseListener( this );
            addMouseMotionListener( this );
        }

        public void paint( Graphics g ) {                                // easy way to paint all
            g.setColor( Color.black );
            // Four bars two cells thick form the frame; they cover the screen positions of
            // boundary cells 0 and Nx (or Ny), so only interior cells 1 to Nx-1 are painted below.
            g.fillRect( leftmargin, 0, 2* applet.pixelsize,                 // draw borders
				(applet.Ny + 3) * applet.pixelsize );
            g.fillRect( leftmargin, 0, (applet.Nx + 3) * applet.pixelsize,
				2 * applet.pixelsize );
            g.fillRect( leftmargin, (applet.Ny + 1) * applet.pixelsize,
				(applet.Nx + 3) * applet.pixelsize, 2 * applet.pixelsize );
            g.fillRect( leftmargin + (applet.Nx + 1) * applet.pixelsize, 0,
				2 * applet.pixelsize, (applet.Ny + 3) * applet.pixelsize );
            for ( int x = 1; x <= applet.Nx - 1; x++ )                       // fill interior
                for ( int y = 1; y <= applet.Ny - 1; y++ )
                    paintCell( g, x, y );

            // Marks the centre of every tenth cell with a 2-by-2 dot; with Nx = Ny = 100 that is
            // cells 10 to 90, a 9-by-9 pattern.
            int xe = applet.Nx/10, ye = applet.Ny/10;                        // mark expand area
            int offset = applet.pixelsize/2;
            g.setColor( Color.black );
            for ( int x = 1; x <= xe-1; x++ )
                for ( int y = 1; y <= ye-1; y++ )
                    g.fillRect( leftmargin + (10*x+1)*applet.pixelsize + offset,
					(10*y + 1)*applet.pixelsize + offset, 2, 2 );
        }

        /**
         * Overridden so repaint does not clear to the background first; paint covers the whole
         * grid anyway.
         */
        public void update( Graphics g ) {
            paint( g );
        }

        /**
         * Paints at once through getGraphics instead of waiting for a repaint, then releases the
         * Graphics.
         */
        public void refresh() {
            Graphics g = getGraphics();
            paint ( g );
            g.dispose();
        }

	/**
	 * The colour comes from the applet, so the subclass decides how potential, field and state
	 * look.
	 */
	void paintCell( Graphics g, int x, int y ) {
            g.setColor( applet.findColor( phi[x][y], e[x][y], ID[x][y] ) );
            g.fillRect( leftmargin + (x+1)*applet.pixelsize,
					(y+1)*applet.pixelsize,
					applet.pixelsize, applet.pixelsize );
	}

        public void mouseClicked( MouseEvent e ) {
            // Pixel to cell: with pixelsize 4, a click at (100, 60) gives x = 60/4 - 1 = 14 and y
            // = 60/4 - 1 = 14. Inside these handlers e is the MouseEvent, which hides the field e.
            int x = (e.getX() - leftmargin)/applet.pixelsize - 1;
            int y = e.getY()/applet.pixelsize - 1;
            // Accepts only cells 1 through Nx-2 (and 1 through Ny-2).
            if ( x <= 0 || x >= applet.Nx - 1 || y <= 0 || y >= applet.Ny - 1 ) return;
            applet.writeFieldValue( phi[x][y], applet.mouseMode );
        }

        public void mousePressed( MouseEvent e ) {
        }

        public void mouseReleased( MouseEvent e ) {
        }

        /**
         * Applies the current mouse mode to a 3-by-3 block centred on the pointer, updating the
         * arrays and repainting each cell at once.
         */
        public void mouseDragged( MouseEvent e ) {
            int x = (e.getX() - leftmargin)/applet.pixelsize - 1;
            int y = e.getY()/applet.pixelsize - 1;
            // The centre must lie in 2..Nx-3, so the block spans at most 1..Nx-2 and never reaches
            // the boundary cells under the frame.
            if ( x <= 1 || x >= applet.Nx - 2 || y <= 1 || y >= applet.Ny - 2 ) return;
            Graphics g = getGraphics();
            for ( int x0 = -1; x0 <= 1; x0++ )
                for ( int y0 = -1; y0 <= 1; y0++ ) {
			int x1 = x + x0, y1 = y + y0;
                    applet.setArrays( x1, y1, applet.mouseMode );
                    paintCell( g, x1, y1 );
                }
            g.dispose();
        }

        public void mouseEntered( MouseEvent e ) {
        }

        public void mouseExited( MouseEvent e ) {
        }

        public void mouseMoved( MouseEvent e ) {
        }

    }

    /**
     * Plots two one-dimensional arrays, f and h, as polylines over the cells, and lets a drag
     * redraw part of f as a straight line.
     */
    static class CurveDisplay extends Canvas implements MouseListener, MouseMotionListener {

        PhysicsApplet applet;
        /**
         * zero is the y pixel of the value-0 baseline; height is the plot height in pixels.
         */
        int leftmargin, height, zero;
        double[] f, h;
        /**
         * Value per pixel: a value v is drawn zero - v / scale pixels from the top.
         */
        double fscale, hscale;
        Color fcolor, hcolor;
        int lastx, lasty;

        public CurveDisplay( PhysicsApplet parent, int h, int zoff,
					double[] ff, double[] hh,
					double fs, double hs, Color fc, Color hc ) {
            applet = parent;
            leftmargin = 40;
            height = h;
            // zoff lifts the baseline above the bottom frame; with zoff 0 it lies on the top edge
            // of the bottom bar.
            zero = height + applet.pixelsize - zoff;
            f = ff; this.h = hh;
            fscale = fs; hscale = hs;
            fcolor = fc; hcolor = hc;
            addMouseListener( this );
            addMouseMotionListener( this );
        }

        public void paint( Graphics g ) {                                // easy way to paint all
            g.setColor( Color.black );
            g.fillRect( leftmargin, 0, applet.pixelsize, height + 2 * applet.pixelsize );
            g.fillRect( leftmargin, 0, (applet.Nx + 2) * applet.pixelsize, applet.pixelsize );
            g.fillRect( leftmargin, height + applet.pixelsize,
				(applet.Nx + 2) * applet.pixelsize, applet.pixelsize );
            g.fillRect( leftmargin + (applet.Nx + 1) * applet.pixelsize, 0,
				applet.pixelsize, height + 2 * applet.pixelsize );
            g.drawLine( leftmargin, zero,
				leftmargin + (applet.Nx + 2) * applet.pixelsize, zero );

            // paintCell reads index x + 1, so f and h need at least Nx + 2 entries.
            for ( int x = 1; x <= applet.Nx; x++ )
                paintCell( g, x );
        }

        public void update( Graphics g ) {
            paint( g );
        }

        public void refresh() {
            Graphics g = getGraphics();
            paint ( g );
            g.dispose();
        }

	/**
	 * Draws the segment from cell x to cell x + 1 for each curve, truncating scaled values to
	 * whole pixels; with fscale 0.5, f[x] = 3 sits 6 pixels above zero.
	 */
	void paintCell( Graphics g, int x ) {
		int loc = leftmargin + x*applet.pixelsize;
		g.setColor( fcolor );
		int yb = (int) ( f[x]/fscale );
		int ye = (int) ( f[x+1]/fscale );
		g.drawLine( loc, zero - yb, loc + applet.pixelsize, zero - ye );
		g.setColor( hcolor );
		yb = (int) ( h[x]/hscale );
		ye = (int) ( h[x+1]/hscale );
		g.drawLine( loc, zero - yb, loc + applet.pixelsize, zero - ye );
	}

        public void mouseClicked( MouseEvent e ) {
        }

        public void mousePressed( MouseEvent e ) {
            // The drag line is anchored here; mouseDragged never moves lastx and lasty, so each
            // drag event redraws from the press point to the current pointer.
            lastx = e.getX();
            lasty = e.getY();
        }

        public void mouseReleased( MouseEvent e ) {
        }

        public void mouseDragged( MouseEvent e ) {
            int newlastx = e.getX(), newlasty = e.getY();
            int xi = (lastx - leftmargin)/applet.pixelsize - 1;
            // Pixel heights turn back into values by inverting paintCell's scaling.
            double fi = (zero - lasty)*fscale;
            int xf = (newlastx - leftmargin)/applet.pixelsize - 1;
            double ff = (zero - newlasty)*fscale;
            // Slope per cell; when xf equals xi neither branch below runs, so this result goes
            // unused.
            double slope = (ff - fi)/( xf - xi );
            Graphics g = getGraphics();
            if ( xf > xi ) {
                // Clipping slides the start to cell 0 along the line: xi = -2, fi = 10, slope 3
                // gives fi = 16 at xi = 0. The right end is clamped to Nx the same way.
                if ( xi < 0 ) { fi += -slope*xi; xi = 0; }
                if ( xf > applet.Nx ) { ff -= slope*( xf - applet.Nx); xf = applet.Nx; }
                double fdraw = fi;
                // f[xi] keeps its value; cells xi+1..xf get fi + slope, fi + 2 slope, and so on.
                // From xi 2, fi 0 to xf 5, ff 6: slope 2, so f[3..5] = 2, 4, 6.
                for ( int x0 = xi+1; x0 <= xf; x0 ++ ) {
                    fdraw += slope;
			f[x0] = fdraw;
                    paintCell( g, x0 );
                }
            } else if ( xf < xi ) {
                if ( xi > applet.Nx ) { fi -= slope*( xi - applet.Nx); xi = applet.Nx; }
                if ( xf < 0 ) { ff += -slope*xf; xf = 0; }
                double fdraw = fi;
                // Walking left subtracts the slope: from xi 5, fi 6 to xf 2, ff 0 the slope is (0
                // - 6) / (2 - 5) = 2, so f[4], f[3], f[2] become 4, 2, 0.
                for ( int x0 = xi-1; x0 >= xf; x0-- ) {
                    fdraw -= slope;                             // stepping left
			f[x0] = fdraw;
                    // Repaints the segment starting one cell right of the value just changed.
                    paintCell( g, x0 + 1 );
                }
            }
            g.dispose();
        }

        public void mouseEntered( MouseEvent e ) {
        }

        public void mouseExited( MouseEvent e ) {
        }

        public void mouseMoved( MouseEvent e ) {
        }

    }

    /**
     * Sends its code to doAction on each press.
     */
    static class CommandButton extends Button {

        int Code;
        PhysicsApplet applet;

        CommandButton( PhysicsApplet parent, String label, int buttoncode ) {
            super( label );
            applet = parent;
            Code = buttoncode;
            addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e ) {
                    applet.doAction( Code );
                }
            } );
        }
    }

    /**
     * Changes only mouseMode; nothing is redrawn until the next drag or click uses it.
     */
    static class ModeButton extends Button {

        int Code;
        PhysicsApplet applet;

        ModeButton( PhysicsApplet parent, String label, int buttoncode ) {
            super( label );
            applet = parent;
            Code = buttoncode;
            addActionListener( new ActionListener() {
                public void actionPerformed( ActionEvent e ) {
                    applet.mouseMode = Code;
                }
            } );
        }
    }

    /**
     * Maps a double range onto 200 integer scrollbar steps and reports every change to doAction
     * with its code.
     */
    static class PhysicsScrollbar extends Scrollbar {

        PhysicsApplet applet;
        int Code;
        double Scale;

        PhysicsScrollbar( PhysicsApplet parent, double initvalue,
				double minvalue, double maxvalue, int buttoncode  ) {
            super( Scrollbar.HORIZONTAL );
            applet = parent;
            Code = buttoncode;
            // From 0 to 10 starting at 5: Scale is 0.05, so the bar runs from 0 to 200 and starts
            // at 100. The int casts truncate, so an initial value between steps moves toward zero.
            Scale = ( maxvalue - minvalue )/200;
            setValues( (int) ( initvalue/Scale ), 0, (int) ( minvalue/Scale ),
				(int) ( maxvalue/Scale ) );
            addAdjustmentListener( new AdjustmentListener() {
                public void adjustmentValueChanged( AdjustmentEvent e ) {
                    applet.doAction( Code );
                }
            } );
        }

        double getReading() {
            // Inverts the constructor's division: position 100 with Scale 0.05 reads 5.0.
            return super.getValue()*Scale;
        }
    }

}
