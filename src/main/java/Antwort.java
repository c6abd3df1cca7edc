/**
 * Wir vermeiden es, jede mögliche Antwort in einem eigenen Objekt zu
 * speichern, indem wir hier verschiedene mögliche Inhalte der Antwort in
 * verschiedenen, zunächst leeren Schubladen bereithalten.  Das Serverprotokoll
 * füllt die Schubladen ggf. mit Inhalten.  Der ClientAntwortProzess nimmt
 * wahr, ob Schubladen gefüllt sind, und handelt dann eben auf die Inhalte ...
 */
public class Antwort {

    private String adressatin = null;
    private String anMich = null;
    private String anAdressatin = null;
    private String anAlle = null;
    private String befehl = null;
    private String argument = null;
    private String argument2 = null;

    public Antwort() { }

    public String gibAdressatin() { return this.adressatin; }

    public void setzeAdressatin(String name) {
        this.adressatin = name;
    }

    public String gibNachrichtAnMich() { return this.anMich; }

    public void setzeNachrichtAnMich(String nachricht) {
        this.anMich = nachricht;
    }

    public String gibNachrichtAnAdressatin() {
        return this.anAdressatin;
    }

    public void setzeNachrichtAnAdressatin(String nachricht) {
        this.anAdressatin = nachricht;
    }

    public String gibNachrichtAnAlle() { return this.anAlle; }

    public void setzeNachrichtAnAlle(String nachricht) {
        this.anAlle = nachricht;
    }

    public String gibBefehl() { return this.befehl; }

    public void setzeBefehl(String wortlaut) {
        this.befehl = wortlaut;
    }

    public String gibArgument() { return this.argument; }

    public void setzeArgument(String wortlaut) {
        this.argument = wortlaut;
    }

    public String gibArgument2() { return this.argument2; }

    public void setzeArgument2(String wortlaut) {
        this.argument2 = wortlaut;
    }
}
