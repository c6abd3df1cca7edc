/*
 * Holds one stored message: sender, recipient, time, content and whether the content is encrypted,
 * all set only in the constructor.
 */
import java.util.Calendar;

public class Nachricht {

    //  Absenderin der Nachricht
    private String absenderin;
    //  Empfängerin der Nachricht
    private String empfaengerin;
    //  Zeitpunkt der Nachricht
    private Calendar zeitpunkt;
    //  Inhalt der Nachricht
    private String inhalt;
    //  Bezeichnet, ob Inhalt der Nachricht verschlüsselt ist
    private boolean verschluesselt;

    public Nachricht(String absenderin, String empfaengerin, Calendar zeitpunkt, String inhalt, boolean verschluesselt) {
        this.absenderin = absenderin;
        this.empfaengerin = empfaengerin;
        this.zeitpunkt = zeitpunkt;
        this.inhalt = inhalt;
        this.verschluesselt = verschluesselt;
    }

    public String gibUeberschrift() {
        // %1$tF and %1$tT both format the same timestamp, as yyyy-mm-dd and hh:mm:ss, giving for
        // example "a to b on <date> at <time>".
        String ueberschrift = this.absenderin + " to " + this.empfaengerin
                + String.format(" on %1$tF at %1$tT", this.zeitpunkt);
        if (this.verschluesselt) {
            ueberschrift = ueberschrift + " (encrypted)";
        }
        return ueberschrift;
    }

    public String gibAbsenderin() {
        return this.absenderin;
    }

    public String gibEmpfaengerin() {
        return this.empfaengerin;
    }

    /**
     * For an encrypted message this is the ciphertext as text, not the plain wording.
     */
    public String gibInhalt() {
        return this.inhalt;
    }
}
