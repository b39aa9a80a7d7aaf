import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The Laplace applet: relaxes the potential between the electrodes and computes the field
 * energy; main stands in for the applet host.
 */
public class Laplace extends LaplaceGUI {

    static final double Tolerance = 1.0e-4;                  // largest change when converged
    static final int RefreshSweeps = 10;                     // sweeps between pictures

    /**
     * Sets each normal interior cell to the average of its four neighbours, in place, until a
     * sweep changes no cell by more than Tolerance or Stop sets timetostop.
     */
    void solve() {
        for ( int sweep = 1; !timetostop; sweep++ ) {
            double change = 0.0;                                 // largest change this sweep
            for ( int x = 1; x <= Nx - 1; x++ )
                for ( int y = 1; y <= Ny - 1; y++ )
                    if ( State[x][y] == NormalState ) {
                        double p = ( phi[x+1][y] + phi[x-1][y] + phi[x][y+1] + phi[x][y-1] )/4;
                        change = Math.max( change, Math.abs( p - phi[x][y] ) );
                        phi[x][y] = p;
                    }
            if ( change <= Tolerance ) break;
            if ( sweep % RefreshSweeps == 0 ) refreshPicture();
        }
        refreshPicture();
    }

    /**
     * Fills e with |E| from forward differences and returns 1/2 sum |E|^2 in grid units.
     */
    double Energy() {
        double sum = 0.0;
        for ( int x = 0; x <= Nx; x++ )
            for ( int y = 0; y <= Ny; y++ ) {
                e[x][y] = 0.0;
                if ( x < Nx && y < Ny ) {
                    double ex = phi[x+1][y] - phi[x][y], ey = phi[x][y+1] - phi[x][y];
                    double e2 = ex*ex + ey*ey;                   // |E|^2 at this cell
                    sum += e2;
                    e[x][y] = Math.sqrt( e2 );
                }
            }
        return sum/2;
    }

    public static void main( String[] args ) {
        Laplace applet = new Laplace();
        Frame frame = new Frame( applet.title );
        frame.add( applet, "Center" );
        applet.init();
        // The grid with its frame is (Ny+3)*pixelsize high; pack fits the legend and buttons
        // around it.
        applet.D.setPreferredSize( new Dimension( applet.xsize,
				(applet.Ny + 3) * applet.pixelsize ) );
        frame.pack();
        frame.addWindowListener( new WindowAdapter() {
            public void windowClosing( WindowEvent e ) {
                System.exit( 0 );
            }
        } );
        frame.setVisible( true );
        applet.start();
    }
}
