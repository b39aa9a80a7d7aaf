/*
 * Starts the program through Laplace.main, picks out the frame it shows, and drives it with a
 * Robot, then checks the applet's arrays, legend text and screen pixels. Each test shares the
 * applet, frame and robot that start sets up. Every input helper ends in settle, so the applet has
 * handled the input before any assertion reads its state. close stops any running solver and waits
 * for it before disposing the frame.
 */
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Starts the program as main does, in a shown Frame under Xvfb, and works it with a Robot:
 * real presses of the buttons, real drags and clicks on the grid.
 */
public class LaplaceTest {

    Laplace applet;
    Frame frame;
    Robot robot;
    /**
     * Written by mouseMoved on the event thread and read by the test thread in settle, so it is
     * volatile.
     */
    volatile int seen;                                           // last x the title saw

    @Before
    public void start() throws Exception {
        Laplace.main( new String[0] );
        // Frames disposed by earlier tests' close are no longer showing, so this keeps the frame
        // main has just shown.
        for ( Frame f : Frame.getFrames() )
            if ( f.isShowing() ) frame = f;
        // main adds the applet to the frame before anything else, so it is component 0.
        applet = (Laplace) frame.getComponent( 0 );
        // This listener is how settle learns that mouse input has reached the event thread.
        applet.Title.addMouseMotionListener( new MouseMotionAdapter() {
            public void mouseMoved( MouseEvent e ) {
                seen = e.getX();
            }
        } );
        robot = new Robot();
        robot.delay( 300 );                                      // let the window map
        settle();
    }

    /**
     * Moves the mouse onto the title and waits until the title sees it, then until the action
     * events that earlier input posted are handled; faster here than Robot.waitForIdle.
     */
    void settle() throws Exception {
        Point p = applet.Title.getLocationOnScreen();
        // Alternating between 10 and 11 means each settle moves the pointer to a new spot, so the
        // wait ends only on a fresh event. For example, the first call sees seen=0 and picks 10,
        // and the next call sees 10 and picks 11.
        int x = seen == 10 ? 11 : 10;
        robot.mouseMove( p.x + x, p.y + 5 );
        // Waits at most 500 × 10 ms = 5 s.
        for ( int i = 0; i < 500 && seen != x; i++ ) robot.delay( 10 );
        assertEquals( x, seen );
        // The empty Runnable returns only after the event thread has run everything queued ahead
        // of it.
        EventQueue.invokeAndWait( new Runnable() {
            public void run() {
            }
        } );
    }

    @After
    public void close() throws Exception {
        // The test waits for the solver to end before disposing, so no solve thread outlives the
        // frame it paints.
        applet.stopThread();
        waitSolved();
        frame.dispose();
    }

    /**
     * Clicks the centre of the first button in Controls whose label matches, then settles. It
     * fails if no button has that label.
     */
    void press( String label ) throws Exception {
        for ( Component c : applet.Controls.getComponents() )
            if ( c instanceof Button && ((Button) c).getLabel().equals( label ) ) {
                Point p = c.getLocationOnScreen();
                robot.mouseMove( p.x + c.getWidth()/2, p.y + c.getHeight()/2 );
                robot.mousePress( InputEvent.BUTTON1_DOWN_MASK );
                robot.mouseRelease( InputEvent.BUTTON1_DOWN_MASK );
                settle();
                return;
            }
        fail( "no button " + label );
    }

    Point cell( int x, int y ) {                                  // a pixel of cell (x,y)
        Point p = applet.D.getLocationOnScreen();
        // Cell x is offset by one cell past leftmargin, and the extra +1 moves one pixel inside
        // the cell, off its edge.
        return new Point( p.x + applet.D.leftmargin + (x+1)*applet.pixelsize + 1,
				p.y + (y+1)*applet.pixelsize + 1 );
    }

    /**
     * Brushes once on cell (x,y); the press is 8 pixels to the left, as the toolkit sends no
     * drag for a move of 4 pixels or less.
     */
    void drag( int x, int y ) throws Exception {
        Point p = cell( x, y );
        robot.mouseMove( p.x - 8, p.y );
        robot.mousePress( InputEvent.BUTTON1_DOWN_MASK );
        // The 8-pixel move with the button held is what the toolkit reports as a drag ending on
        // the target cell.
        robot.mouseMove( p.x, p.y );
        robot.mouseRelease( InputEvent.BUTTON1_DOWN_MASK );
        settle();
    }

    void click( int x, int y ) throws Exception {
        Point p = cell( x, y );
        robot.mouseMove( p.x, p.y );
        robot.mousePress( InputEvent.BUTTON1_DOWN_MASK );
        robot.mouseRelease( InputEvent.BUTTON1_DOWN_MASK );
        settle();
    }

    Color shown( int x, int y ) {                                // beside the dot of a tenth cell
        Point p = cell( x, y );
        // Flushes pending drawing so the pixel read reflects what was painted.
        Toolkit.getDefaultToolkit().sync();
        return robot.getPixelColor( p.x, p.y );
    }

    void waitSolved() throws InterruptedException {
        // Polls every 100 ms for up to 60 s until the applet has cleared solver.
        for ( int i = 0; i < 600 && applet.solver != null; i++ ) Thread.sleep( 100 );
        assertNull( "solver still running", applet.solver );
    }

    /**
     * Applies the same neighbour average as solve but leaves phi unchanged. In-place sweeps can
     * leave this a little above Tolerance after convergence, so tests allow up to 1e-3.
     */
    double residual() {                                          // largest |average - phi|
        double r = 0.0;
        for ( int x = 1; x < applet.Nx; x++ )
            for ( int y = 1; y < applet.Ny; y++ )
                if ( applet.State[x][y] == LaplaceGUI.NormalState )
                    r = Math.max( r, Math.abs( ( applet.phi[x+1][y] + applet.phi[x-1][y]
				+ applet.phi[x][y+1] + applet.phi[x][y-1] )/4 - applet.phi[x][y] ) );
        return r;
    }

    int count( int state ) {
        int n = 0;
        // Counts over the whole array, edges included.
        for ( int[] column : applet.State )
            for ( int s : column ) if ( s == state ) n++;
        return n;
    }

    @Test
    public void windowShowsTitleWholeGridBlankLegendAndControls() {
        assertEquals( "Laplace Applet", frame.getTitle() );
        assertEquals( "Laplace Applet", applet.Title.mytitle );
        assertEquals( " ", applet.Legend.mytitle );
        assertEquals( 12, applet.Controls.getComponentCount() );
        // main sets the grid's preferred height to (Ny+3)*pixelsize; pack may make it taller.
        assertTrue( applet.D.getHeight() >= (applet.Ny + 3)*applet.pixelsize );
        Point p = applet.D.getLocationOnScreen();                 // frame's bottom right corner
        // The last pixel of the (Nx+3) × (Ny+3) cell area should be black.
        assertEquals( Color.black, robot.getPixelColor(
				p.x + applet.D.leftmargin + (applet.Nx + 3)*applet.pixelsize - 1,
				p.y + (applet.Ny + 3)*applet.pixelsize - 1 ) );
        Component last = applet.Controls.getComponent( 11 );
        // The bottom of the last control must lie inside the frame, so pack fitted the controls.
        assertTrue( last.getLocationOnScreen().y + last.getHeight()
				<= frame.getLocationOnScreen().y + frame.getHeight() );
    }

    @Test
    public void cathodeDragPaintsMagentaBlockAt100V() throws Exception {
        press( "Cathode" );
        // A brush stroke centred on (20,30) covers the 3×3 block with x from 19 to 21 and y from
        // 29 to 31.
        drag( 20, 30 );
        assertEquals( 9, count( LaplaceGUI.CathodeState ) );
        for ( int x = 19; x <= 21; x++ )
            for ( int y = 29; y <= 31; y++ ) {
                assertEquals( LaplaceGUI.CathodeState, applet.State[x][y] );
                assertEquals( 100.0, applet.phi[x][y], 0.0 );
            }
        // (21,31) is the block's bottom-right cell.
        assertEquals( Color.magenta, shown( 21, 31 ) );
    }

    @Test
    public void groundDragPaintsBlackCellsAt0V() throws Exception {
        press( "Cathode" );
        drag( 20, 30 );
        press( "Ground" );
        // Ground over the same block replaces all nine cathode cells.
        drag( 20, 30 );
        assertEquals( 9, count( LaplaceGUI.GroundState ) );
        assertEquals( 0.0, applet.phi[20][30], 0.0 );
        assertEquals( Color.black, shown( 20, 30 ) );
    }

    @Test
    public void eraseDragTurnsCellsBackToNormal() throws Exception {
        press( "Cathode" );
        drag( 20, 30 );
        press( "Erase" );
        drag( 20, 30 );
        assertEquals( 0, count( LaplaceGUI.CathodeState ) );
        assertEquals( 0.0, applet.phi[20][30], 0.0 );
        assertEquals( Color.white, shown( 20, 30 ) );
    }

    @Test
    public void solveRelaxesBetweenElectrodesAndEndsByItself() throws Exception {
        press( "Cathode" );
        drag( 30, 50 );
        press( "Ground" );
        drag( 70, 50 );
        press( "Solve Laplace" );
        waitSolved();
        assertTrue( residual() < 1e-3 );
        // The midpoint lies between a 100 V and a 0 V electrode, so it must end strictly between
        // them.
        double mid = applet.phi[50][50];
        assertTrue( mid > 0.0 && mid < 100.0 );
        assertEquals( 100.0, applet.phi[30][50], 0.0 );
        assertEquals( 0.0, applet.phi[70][50], 0.0 );
        assertEquals( applet.findColor( mid, 0, 0 ), shown( 50, 50 ) );
    }

    @Test
    public void stopEndsSolveEarlyAndSolveStartsAgain() throws Exception {
        press( "Cathode" );
        drag( 20, 30 );
        press( "Solve Laplace" );
        // Stop comes straight after Solve, so the residual is still above Tolerance when the
        // solver ends.
        press( "Stop" );
        waitSolved();
        assertTrue( residual() > Laplace.Tolerance );
        press( "Solve Laplace" );
        waitSolved();
        assertTrue( residual() < 1e-3 );
    }

    @Test
    public void resetFieldsZeroesNormalCellsAndKeepsElectrodes() throws Exception {
        press( "Cathode" );
        drag( 20, 30 );
        press( "Solve Laplace" );
        waitSolved();
        press( "Reset Fields" );
        // The edges also read 0, and only cathode cells keep 100.
        for ( int x = 0; x <= applet.Nx; x++ )
            for ( int y = 0; y <= applet.Ny; y++ )
                assertEquals( applet.State[x][y] == LaplaceGUI.CathodeState ? 100.0 : 0.0,
				applet.phi[x][y], 0.0 );
        assertEquals( 9, count( LaplaceGUI.CathodeState ) );
    }

    @Test
    public void resetAllClearsCellsAndElectrodes() throws Exception {
        press( "Cathode" );
        drag( 20, 30 );
        press( "Reset All" );
        assertEquals( 0, count( LaplaceGUI.CathodeState ) );
        assertEquals( 0.0, applet.phi[20][30], 0.0 );
        assertEquals( Color.white, shown( 20, 30 ) );
    }

    @Test
    public void measureVoltageWritesTheClickedCellsPotential() throws Exception {
        press( "Cathode" );
        drag( 20, 30 );
        press( "Measure Voltage" );
        click( 20, 30 );
        assertEquals( " Voltage = 100.0", applet.Legend.mytitle );
        click( 50, 50 );
        // No solve has run, so any normal cell still reads 0.
        assertEquals( " Voltage = 0.0", applet.Legend.mytitle );
    }

    @Test
    public void computeEnergyWritesTheFieldEnergy() throws Exception {
        press( "Cathode" );
        drag( 20, 30 );
        press( "Compute Energy" );                               // 12 edges of 100 V: 12*10^4/2
        assertEquals( "Energy = 60000.0", applet.Legend.mytitle );
    }

    @Test
    public void brushAndClickKeepOffTheEdgesAndOtherModesEditNothing() throws Exception {
        // No mode has been chosen yet, so this drag must change nothing.
        drag( 50, 50 );                                          // no mode pressed yet
        press( "Cathode" );
        // Blocks centred on 1, Nx-2 or Ny-2 would reach row or column 0 or Nx-1, and they are all
        // refused. Centres 2 and Nx-3 are accepted, reaching columns 1 and Nx-2.
        drag( 1, 50 );
        drag( applet.Nx - 2, 50 );
        drag( 50, applet.Ny - 2 );
        assertEquals( 0, count( LaplaceGUI.CathodeState ) );
        drag( 2, 50 );
        drag( applet.Nx - 3, 50 );
        assertEquals( LaplaceGUI.CathodeState, applet.State[1][50] );
        assertEquals( LaplaceGUI.CathodeState, applet.State[applet.Nx - 2][50] );
        press( "Measure Voltage" );
        drag( 50, 50 );
        // Two accepted blocks of 9 give 18; the drag in measure mode added none.
        assertEquals( 18, count( LaplaceGUI.CathodeState ) );
        // Clicks on column 0, column Nx-1 or row Ny-1 leave the legend blank. Column Nx-2 is read,
        // and it lies in a cathode block.
        click( 0, 50 );
        click( applet.Nx - 1, 50 );
        click( 50, applet.Ny - 1 );
        assertEquals( " ", applet.Legend.mytitle );
        click( applet.Nx - 2, 50 );
        assertEquals( " Voltage = 100.0", applet.Legend.mytitle );
    }

    @Test
    public void solveIsStartedOnlyOnceAtATime() throws Exception {
        press( "Cathode" );
        drag( 20, 30 );
        press( "Solve Laplace" );
        Thread first = applet.solver;
        press( "Solve Laplace" );
        // The second press must not start a new thread while the first one runs.
        assertNotNull( first );
        assertSame( first, applet.solver );
    }

    @Test
    public void colourBandsByPotentialAndElectrodes() {
        Color[] bands = applet.D.DisplayColors;
        // The bands match potential/10 truncated: 9.99 gives 0, 55 gives 5 and 100 gives 10.
        // Electrode states override the band.
        assertEquals( bands[0], applet.findColor( 9.99, 0, LaplaceGUI.NormalState ) );
        assertEquals( bands[5], applet.findColor( 55.0, 0, LaplaceGUI.NormalState ) );
        assertEquals( bands[10], applet.findColor( 100.0, 0, LaplaceGUI.NormalState ) );
        assertEquals( Color.magenta, applet.findColor( 100.0, 0, LaplaceGUI.CathodeState ) );
        assertEquals( Color.black, applet.findColor( 0.0, 0, LaplaceGUI.GroundState ) );
    }

    @Test
    public void energyIsHalfTheSquaredFieldAndSolveNeverRaisesIt() {
        assertEquals( 0.0, applet.Energy(), 0.0 );
        applet.setArrays( 50, 50, LaplaceGUI.CathodeMode );
        // A single 100 V cell in a zero grid gives forward differences of (-100,-100) at (50,50),
        // 100 at (49,50) and 100 at (50,49). That sums to 20000+10000+10000 = 40000, which halves
        // to 20000.
        assertEquals( 20000.0, applet.Energy(), 0.0 );
        assertEquals( Math.sqrt( 20000.0 ), applet.e[50][50], 1e-9 );
        assertEquals( 100.0, applet.e[49][50], 0.0 );
        // Energy writes 0 for the last column and row.
        assertEquals( 0.0, applet.e[applet.Nx][50], 0.0 );
        // Runs solve on the test thread. Spreading the potential lowers the field energy.
        applet.solve();
        assertTrue( applet.Energy() < 20000.0 );
    }

    @Test
    public void scrollbarReadsItsValueAndSendsItsOwnCode() {
        final List<Integer> codes = new ArrayList<Integer>();
        // Overriding doAction records the code each control sends.
        Laplace recorder = new Laplace() {
            void doAction( int code ) {
                codes.add( code );
            }
        };
        PhysicsApplet.PhysicsScrollbar bar =
			new PhysicsApplet.PhysicsScrollbar( recorder, 25.0, 0.0, 100.0, 7 );
        assertEquals( 25.0, bar.getReading(), 0.0 );
        // Any value-changed event should lead to one doAction call with the code the bar was built
        // with, here 7.
        bar.dispatchEvent( new AdjustmentEvent( bar, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED,
				AdjustmentEvent.UNIT_INCREMENT, 51 ) );
        assertEquals( List.of( 7 ), codes );
    }
}
