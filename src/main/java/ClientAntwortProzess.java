/*
 * Serves one connected client on its own thread: each line read from the socket goes to a
 * per-connection Serverprotokoll, and the returned Antwort is acted on by routing its messages
 * through the shared ServerProzess and then carrying out the command it names. The protocol only
 * turns a line into a command for its current state; this class decides the outcome with the
 * server's help and then moves the protocol to its next state (waehlePasswort, waehleModul, chatte
 * and so on). The nick is kept both here and in the protocol. When the loop ends, the finally
 * block logs the nick off and closes the socket.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.Socket;

/**
 * Dieser Prozess verständigt sich mit einem verbundenen Chat-Client unter Verwendung des Protokolls.
 */
public class ClientAntwortProzess implements Runnable {
    private Socket meinSocket;
    private ServerProzess server;
    /**
     * Stays null until the first "nick" command, so the finally block skips logging off for a
     * client that never gave a name.
     */
    private String meinNick;
    private Serverprotokoll protokoll;
    /**
     * Stays null until run opens the streams; sende returns false until then.
     */
    private PrintWriter gibAnClient;
    private BufferedReader liesVomClient;

    /**
     * Erzeuge einen Prozess, der eine Verbindung über Socket s mit einem Nutzer aufnimmt.
     *
     * @param s The Socket for this connection.
     */
    public ClientAntwortProzess(Socket s, ServerProzess p) {
        // Only stores the socket and the server; streams and protocol are created later in run, on
        // the connection's own thread.
        this.meinSocket = s;
        this.server = p;
        this.meinNick = null;
        this.protokoll = null;
    }

    /**
     * Der Thread, der als Eingabe ankommende Nachricht als Eingabe liest, sie an das Protokoll weiterreicht
     * und die ggf. erforderliche Reaktion veranlasst.
     */
    @Override
    public void run() {
        try {
            // PrintWriter und BufferedReader für Ausgaben an und Eingaben von diesem Client.
            this.gibAnClient = new PrintWriter(this.meinSocket.getOutputStream(), true);
            this.liesVomClient = new BufferedReader(new InputStreamReader(this.meinSocket.getInputStream()));
            this.protokoll = new Serverprotokoll();
            boolean aktiv = true;
            // Only a null input makes the protocol return the greeting, so it is sent before the
            // first line is read.
            Antwort ausgabe = this.protokoll.verarbeite(null);
            this.sende(ausgabe.gibNachrichtAnMich());
            String eingabeZeile = this.liesVomClient.readLine();
            // A null line means the client closed the connection before sending anything, so the
            // loop is never entered.
            if (eingabeZeile == null) {
                aktiv = false;
            }
            while (aktiv) {
                ausgabe = this.protokoll.verarbeite(eingabeZeile);

                String befehl = ausgabe.gibBefehl();
                // The notices for the addressee, for everyone and for this client are sent before
                // the command below is handled, so they go out whatever the command later reports.
                if ((null != ausgabe.gibAdressatin()) && (null != ausgabe.gibNachrichtAnAdressatin())) {
                    this.server.sendeAn(ausgabe.gibAdressatin(), ausgabe.gibNachrichtAnAdressatin(), this);
                }
                if (null != ausgabe.gibNachrichtAnAlle()) {
                    this.server.sendeAnAlle(ausgabe.gibNachrichtAnAlle());
                }
                if (null != ausgabe.gibNachrichtAnMich()) {
                    this.sende(ausgabe.gibNachrichtAnMich());
                }
                if (null != befehl) {
                    // "Bye." was already sent above as the message to this client; break leaves
                    // the loop so the streams close and the finally block logs the nick off.
                    if (befehl.equals("quit")) {
                        aktiv = false;
                        break;
                    } else if (befehl.equals("nick")) {
                        // The nick is stored before any password check, so the finally block calls
                        // meldeAb even for a failed login; meldeAb removes the entry only if it
                        // maps to this very process, so another connection using the same nick
                        // stays logged in.
                        this.meinNick = ausgabe.gibArgument();
                        this.protokoll.setzeNick(this.meinNick);
                        // A nick with a stored password is a returning user who must authenticate;
                        // any other nick starts registration with a new password.
                        if (this.server.pruefeNick(ausgabe.gibArgument())) {
                            this.sende("Enter password:");
                            this.protokoll.gibPasswortEin();
                        } else {
                            this.sende("Choose password:");
                            this.protokoll.waehlePasswort();
                        }
                    } else if (befehl.equals("password")) {
                        this.server.setzePasswort(this.meinNick, ausgabe.gibArgument());
                        this.sende("Choose module:");
                        this.protokoll.waehleModul();
                    } else if (befehl.equals("module")) {
                        // If the line is not an integer, the protocol stays in MODUL_WAEHLEN, so
                        // the next line is tried as the module again; for example "abc" gives the
                        // error and a fresh prompt.
                        try {
                            BigInteger modul = new BigInteger(ausgabe.gibArgument());
                            this.server.setzeModul(this.meinNick, modul);
                            this.sende("Choose public exponent:");
                            this.protokoll.waehleExponent();
                        } catch (Exception fehler) {
                            this.sende("Module must be an integer.");
                            this.sende("Choose module:");
                        }
                    } else if (befehl.equals("exponent")) {
                        try {
                            BigInteger exponent = new BigInteger(ausgabe.gibArgument());
                            this.server.setzeExponent(this.meinNick, exponent);
                            // meldeAn broadcasts "has joined" to every logged-in process,
                            // including this one.
                            this.server.meldeAn(this.meinNick, this);
                            this.sende("Welcome.  Type 'help'.");
                            this.protokoll.chatte();
                        } catch (Exception fehler) {
                            this.sende("Exponent must be an integer.");
                            this.sende("Choose public exponent:");
                        }
                    } else if (befehl.equals("authentication")) {
                        // On a wrong password the protocol stays in PASSWORT_EINGEBEN, where the
                        // next line is checked again or "quit" ends the session.
                        if (this.server.pruefePasswort(this.meinNick, ausgabe.gibArgument())) {
                            this.server.meldeAn(this.meinNick, this);
                            this.sende("Welcome.  Type 'help'.");
                            this.protokoll.chatte();
                        } else {
                            this.sende("Wrong password.");
                            this.sende("Please try again or 'quit'.");
                            this.sende("Enter password:");
                        }
                    } else if (befehl.equals("who")) {
                        // For a bare "who" the argument is the empty string, which every nick
                        // starts with, so all known users are listed.
                        this.server.nenneNicks(this.meinNick, ausgabe.gibArgument());
                    } else if (befehl.equals("mail")) {
                        this.server.nenneUeberschriften(this.meinNick, false);
                    } else if (befehl.equals("mail all")) {
                        this.server.nenneUeberschriften(this.meinNick, true);
                    } else if (befehl.equals("send")) {
                        this.server.sendeNachricht(this.meinNick, ausgabe.gibAdressatin(), ausgabe.gibArgument(), false);
                    } else if (befehl.equals("encrypt")) {
                        this.server.sendeNachricht(this.meinNick, ausgabe.gibAdressatin(), ausgabe.gibArgument(), true);
                    } else if (befehl.equals("read")) {
                        try {
                            int nachrichtenNummer = Integer.parseInt(ausgabe.gibArgument());
                            this.server.nenneNachricht(this.meinNick, nachrichtenNummer);
                        } catch (Exception fehler) {
                            this.sende("Message number must be an integer.");
                        }
                    } else if (befehl.equals("decrypt")) {
                        // The number is parsed first, so "decrypt x 5" reports a bad message
                        // number without reading the exponent, while "decrypt 3 abc" reports a bad
                        // exponent.
                        try {
                            int nachrichtenNummer = Integer.parseInt(ausgabe.gibArgument());
                            try {
                                BigInteger exponent = new BigInteger(ausgabe.gibArgument2());
                                this.server.entschluessleNachricht(this.meinNick, nachrichtenNummer, exponent);
                            } catch (Exception fehler) {
                                this.sende("Exponent must be an integer.");
                            }
                        } catch (Exception fehler) {
                            this.sende("Message number must be an integer.");
                        }
                    }
                }
                // A null line from a closed connection ends the loop after the current command is
                // handled.
                eingabeZeile = this.liesVomClient.readLine();
                if (eingabeZeile == null) {
                    aktiv = false;
                }
            }
            // Reached only on a normal end of the loop; after an IOException the socket is still
            // closed in the finally block.
            this.gibAnClient.close();
            this.liesVomClient.close();
        } catch (IOException fehler) {
            fehler.printStackTrace();
        } finally {
            // Ohne Nick wurde nie ein Name vergeben, der abzumelden wäre.
            if (this.meinNick != null) {
                this.server.meldeAb(this.meinNick, this);
            }
            try {
                this.meinSocket.close();
            } catch (IOException fehler) {
                fehler.printStackTrace();
            }
        }
    }

    /**
     * Sende die Zeile nachricht an die assoziierte Nutzerin
     *
     * @param nachricht Die zu sendende Zeile.
     * @return true beziehungsweise false, wenn manche Ausgabe erfolgte oder nicht.
     */
    synchronized public boolean sende(String nachricht) {
        // Synchronized because other connections' threads reach this method through the server,
        // and it keeps their lines from interleaving.
        if (this.gibAnClient != null) {
            this.gibAnClient.println(nachricht);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Liefere einen Textwert, der die Adresse des assoziierten Clients eindeutig beschreibt.
     * @return Kanonischer Hostname und IP-Adresse.
     */
    public String gibAdresse() {
        // Produces "hostname (ip address)"; getCanonicalHostName may perform a reverse name
        // lookup.
        return this.meinSocket.getInetAddress().getCanonicalHostName() + " ("
                + this.meinSocket.getInetAddress().getHostAddress() + ")";
    }

    /**
     * Erkläre diesen Prozess für chat-bereit.
     */
    public void chatte() {
        // Puts the protocol into CHATTEN, so later lines are read as chat commands.
        this.protokoll.chatte();
    }
}
