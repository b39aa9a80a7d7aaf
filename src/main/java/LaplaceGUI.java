/*
 * Sets up an applet for electrostatic potential on a 101-by-101 point grid. The user drags to
 * place cathode cells held at CathodeV or ground cells held at 0, starts a solver thread, and
 * reads potentials or energy on a message line. phi, e and State are allocated here and shared by
 * reference with the ArrayDisplay, which calls back into setArrays, findColor and writeFieldValue.
 * Mode buttons set the superclass mouseMode, command buttons reach doAction, and a subclass
 * supplies both solve and Energy.
 */
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Label;

public abstract class LaplaceGUI extends PhysicsApplet {

    /**
     * Both arrays are (Nx+1) by (Ny+1), indexed [x][y]; the same array objects are handed to
     * ArrayDisplay, so writes here show on its next paint.
     */
    double phi[][], e[][];                                   // potential & field on grid
    int State[][];                                           // state on grid
    ArrayDisplay D;                                          // for plotting
    TitleCanvas Legend;                                      // message line below area
    double CathodeV = 100.0;                                 // cathode voltage

    /**
     * Mode codes reach mouseMode through ModeButton and are read by setArrays and writeFieldValue;
     * the other codes reach doAction through CommandButton. The groups overlap numerically
     * (CathodeMode and FieldResetCode are both 1), so each must stay on its own channel.
     */
    static final int NormalMode = 0, CathodeMode = 1,        // state codes
		GroundMode = 2, EraseMode = 3, MeasureMode = 4,
		FieldResetCode = 1, AllResetCode = 2, MeasureECode = 3,
		StartCode = 4, StopCode = 5;
    static final int NormalState = 0, CathodeState = 1,      // used in State array
		GroundState = 2;

    LaplaceGUI() {
        // The superclass constructor sets Nx and Ny, which size the arrays below: 100 by 100 cells
        // drawn at 4 pixels each.
        super( "Laplace Applet", 100, 100, 4 );
        phi = new double[Nx + 1][Ny + 1];
        e = new double[Nx + 1][Ny + 1];
        State = new int[Nx + 1][Ny + 1];
        for ( int x = 0; x <= Nx; x++ )                          // clear all arrays
            for ( int y = 0; y <= Ny; y++ ) {
                 phi[x][y] = 0.0;
                 e[x][y] = 0.0;
                 State[x][y] = NormalState;
            }
    }

    /**
     * Clears only free cells, so cathode and ground cells keep their fixed potentials and the next
     * solve starts from the same electrodes; e and State are left untouched.
     */
    void resetArrays() {
        for ( int x = 0; x <= Nx; x++ )
            for ( int y = 0; y <= Ny; y++ )
                if ( State[x][y] == NormalState )                     // safe to reset
                     phi[x][y] = 0.0;
        refreshPicture();
    }

    /**
     * Unlike resetArrays, this also removes every electrode by returning each cell to NormalState.
     */
    void resetAll() {
        for ( int x = 0; x <= Nx; x++ )                            // clear all arrays
            for ( int y = 0; y <= Ny; y++ ) {
                 phi[x][y] = 0.0;
                 e[x][y] = 0.0;
                 State[x][y] = NormalState;
            }
        refreshPicture();
    }

    /**
     * Must run (init calls it) before refreshPicture or findColor, which both use D. Ground cells
     * are black, cathode cells magenta, and free cells use a white-to-red ramp.
     */
    void buildPicture() {
        D = new ArrayDisplay( this, phi, e, State,
				Color.black, Color.magenta, Color.red, Color.black );
        Picture.add( D, "Center" );

        Legend = new TitleCanvas( this, " ", 16 );                 // space for messages
        Picture.add( Legend, "South" );
    }

    void refreshPicture() {
        D.refresh();
    }

    void buildControls() {
        // Zero rows and four columns lets rows grow as needed; the twelve components fill three
        // rows, and the blank labels keep each button in its intended column, e.g. Reset Fields at
        // the end of the second row.
        Controls.setLayout( new GridLayout( 0, 4, 10, 10 ) );
        ModeButton B1 = new ModeButton( this, "Cathode", CathodeMode );
        Controls.add( B1 );
        ModeButton B2 = new ModeButton( this, "Ground", GroundMode );
        Controls.add( B2 );
        ModeButton B3 = new ModeButton( this, "Erase", EraseMode );
        Controls.add( B3 );
        CommandButton B4 = new CommandButton( this, "Reset All", AllResetCode );
        Controls.add( B4 );
        CommandButton B5 = new CommandButton( this, "Solve Laplace", StartCode );
        Controls.add( B5 );
        CommandButton B6 = new CommandButton( this, "Stop", StopCode );
        Controls.add( B6 );
        Label blank1 = new Label( " " );
        Controls.add( blank1 );
        CommandButton B7 = new CommandButton( this, "Reset Fields", FieldResetCode );
        Controls.add( B7 );
        Label blank2 = new Label( " " );
        Controls.add( blank2 );
        ModeButton B8 = new ModeButton( this, "Measure Voltage", MeasureMode );
        Controls.add( B8 );
        CommandButton B9 = new CommandButton( this, "Compute Energy", MeasureECode );
        Controls.add( B9 );
        Label blank3 = new Label( " " );
        Controls.add( blank3);
    }

    /**
     * Free cells map potential to one of eleven ramp colours by truncation: with CathodeV 100, f =
     * 47 gives index 4 and f = 100 gives 10. f must stay between 0 and CathodeV for the index to
     * fall inside the table.
     */
    Color findColor( double f, double g, int s ) {
        if ( s == CathodeState ) return D.Color2;
        if ( s == GroundState ) return D.Color1;
        int i = (int) ( 10 * f / CathodeV );
        return D.DisplayColors[i];
    }

    /**
     * Clicks in any other mode leave the message line unchanged.
     */
    void writeFieldValue( double f, int mode ) {
        if ( mode == MeasureMode )
            Legend.write ( " Voltage = " + f );
    }  

    /**
     * Called for each cell under the drag brush; in NormalMode or MeasureMode no branch matches,
     * so the cell is only repainted.
     */
    void setArrays( int x, int y, int mode ) {
        if ( mode == CathodeMode ) {
            phi[x][y] = CathodeV;
            State[x][y] = CathodeState;
        } else if ( mode == GroundMode ) {
            phi[x][y] = 0.0;
            State[x][y] = GroundState;
        } else if ( mode == EraseMode ) {
            phi[x][y] = 0.0;
            State[x][y] = NormalState;
        }
    }

    /**
     * Codes with no case fall to default and do nothing.
     */
    void doAction( int code ) {
        switch ( code ) {
        case FieldResetCode: resetArrays(); break;
        case AllResetCode: resetAll(); break;
        case MeasureECode: Legend.write( "Energy = " + Energy() ); break;
        // startThread ignores this while a solver is still running.
        case StartCode: startThread(); break;
        case StopCode: stopThread(); break;
        default:
        }
    }

    abstract double Energy();
}
