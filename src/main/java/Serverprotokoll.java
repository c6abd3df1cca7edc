/**
 * Das Serverprotokoll verarbeitet die Chat-Befehle aus einem Satz von Zeichenketten.
 * Es legt über das Austauschgeschäft das verwendete Protokoll fest.
 * Es fungiert als ein Endlicher Automat.
 */
public class Serverprotokoll {

    /**
     * Holds the current state; verarbeite only reads it, and only the setter methods below, called
     * from outside, change it.
     */
    private int zustand;
    /**
     * Used only in the notices for send and encrypt; it is null until setzeNick is called.
     */
    private String nick;
    private final int NICK_EINGEBEN = 0;
    private final int PASSWORT_WAEHLEN = 1;
    private final int MODUL_WAEHLEN = 2;
    private final int EXPONENT_WAEHLEN = 3;
    private final int PASSWORT_EINGEBEN = 4;
    private final int CHATTEN = 5;

    public Serverprotokoll() {
        this.zustand = NICK_EINGEBEN;
    }

    /**
     * Kernstück des Protokolls: Nimm eine Nutzerin-Eingabe in Gestalt eines Satzes von Textzeichen auf,
     * verarbeite diesen nach Maßgabe des Sprachumfangs und des aktuellen Zustands des Protokolls und liefere eine
     * Antwort zurück.
     *
     * @param eingabeZeile: Nachricht des Nutzers.
     * @return Antwort, die den Umständen und der Eingabe entspricht.
     */
    public Antwort verarbeite(String eingabeZeile) {
        Antwort rueckgabe = new Antwort();
        // A null line always yields the greeting, whatever the state.
        if (eingabeZeile == null) {
            rueckgabe.setzeNachrichtAnMich("Welcome to the Message Server!\nEnter nick:");
        } else {
            switch (this.zustand) {
                // In the four setup states the whole line becomes the argument without any check;
                // parsing and validation happen in the caller, so even "quit" is taken as a nick
                // here.
                case NICK_EINGEBEN:
                    rueckgabe.setzeBefehl("nick");
                    rueckgabe.setzeArgument(eingabeZeile);
                    break;

                case PASSWORT_WAEHLEN:
                    rueckgabe.setzeBefehl("password");
                    rueckgabe.setzeArgument(eingabeZeile);
                    break;

                case MODUL_WAEHLEN:
                    rueckgabe.setzeBefehl("module");
                    rueckgabe.setzeArgument(eingabeZeile);
                    break;

                case EXPONENT_WAEHLEN:
                    rueckgabe.setzeBefehl("exponent");
                    rueckgabe.setzeArgument(eingabeZeile);
                    break;

                // The only state outside chatting in which "quit" is recognised, so a user who
                // fails the password can still leave.
                case PASSWORT_EINGEBEN:
                    if (eingabeZeile.equals("quit")) {
                        rueckgabe.setzeBefehl("quit");
                        rueckgabe.setzeNachrichtAnMich("Bye.");
                    } else {
                        rueckgabe.setzeBefehl("authentication");
                        rueckgabe.setzeArgument(eingabeZeile);
                    }
                    break;

                case CHATTEN:
                    if (eingabeZeile.equals("commands") || eingabeZeile.equals("help")) {
                        rueckgabe.setzeNachrichtAnMich("commands | help | ayt | decrypt nr exp | encrypt so sth"
                                + " | mail | mail all | quit | read nr | send so sth | who | who ptn");
                    } else if (eingabeZeile.equals("ayt")) {
                        rueckgabe.setzeNachrichtAnMich("Yes.");
                    } else if (eingabeZeile.equals("quit")) {
                        rueckgabe.setzeBefehl("quit");
                        rueckgabe.setzeNachrichtAnMich("Bye.");
                    } else if (eingabeZeile.equals("who")) {
                        rueckgabe.setzeBefehl("who");
                        rueckgabe.setzeArgument("");
                    } else if (eingabeZeile.startsWith("who ")) {
                        rueckgabe.setzeBefehl("who");
                        rueckgabe.setzeArgument(eingabeZeile.substring(4));
                    } else if (eingabeZeile.equals("mail")) {
                        rueckgabe.setzeBefehl("mail");
                    } else if (eingabeZeile.equals("mail all")) {
                        rueckgabe.setzeBefehl("mail all");
                    } else if (eingabeZeile.startsWith("send ")) {
                        // More than two parts means a name and at least one word of text.
                        String[] bestandteile = eingabeZeile.split(" ");
                        if (bestandteile.length > 2) {
                            rueckgabe.setzeBefehl("send");
                            rueckgabe.setzeAdressatin(bestandteile[1]);
                            rueckgabe.setzeNachrichtAnAdressatin(this.nick + " sent you a message.");
                            // The offset skips the five characters of "send ", the name and one
                            // space; for "send bo hi there" the name has length 2, substring(8)
                            // yields "hi there".
                            rueckgabe.setzeArgument(eingabeZeile.substring(bestandteile[1].length() + 6));
                            rueckgabe.setzeNachrichtAnMich("You sent " + bestandteile[1] + " a message.");
                        } else {
                            rueckgabe.setzeNachrichtAnMich("Usage: send <name> <message>");
                        }
                    } else if (eingabeZeile.startsWith("encrypt ")) {
                        String[] bestandteile = eingabeZeile.split(" ");
                        if (bestandteile.length > 2) {
                            rueckgabe.setzeBefehl("encrypt");
                            rueckgabe.setzeAdressatin(bestandteile[1]);
                            rueckgabe.setzeNachrichtAnAdressatin(this.nick + " sent you an encrypted message.");
                            // The offset is nine for "encrypt " plus the space after the name;
                            // "encrypt bo hi" gives substring(11), which is "hi".
                            rueckgabe.setzeArgument(eingabeZeile.substring(bestandteile[1].length() + 9));
                            rueckgabe.setzeNachrichtAnMich("You sent " + bestandteile[1] + " an encrypted message.");
                        } else {
                            rueckgabe.setzeNachrichtAnMich("Usage: encrypt <name> <message>");
                        }
                    } else if (eingabeZeile.startsWith("read ")) {
                        String[] bestandteile = eingabeZeile.split(" ");
                        // For "read " split drops the trailing empty string, leaving only "read",
                        // so the usage text is returned.
                        if (bestandteile.length > 1) {
                            rueckgabe.setzeBefehl("read");
                            rueckgabe.setzeArgument(bestandteile[1]);
                        } else {
                            rueckgabe.setzeNachrichtAnMich("Usage: read <message nr>");
                        }
                    } else if (eingabeZeile.startsWith("decrypt ")) {
                        String[] bestandteile = eingabeZeile.split(" ");
                        // Both the message number and the exponent are required; further words are
                        // ignored.
                        if (bestandteile.length > 2) {
                            rueckgabe.setzeBefehl("decrypt");
                            rueckgabe.setzeArgument(bestandteile[1]);
                            rueckgabe.setzeArgument2(bestandteile[2]);
                        } else {
                            rueckgabe.setzeNachrichtAnMich("Usage: decrypt <message nr> <private exponent>");
                        }
                    } else {
                        rueckgabe.setzeNachrichtAnMich("Command unknown.  Type 'help'.");
                    }
                    break;

                // No branch for any other state; the Antwort is returned empty.
                default:
                    break;
            }
        }
        return rueckgabe;
    }

    /**
     * Erkläre, dass jetzt ein Passwort gewählt wird.
     */
    public void waehlePasswort() {
        // Like the other state setters, called by ClientAntwortProzess after it has asked the
        // server, so the next call to verarbeite reads the following line in the new state.
        this.zustand = PASSWORT_WAEHLEN;
    }

    /**
     * Erkläre, dass jetzt ein Modul gewählt wird.
     */
    public void waehleModul() {
        this.zustand = MODUL_WAEHLEN;
    }

    /**
     * Erkläre, dass jetzt ein Exponent gewählt wird.
     */
    public void waehleExponent() {
        this.zustand = EXPONENT_WAEHLEN;
    }

    /**
     * Erkläre, dass jetzt ein Passwort eingegeben wird.
     */
    public void gibPasswortEin() {
        this.zustand = PASSWORT_EINGEBEN;
    }

    /**
     * Erkläre, dass der Chat beginnt.
     */
    public void chatte() {
        // Called after registration or a correct password; from then on lines are read as chat
        // commands.
        this.zustand = CHATTEN;
    }

    /**
     * Setze den Namen, der diesem Dienstprozess zugeschrieben ist.
     * @param name Der Nick.
     */
    public void setzeNick(String name) {
        this.nick = name;
    }
}
