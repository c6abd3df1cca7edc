/*
 * Tests Serverprotokoll on its own, without sockets: each state call makes verarbeite tag the
 * following line with the matching command name, and in chat state commands with missing arguments
 * get a usage line.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * Die Zustände des Serverprotokolls und seine Gebrauchszeilen.
 */
class ServerprotokollTest {

    @Test
    void zustandBestimmtWasAusDerZeileWird() {
        // A new protocol starts in nick state, where any line, even help, becomes the nick
        // argument.
        Serverprotokoll protokoll = new Serverprotokoll();
        Antwort antwort = protokoll.verarbeite("help");
        assertEquals("nick", antwort.gibBefehl());
        assertEquals("help", antwort.gibArgument());
        protokoll.waehlePasswort();
        assertEquals("password", protokoll.verarbeite("quit").gibBefehl());
        protokoll.waehleModul();
        assertEquals("module", protokoll.verarbeite("quit").gibBefehl());
        protokoll.waehleExponent();
        assertEquals("exponent", protokoll.verarbeite("quit").gibBefehl());
        protokoll.gibPasswortEin();
        assertEquals("authentication", protokoll.verarbeite("help").gibBefehl());
        protokoll.chatte();
        // In chat state, help comes back with no command name.
        assertNull(protokoll.verarbeite("help").gibBefehl());
    }

    @Test
    void befehleOhneArgumenteBekommenIhreGebrauchszeile() {
        Serverprotokoll protokoll = new Serverprotokoll();
        protokoll.chatte();
        assertEquals("Usage: encrypt <name> <message>", protokoll.verarbeite("encrypt bert").gibNachrichtAnMich());
        // A trailing space alone still counts as a missing argument.
        assertEquals("Usage: read <message nr>", protokoll.verarbeite("read ").gibNachrichtAnMich());
        Antwort antwort = protokoll.verarbeite("decrypt 3");
        assertEquals("Usage: decrypt <message nr> <private exponent>", antwort.gibNachrichtAnMich());
        // A usage answer carries no command.
        assertNull(antwort.gibBefehl());
    }
}
