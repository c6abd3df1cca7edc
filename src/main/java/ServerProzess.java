import java.io.IOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;

/**
 * Dieser Prozess akzeptiert Verbindungen zu anderen Nutzerinnen und startet dann Kommunikationsprozesse, welche
 * die Kommunikation mit den einzelnen Nutzerinnen realisieren.
 */
public class ServerProzess implements Runnable {

    private ServerSocket serverSocket;
    private Hashtable<String, ClientAntwortProzess> prozess;
    private Hashtable<String, String> passwort;
    private Hashtable<String, BigInteger> modul;
    private Hashtable<String, BigInteger> exponent;
    private ArrayList<Nachricht> nachricht;
    private ArrayList<Character> zeichen;
    private Hashtable<Character, BigInteger> code;
    private BigInteger basis;

    public ServerProzess(ServerSocket s) {
        this.serverSocket = s;
        this.prozess = new Hashtable<String, ClientAntwortProzess>();
        this.passwort = new Hashtable<String, String>();
        this.modul = new Hashtable<String, BigInteger>();
        this.exponent = new Hashtable<String, BigInteger>();
        this.code = new Hashtable<Character, BigInteger>();
        this.nachricht = new ArrayList<Nachricht>();
        this.zeichen = new ArrayList<Character>();
        this.zeichen.add(' ');
        for (char z = 'a'; z <= 'z'; z++) {
            this.zeichen.add(z);
        }
        for (char z = 'A'; z <= 'Z'; z++) {
            this.zeichen.add(z);
        }
        this.zeichen.add('.');
        this.zeichen.add(',');
        this.zeichen.add(';');
        this.zeichen.add('!');
        this.zeichen.add('?');

        BigInteger nr = BigInteger.ZERO;
        for (Character z : this.zeichen) {
            this.code.put(z, nr);
            nr = nr.add(BigInteger.ONE);
        }
        this.basis = new BigInteger("" + this.zeichen.size());
    }

    /**
     * Der Thread, der neu ankommende Verbindungsanfragen behandelt.
     */
    @Override
    public void run() {
        try {
            while (true) {
                Socket clientSocket = this.serverSocket.accept();
                new Thread(new ClientAntwortProzess(clientSocket, this)).start();
            }
        } catch (IOException fehler) {
            System.err.println("Serverprozess scheitert.");
            System.exit(1);
        }
    }

    /**
     * Sende die Zeile nachricht an alle an diesem Server angemeldeten Nutzerinnen.
     *
     * @param nachricht: Die zu sendende Zeile.
     */
    synchronized public void sendeAnAlle(String nachricht) {
        for (ClientAntwortProzess c : this.prozess.values()) {
            c.sende(nachricht);
        }
    }

    /**
     * Sende die Zeile nachricht an die mit einer ID als name assoziierte Nutzerin.
     *
     * @param name: die ID der Nutzerin, an die eine Antwort gesendet werden soll.
     * @param nachricht: Die zu sendende Zeile.
     */
    synchronized public boolean sendeAn(String name, String nachricht, ClientAntwortProzess absender) {
        if (this.prozess.containsKey(name)) {
            this.prozess.get(name).sende(nachricht);
            return true;
        } else {
            absender.sende(":: " + name + " is offline.");
            return false;
        }

    }

    /**
     * Prüft, ob diese Nutzerin dem Server bekannt ist.
     *
     * @param name Der Nutzerin-Name.
     * @return true oder false.
     */
    synchronized public boolean pruefeNick(String name) {
        return this.passwort.containsKey(name);
    }

    /**
     * Hinterlegt das Passwort kennwort für Nutzerin mit ID name in den Server.
     *
     * @param name: die ID.
     * @param kennwort: das Passwort.
     */
    synchronized public void setzePasswort(String name, String kennwort) {
        this.passwort.put(name, kennwort);
    }

    /**
     * Setzt den neuen RSA-Modul dieser Nutzerin in die Registry.
     * @param name Die Nutzerin.
     * @param neuerModul Der RSA-Modul.
     */
    synchronized public void setzeModul(String name, BigInteger neuerModul) {
        this.modul.put(name, neuerModul);
    }

    /**
     * Setzt den neuen RSA-Exponent dieser Nutzerin in die Registry.
     * @param name Die Nutzerin.
     * @param neuerExponent Der RSA-Exponent.
     */
    synchronized public void setzeExponent(String name, BigInteger neuerExponent) {
        this.exponent.put(name, neuerExponent);
    }

    /**
     * Eine neue Nutzerin tritt dem Chat bei.
     * @param name Die Nutzerin.
     * @param absenderin Der Prozess, über den sie kommuniziert.
     */
    synchronized public void meldeAn(String name, ClientAntwortProzess absenderin) {
        this.prozess.put(name, absenderin);
        this.sendeAnAlle(name + " has joined.");
    }

    /**
     * Prüft, ob das im System hinterlegte Passwort für die angegebene Nutzerin mit kennwortEingabe übereinstimmt.
     *
     * @param name: die ID.
     * @param kennwortEingabe: zumindest nach Meinung der Schreiberin, eine zulässige Passwortzeile.
     * @return true oder false.
     */
    synchronized public boolean pruefePasswort(String name, String kennwortEingabe) {
        return this.passwort.get(name).equals(kennwortEingabe);
    }


    /**
     * Eine Nutzerin verlässt den Chat, sofern sie über diesen Prozess angemeldet ist.
     * @param name Der Nutzerin.
     * @param absenderin Der Prozess, über den sie kommuniziert hat.
     */
    synchronized public void meldeAb(String name, ClientAntwortProzess absenderin) {
        if (this.prozess.remove(name, absenderin)) {
            this.sendeAnAlle(name + " has left.");
        }
    }


    /**
     * Gibt zeilenweise die Nicknames von den Nutzerinnen des Servers bekannt.
     *
     * @param name Der Nutzerin, an die gesendet werden soll.
     * @param muster Ein Präfix, mit dem die genannten Nicknames beginnen müssen.
     */
    synchronized public void nenneNicks(String name, String muster) {
        for (String nutzerin : Collections.list(this.passwort.keys())) {
            if (nutzerin.startsWith(muster)) {
                String antwort = "User " + nutzerin + " has module " + this.modul.get(nutzerin)
                        + " and exponent " + this.exponent.get(nutzerin);
                if (this.prozess.containsKey(nutzerin)) {
                    antwort = antwort + " (online).";
                } else {
                    antwort = antwort + ".";
                }
                this.prozess.get(name).sende(antwort);
            }
        }
    }

    /**
     * Gibt zeilenweise Überschriften der Nachrichten dieser Nutzerin bekannt.
     *
     * @param name Die Nutzerin, an die gesendet werden soll.
     */
    synchronized public void nenneUeberschriften(String name, boolean alle) {
        for (int i = 0; i < this.nachricht.size(); i++) {
            Nachricht n = this.nachricht.get(i);
            if (alle || n.gibAbsenderin().equals(name) || n.gibEmpfaengerin().equals(name)) {
                this.prozess.get(name).sende(i + " " + n.gibUeberschrift());
            }

        }
    }

    /**
     * Gibt den Wortlaut der Nachricht i an diese Nutzerin namens name bekannt.
     *
     * @param name Die Nutzerin, an die gesendet werden soll.
     */
    synchronized public void nenneNachricht(String name, int i) {
        if ((i < 0) || (i >= this.nachricht.size())) {
            this.prozess.get(name).sende("Message " + i + " does not exist.");
        } else {
            this.prozess.get(name).sende("Message " + i + ": " + this.nachricht.get(i).gibInhalt());
        }
    }

    /**
     * Gibt den Wortlaut der Nachricht i an diese Nutzerin namens name bekannt, indem er sie zuvor entschlüsselt.
     * @param name Empfängerin
     * @param i Nachrichtennummer
     * @param schluessel Der private Exponent.
     */
    synchronized public void entschluessleNachricht(String name, int i, BigInteger schluessel) {
        if ((i < 0) || (i >= this.nachricht.size())) {
            this.prozess.get(name).sende("Message " + i + " does not exist.");
        } else {
            this.prozess.get(name).sende("Message " + i + ": "
                    + this.entschluessle(this.nachricht.get(i).gibInhalt(), name, schluessel));
        }
    }

    /**
     * Führt den Versand der Nachricht mit dem angegebenen Inhalt beim System ein.
     * @param absenderin Die Quelle.
     * @param verschluesselt Ob sie verschlüsselt werden soll.
     * @return Ob sie gespeichert wurde.
     */
    synchronized public boolean sendeNachricht(String absenderin, String empfaengerin, String inhalt, boolean verschluesselt) {
        if (!this.passwort.containsKey(empfaengerin)) {
            this.prozess.get(absenderin).sende(":: There's no one named " + empfaengerin + ".");
            return false;
        }
        String neuerInhalt = inhalt;
        if (verschluesselt) {
            // Der Exponent wird erst nach dem Modul gesetzt; ohne ihn ist der Schlüssel unvollständig.
            if (!this.exponent.containsKey(empfaengerin)) {
                this.prozess.get(absenderin).sende(":: No key; cannot encrypt for " + empfaengerin + ".");
                return false;
            }
            if (this.basis.pow(inhalt.length()).compareTo(this.modul.get(empfaengerin)) >= 0) {
                this.prozess.get(absenderin).sende(":: Message too long; cannot encrypt for " + empfaengerin + ".");
                return false;
            }
            neuerInhalt = this.verschluessle(inhalt, empfaengerin);
        }
        this.nachricht.add(new Nachricht(absenderin, empfaengerin, Calendar.getInstance(), neuerInhalt, verschluesselt));
        return true;
    }

    private BigInteger textInZahl(String text) {
        BigInteger zahl = BigInteger.ZERO;
        for (int i = 0; i < text.length(); i++) {
            if (this.code.containsKey(text.charAt(i))) {
                zahl = zahl.multiply(this.basis).add(this.code.get(text.charAt(i)));
            }
        }
        return zahl;
    }

    private String zahlInText(BigInteger zahl) {
        String text = "";
        while (zahl.compareTo(BigInteger.ZERO) > 0) {
            text = this.zeichen.get(zahl.mod(this.basis).intValue()) + text;
            zahl = zahl.divide(this.basis);
        }
        return text;
    }

    private BigInteger entschluessleZahl(BigInteger zahl, String empfaengerin, BigInteger schluessel) {
        return zahl.modPow(schluessel, this.modul.get(empfaengerin));
    }

    private String entschluessle(String text, String empfaengerin, BigInteger schluessel) {
        return this.zahlInText(this.entschluessleZahl(this.textInZahl(text), empfaengerin, schluessel));
    }

    private BigInteger verschluessleZahl(BigInteger zahl, String empfaengerin) {
        return zahl.modPow(this.exponent.get(empfaengerin), this.modul.get(empfaengerin));
    }

    private String verschluessle(String text, String empfaengerin) {
        return this.zahlInText(this.verschluessleZahl(this.textInZahl(text), empfaengerin));
    }
}
